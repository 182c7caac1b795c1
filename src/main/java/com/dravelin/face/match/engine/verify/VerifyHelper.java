/*
 * Static helpers around the native matcher. They extract a feature from the first face found in a
 * raw image and check a feature by comparing it with itself. They also map a similarity score to a
 * graded accept weight from 0 to 3, or to a reject weight from 0 to -3, using the bands in
 * HSFEThreshold.
 */
package com.dravelin.face.match.engine.verify;

import android.graphics.Rect;
import android.util.Log;

import com.GALDETOR.FaceSDK.FaceMatchWrapper;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEThreshold;

/**
 * 人脸识别辅助方法
 */
public class VerifyHelper {

    public static final String TAG = "VerifyHelper";

    /**
     * 提取特征
     */
    public static byte[] extractFeat(FaceMatchWrapper fm, byte[] imageData, int width, int height) {

        Rect roi = new Rect(0, 0, width, height);
        int minFaceSize = Math.min(width, height);
        // 定义预跟踪目标的rect框
        THIDFaceRect[] rFaceList = new THIDFaceRect[]{new THIDFaceRect(), new THIDFaceRect()};
        int[] rFaceNum = new int[1];
        // Set to the list's capacity of 2 before tracing and read back as the face count
        // afterwards; only the first face is used for extraction.
        rFaceNum[0] = rFaceList.length;
        // The tracer gets the whole image as its region, the shorter side, and this detect size of
        // 60, or 40 when the image is under 200 pixels wide.
        int mindetectsize = 60;
        if (width < 200) {
            mindetectsize = 40;
        }

        fm.HS_THIDFaceTracing(imageData, width, height, roi, mindetectsize,
                minFaceSize, rFaceList, rFaceNum);

        // Returns null when no face is found or extraction fails; the buffer is sized by the
        // matcher's own feature length.
        if (rFaceNum[0] > 0) {
            byte[] feat = new byte[fm.HS_GetFeatLength()];
            int ercode = fm.HS_ExtractFeat(imageData, width, height, rFaceList[0], feat);

            if (ercode == 0) {
                return feat;
            } else {
                Log.e(TAG, "extract feat err ,err code =" + ercode);
            }
        }

        return null;
    }

    /**
     * 验证特征是否有效
     */
    public static boolean isValidFeat(FaceMatchWrapper wrapper, byte[] feat) {
        // A feature is valid only when its self-comparison returns status 0 and scores strictly
        // above 0.9, so a score of exactly 0.9 is rejected.
        float minScore = 0.9f;

        float[] compareScore = new float[1];
        int errCode = wrapper.HS_FeatVerifyFeat(feat, feat, compareScore);

        if (errCode == 0 && compareScore[0] > minScore) {
            return true;
        }

        return false;
    }


    /**
     * 计算阈值权重
     */
    public static int computeThreshold(float score, HSFEThreshold threshold) {

        // Example with topThreshold 0.8 and bottomThreshold 0.6: mid is 0.7, so 0.85 gives 3, 0.75
        // gives 2, 0.65 gives 1 and 0.55 gives 0.
        float mid = (threshold.topThreshold + threshold.bottomThreshold) / 2;
        int weight;

        if (score >= threshold.topThreshold) {
            weight = 3;
        } else if (score < threshold.topThreshold && score >= mid) {
            weight = 2;
        } else if (score < mid && score >= threshold.bottomThreshold) {
            weight = 1;
        } else {
            weight = 0;
        }

        return weight;
    }


    /**
     * 计算Reject阈值权重
     */
    public static int computeRejectThreshold(float score, HSFEThreshold threshold) {

        if (threshold.enableReject) {

            // Bands run upward from rejectTopThreshold, which is the lower bound. Example with 0.2
            // and 0.4: the middle is 0.3, so 0.15 gives -3, 0.25 gives -2, 0.35 gives -1 and 0.5
            // gives 0. With reject disabled, the result is always 0.
            float middleReject = (threshold.rejectTopThreshold + threshold.rejectBottomThreshold) / 2;

            int weight = 0;

            if (score <= threshold.rejectTopThreshold) {
                weight = -3;
            } else if (score > threshold.rejectTopThreshold && score <= middleReject) {
                weight = -2;
            } else if (score > middleReject && score <= threshold.rejectBottomThreshold) {
                weight = -1;
            } else {
                weight = 0;
            }

            return weight;
        }

        return 0;
    }
}
