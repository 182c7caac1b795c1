/*
 * Wraps a native face recognition library in an instance API that mostly reports results as int
 * codes. It returns -8 when the face library failed to load, -301 for a missing or invalid
 * argument, and otherwise the native call's own code. Every public method except getTemplateSize
 * first checks the load flag set by the static block. The expected flow is: call init once, then
 * take gray pixels from readJpg or the caller, find face rectangles with detectFaces, and turn one
 * rectangle into a template with extractFeature. Templates then go to verify for a pairwise score
 * or to the db methods for gallery search, and uninit ends the session.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Rect;

import com.dravelin.hardinfo.HardInfo;
import com.dravelin.thid.DetectParam;
import com.dravelin.thid.EyePos;
import com.dravelin.thid.FacePos;
import com.dravelin.thid.GrayImg;
import com.dravelin.thid.Point;
import com.dravelin.thid.SearchCand;
import com.dravelin.thid.THIDFaceSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceEngine {

    private static String TAG = "FaceSDKV731";

    private static final int ERR_NOT_LOADED = -8;
    private static final int ERR_INVALID_PARAM = -301;

    /**
     * Set only when the face library loads; a failed hardware-info load leaves it untouched, so
     * the engine can still run without it.
     */
    private static boolean libLoaded = false;

    static {
        try {
            System.loadLibrary("HardInfo");
            UtilsLog.e(TAG, "HardInfo load ok！"); // 日志

        } catch (Throwable te) {
            te.printStackTrace();
        }
        // A separate try block, so a failure loading the first library does not stop this one from
        // loading.
        try {
            System.loadLibrary("THIDFaceSDK");
            libLoaded = true;
            UtilsLog.e(TAG, "THIDFaceSDK load ok！"); // 日志
        } catch (Throwable te) {
            te.printStackTrace();
        }
    }

    /**
     * Writes a hardware fingerprint to hwinfo.dat under path, then hands the license key, path and
     * context to native init. Any failure while building or writing the fingerprint is only
     * logged, so native init still runs. A null license key is passed through unchanged.
     */
    public int init(String path, String strEncryptLicenseKey, Object context) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == path || null == context) return ERR_INVALID_PARAM;

        try {
            String HardInfo_Message = HardInfo.generate(context);
            ToolUtils.writeInfo(HardInfo_Message, path, "hwinfo.dat");
            UtilsLog.i(TAG, "HardInfo_Message" + HardInfo_Message);

        } catch (Throwable te) {
            String HardInfo_Err_Message =  te.toString();
            UtilsLog.e(TAG, "HardInfo_Err_Message" + HardInfo_Err_Message);
        }
        return THIDFaceSDK.init(strEncryptLicenseKey, path, context);
    }

    public int uninit() {
        if (!libLoaded) return ERR_NOT_LOADED;

        // Once the library is loaded this method always returns 0, whatever the native uninit
        // does.
        THIDFaceSDK.uninit();
        return 0;
    }

    public int getTemplateSize() {
        return THIDFaceSDK.templateSize();
    }

    /**
     * Returns only the decoded gray pixel buffer. The decoded width and height are not passed
     * back, so the caller must already know them before calling detectFaces.
     */
    public byte[] readJpg(byte[] data) {
        if (!libLoaded) return null;

        if (null == data) return null;

        GrayImg dst = THIDFaceSDK.readJPG(data);
        if (dst != null) {
            return dst.raw;
        } else {
            return null;
        }
    }

    /**
     * nDetectFaces[0] works both ways: on entry it caps how many faces the native detect may
     * return, and on success it holds the number found. detectFaces must already hold that many
     * allocated elements, because the loop sets fields on existing objects. Example: with
     * nDetectFaces[0]=5 and two faces found, [0] becomes 2, detectFaces[0] and [1] are filled, and
     * the rest are unchanged.
     */
    public int detectFaces(byte[] rawData, int width, int height, Rect rcDetect, int minFaceSize, int maxFaceSize, THIDFaceRect[] detectFaces, int[] nDetectFaces) {
        if (!libLoaded) return ERR_NOT_LOADED;

        if (null == rawData || null == rcDetect || null == detectFaces) return ERR_INVALID_PARAM;

        GrayImg gray = new GrayImg();
        gray.raw = rawData;
        gray.width = width;
        gray.height = height;
        DetectParam param = new DetectParam();
        param.minFaceSize = minFaceSize;
        param.maxFaceSize = maxFaceSize;
        // Copies the Android search region into the library's own rectangle type, field by field.
        com.dravelin.thid.Rect rc = new com.dravelin.thid.Rect();
        rc.left = rcDetect.left;
        rc.top = rcDetect.top;
        rc.right = rcDetect.right;
        rc.bottom = rcDetect.bottom;
        List<FacePos> faces = new ArrayList<FacePos>();
        int nMaxFaces = nDetectFaces[0];
        int ret = THIDFaceSDK.detect(gray, rc, param, nMaxFaces, faces);
        // On a nonzero code, both nDetectFaces and detectFaces are left as they were.
        if (0 != ret) return ret;
        nDetectFaces[0] = faces.size();

        for (int i = 0; i < faces.size(); i++) {
            detectFaces[i].left = faces.get(i).rect.left;
            detectFaces[i].top = faces.get(i).rect.top;
            detectFaces[i].right = faces.get(i).rect.right;
            detectFaces[i].bottom = faces.get(i).rect.bottom;
        }

        return ret;
    }

    /**
     * Same as the raw-buffer overload, but passes the caller's GrayImg straight through, so its
     * own width and height apply.
     */
    public int detectFaces(GrayImg gray, Rect rcDetect, int minFaceSize, int maxFaceSize, THIDFaceRect[] detectFaces, int[] nDetectFaces) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == gray || null == rcDetect || null == detectFaces) return ERR_INVALID_PARAM;

        DetectParam param = new DetectParam();
        param.minFaceSize = minFaceSize;
        param.maxFaceSize = maxFaceSize;
        com.dravelin.thid.Rect rc = new com.dravelin.thid.Rect();
        rc.left = rcDetect.left;
        rc.top = rcDetect.top;
        rc.right = rcDetect.right;
        rc.bottom = rcDetect.bottom;
        List<FacePos> faces = new ArrayList<FacePos>();
        int nMaxFaces = nDetectFaces[0];
        int ret = THIDFaceSDK.detect(gray, rc, param, nMaxFaces, faces);
        if (0 != ret) return ret;
        nDetectFaces[0] = faces.size();

        for (int i = 0; i < faces.size(); i++) {
            detectFaces[i].left = faces.get(i).rect.left;
            detectFaces[i].top = faces.get(i).rect.top;
            detectFaces[i].right = faces.get(i).rect.right;
            detectFaces[i].bottom = faces.get(i).rect.bottom;
        }

        return ret;
    }

    /**
     * Runs three native stages in order: locate eyes inside the face rectangle, align landmark
     * points from those eyes, then extract the template into featureData. The first nonzero code
     * stops the chain and is returned. featureData must be a buffer the caller has already
     * allocated.
     */
    public int extractFeature(byte[] rawData, int width, int height, THIDFaceRect rcFace, byte[] featureData) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == rawData || null == rcFace || null == featureData) return ERR_INVALID_PARAM;

        int ret = 0;
        GrayImg gray = new GrayImg();
        gray.raw = rawData;
        gray.width = width;
        gray.height = height;
        com.dravelin.thid.Rect rc = new com.dravelin.thid.Rect();
        rc.left = rcFace.left;
        rc.top = rcFace.top;
        rc.right = rcFace.right;
        rc.bottom = rcFace.bottom;
        EyePos eyePos = new EyePos();

        ret = THIDFaceSDK.locate(gray, rc, eyePos);
        if (0 != ret) return ret;

        // Filled by align and then consumed by extract; it is created empty for each call.
        Point[] points = new Point[88];
        ret = THIDFaceSDK.align(gray, eyePos, points);
        if (0 != ret) return ret;

        ret = THIDFaceSDK.extract(gray, points, featureData);

        return ret;
    }

    /**
     * GrayImg overload of the same locate, align and extract chain.
     */
    public int extractFeature(GrayImg gray, int width, int height, THIDFaceRect rcFace, byte[] featureData) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == gray || null == rcFace || null == featureData) return ERR_INVALID_PARAM;

        int ret = 0;
        com.dravelin.thid.Rect rc = new com.dravelin.thid.Rect();
        rc.left = rcFace.left;
        rc.top = rcFace.top;
        rc.right = rcFace.right;
        rc.bottom = rcFace.bottom;
        EyePos eyePos = new EyePos();

        ret = THIDFaceSDK.locate(gray, rc, eyePos);
        if (0 != ret) return ret;

        Point[] points = new Point[88];
        ret = THIDFaceSDK.align(gray, eyePos, points);
        if (0 != ret) return ret;

        ret = THIDFaceSDK.extract(gray, points, featureData);

        return ret;
    }

    /**
     * The similarity goes out through score[0]. The method returns 0 whenever the library is
     * loaded and all arrays are non-null, because the native verify yields a score, not an error
     * code.
     */
    public int verify(byte[] featureData1, byte[] featureData2, float[] score) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == featureData1 || null == featureData2 || null == score) return ERR_INVALID_PARAM;

        score[0] = THIDFaceSDK.verify(featureData1, featureData2);

        return 0;
    }

    public int dbInsert(int id, String strName, byte[] featureData) {
        if (!libLoaded) return ERR_NOT_LOADED;
        // Negative ids are rejected here, before the native insert is reached.
        if (id < 0) return ERR_INVALID_PARAM;
        if (null == strName) return ERR_INVALID_PARAM;
        if (null == featureData) return ERR_INVALID_PARAM;

        return THIDFaceSDK.dbInsert(id, strName, featureData);
    }

    public int dbRemove(int id, String strName) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (id < 0) return ERR_INVALID_PARAM;
        if (null == strName) return ERR_INVALID_PARAM;

        return THIDFaceSDK.dbRemove(id, strName);
    }

    /**
     * gid is passed through unchecked.
     */
    public int dbClear(int gid) {
        if (!libLoaded) return ERR_NOT_LOADED;

        return THIDFaceSDK.dbClear(gid);
    }

    public int dbCount(int gid) {
        if (!libLoaded) return ERR_NOT_LOADED;

        return THIDFaceSDK.dbCount(gid);
    }

    /**
     * The native search fills the caller's candidates list; numOfCandidates and threshold are
     * passed through unchanged.
     */
    public int dbSearch(int gid, byte[] featureData, List<SearchCand> candidates, int numOfCandidates, float threshold) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == featureData) return ERR_INVALID_PARAM;
        if (null == candidates) return ERR_INVALID_PARAM;

        return THIDFaceSDK.dbSearch(gid, featureData, candidates, numOfCandidates, threshold);
    }

    /**
     * 從 assets  COPY模型文件到指定路徑
     *
     * @param IN_FILE 輸入路徑
     * @param OUT_DIR 輸出文件路徑
     */
    public int copyAssets(Context context, String IN_FILE, String OUT_DIR) {
        if (!libLoaded) return ERR_NOT_LOADED;
        if (null == context || null == IN_FILE || null == OUT_DIR) return ERR_INVALID_PARAM;

        String[] files = null;

        String[] rootAssets;
        try {
            // The root listing is read only so it can be logged.
            rootAssets = context.getAssets().list("");
            UtilsLog.i(TAG, "rootAssets：" + rootAssets.length + "---" + rootAssets[0]);

            files = context.getAssets().list(IN_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            // Any listing error yields -1, which is distinct from both the engine's codes and
            // success.
            return -1;
        }
        // An empty listing returns success with nothing copied.
        if (0 == files.length) {
            return 0;
        }


        // Copying happens only when dirIsExists returns true; otherwise the method still returns
        // 0.
        if (ToolUtils.dirIsExists(OUT_DIR, true)) {
            UtilsLog.d(TAG, "Destination dir Is Exists ：" + OUT_DIR);
            for (String fileName : files) {
                String File_OUT = OUT_DIR + "/" + fileName;
                String File_IN = IN_FILE + "/" + fileName;
                // Files that isSameFile reports as matching are not copied, so repeated calls copy
                // only the files that differ.
                if (!ToolUtils.isSameFile(context, File_OUT, File_IN)) {
                    ToolUtils.CopyFiles(context, File_OUT, File_IN);
                }
            }
        }
        return 0;
    }

}
