/*
 * Compares two face images for similarity through one shared FaceMatchWrapper that init creates
 * lazily. init must first run with a non-null context: it stores the context, builds the wrapper
 * with version 3, and loads model data and the license from the app's external "sdkdata"
 * directory, dropping the wrapper if loading fails. compareImageFiles decodes two files and passes
 * the bitmaps to compareBitmaps, which extracts one feature per image and returns the score of a
 * 1:1 feature comparison, using 0.0f for every failure. trackFaceCount counts faces in a bitmap by
 * converting it to grayscale and running face tracing.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

public class FaceMatchUtil {
    private static final String TAG = "FaceMatchUtil";
    /**
     * Shared by all callers. It stays null until an init succeeds, and compareBitmaps returns 0.0f
     * while it is null.
     */
    private static FaceMatchWrapper wrapper = null;
    /**
     * Kept so that compareImageFiles can run init again without taking a context parameter.
     */
    private static Context appContext;

    // 初始化SDK实例
    public static void init(Context context) {
         if (context == null){
             return;
         }
         appContext = context;

        if (wrapper == null){
            wrapper = new FaceMatchWrapper(3);
            // Model files are copied into this directory and the license is read from the same
            // place, so both init arguments come from one path.
            String assetPath = appContext.getExternalFilesDir("sdkdata").getAbsolutePath();
            // 初始化sdk数据
            int nRet = wrapper.HS_InitSDK(assetPath, assetPath + "/faceidsdk.lic", appContext);
            // A failed init drops the wrapper, so the next init call tries again.
            if (nRet != 0) {
                Log.e(TAG, "init error nRet=" + nRet);
                wrapper = null;
                return;
            }
        }
    }

    /**
     * 比较2个图片文件的相似度
     * @param filePath1  通过 两张图片 计算 相似度
     * @param filePath2
     * @return 相似度分数
     */
    public static float compareImageFiles(String filePath1,String filePath2) {
        // Uses the stored context. After the first successful call this does nothing.
        init(appContext);

        // decodeFile yields null for an unreadable file. compareBitmaps then returns 0.0f, and the
        // null checks below skip recycling.
        Bitmap map1 = BitmapFactory.decodeFile(filePath1);
        Bitmap map2 = BitmapFactory.decodeFile(filePath2);
        float result = compareBitmaps(map1,map2);
        // compareBitmaps does not recycle its inputs, so this method releases the bitmaps it
        // decoded once the score is taken.
        if (map1 != null) {
            map1.recycle();
            map1 = null;
        }
        if (map2 != null) {
            map2.recycle();
            map2 = null;
        }

        return result;
    }

    /**
     * 比较2个bitmap的相似度
     * <p>注意比较失败时,须自行调用bitmap的recycle()方法</p>
     * @param map1  通过两张图片 计算 相似度
     * @param map2
     * @return 相似度分数
     */
    public static float compareBitmaps(Bitmap map1,Bitmap map2) {
        if(map1 == null || map2 == null){
            Log.e(TAG,"verify map1 is null or map2 is null");
            return 0.0f;
        }
        if(map1.isRecycled() || map2.isRecycled()){
            Log.e(TAG,"verify map1 is recycled or map2 is recycled");
            return 0.0f;
        }
        if(wrapper == null){
            Log.e(TAG,"verify sdk is not initialized");
            return 0.0f;
        }

        // Buffers are sized from HS_GetFeatLength. A failed extraction returns 0.0f; a failed
        // verify leaves the score at 0.
        byte[] feature1 = new byte[wrapper.HS_GetFeatLength()];
        byte[] feature2 = new byte[wrapper.HS_GetFeatLength()];
        // The || short-circuits, so the second image is not processed when extraction from the
        // first fails.
        if (wrapper.HS_ExtractFeat(map1, feature1) != 0 || wrapper.HS_ExtractFeat(map2, feature2) != 0) {
            Log.e(TAG,"verify extract feature failed");
            return 0.0f;
        }
        float[] scores = new float[1];
        wrapper.HS_FeatVerifyFeat(feature1, feature2, scores);

        return scores[0];

    }

    /**
     * 统计图片中跟踪到的人脸个数，未检出人脸时缩小最小人脸尺寸再检测一次
     * @param map   待检测图片
     * @return 人脸个数；获取灰度图失败返回-1
     */
    private static int trackFaceCount(Bitmap map) {
        byte[] img = wrapper.HS_GetGrayImage(map);
        int[] nFaceNumOut;
        if (img != null) {
            int imgWidth, imgHeight, minFacePixels;
            imgWidth = map.getWidth();
            imgHeight = map.getHeight();
            Rect clipRect = new Rect(0, 0, imgWidth, imgHeight);
            // Smaller images allow smaller faces. A 150x300 bitmap has a shorter side of 150,
            // which is below 200, so 40 is used; a 640x480 bitmap uses 80. The largest allowed
            // face is the shorter side.
            minFacePixels = (Math.min(imgWidth, imgHeight) < 200) ? 40 : 80;

            // 人脸检测参数初始化
            nFaceNumOut = new int[1];
            // On input this is the capacity of facesOut; the tracer overwrites it with the number
            // of faces found.
            nFaceNumOut[0] = 2;
            THIDFaceRect[] facesOut = new THIDFaceRect[nFaceNumOut[0]];
            for(int k = 0; k < facesOut.length; k++) {
                facesOut[k] = new THIDFaceRect();
            }
            
            wrapper.HS_THIDFaceTracing(img, map.getWidth(), map.getHeight(), clipRect, minFacePixels, Math.min(imgWidth, imgHeight), facesOut, nFaceNumOut,3);
            if(nFaceNumOut[0] == 0){
                // The first pass wrote 0 here, so the capacity is restored before the retry, which
                // uses three quarters of the minimum size: 80 becomes 60 and 40 becomes 30.
                nFaceNumOut[0] = 2;
                wrapper.HS_THIDFaceTracing(img, map.getWidth(), map.getHeight(), clipRect, minFacePixels*3/4, Math.min(imgWidth, imgHeight), facesOut, nFaceNumOut,3);
            }
            return nFaceNumOut[0];
        }

        return -1;
    }

}
