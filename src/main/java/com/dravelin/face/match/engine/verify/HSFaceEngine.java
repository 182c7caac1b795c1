/*
 * Turns camera frames and submitted images into face features with a native matcher, and decides
 * whether a submitted reference face matches the faces seen in recent frames. hsfeInputFrame
 * converts each frame to gray and runs detection on an executor worker, one frame at a time. Each
 * detection keeps the sharpest face frame in sharpFrames and hands it to FeatUseServerThread,
 * which extracts its feature, runs 1:N matching against featureStore in 1VN mode, and appends the
 * feature to cacheFrames. hsfeInputVerifyData starts VerifyDataThread, which extracts the
 * reference feature and scores it against cacheFrames until enough weight is gathered or the
 * timeout passes. Every result reaches the callbacks through a main-looper Handler, and hsfeCreate
 * must run before input to initialise the native SDK.
 */
package com.dravelin.face.match.engine.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.GALDETOR.FaceSDK.FaceAttribute;
import com.GALDETOR.FaceSDK.FaceMatchWrapper;
import com.GALDETOR.FaceSDK.FaceQualityScore;
import com.GALDETOR.FaceSDK.FaceSDKVersion;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.GALDETOR.FaceSDK.ToolUtils;
import com.GALDETOR.FaceSDK.UtilsLog;
import com.dravelin.face.match.engine.cache.FeatureStore;
import com.dravelin.face.match.engine.support.ErrorCodes;
import com.dravelin.face.match.engine.support.ExecutorHolder;
import com.dravelin.face.match.engine.model.HSFECacheFrame;
import com.dravelin.face.match.engine.model.HSFEChannelParameters;
import com.dravelin.face.match.engine.model.HSFEFeatTime;
import com.dravelin.face.match.engine.model.HSFEFrame;
import com.dravelin.face.match.engine.model.HSFEImage;
import com.dravelin.face.match.engine.model.HSFEImageFormat;
import com.dravelin.face.match.engine.model.HSFEThreshold;
import com.dravelin.face.match.engine.model.HSFEVerifyInputData;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;
import com.dravelin.face.match.engine.model.HsfeFeature;
import com.dravelin.face.match.engine.model.HsfeMatchResult;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 人脸引擎实现类
 * <p>
 * 1.支持SDK对帧进行检测、缓存并进行过滤处理
 * 2.支持外部数据直接验证模式
 * 3.支持内部特征库的增删查
 */

public class HSFaceEngine implements Handler.Callback, HSFEFaceWrapper, HsfeMatchCallback {

    /**
     * Native wrapper used for every detection, quality, extraction and comparison call. The
     * constructor builds it, and hsfeCreate rebuilds it only when it is null, so hsfeDestory
     * followed by hsfeCreate reinitialises the same wrapper.
     */
    private FaceMatchWrapper faceMatcher;
    /**
     * faceMinSize is the smallest face size passed to frame tracing, and channelMode enables 1:N
     * matching. hsfeAddChannel replaces the whole object, and the next detection run reads the new
     * values.
     */
    private HSFEChannelParameters channelParameters;
    private static String TAG = "HSFaceEngine";

    /**
     * Capacity of the face rectangle array and the starting value of the in/out face count passed
     * to frame tracing.
     */
    private static final int maxFaceCount = 5;
    /**
     * Bound to the main looper, so detection, verification and match callbacks posted from worker
     * threads run on the main thread.
     */
    private Handler handler;

    /**
     * Message codes that handleMessage switches on, one for each kind of callback.
     */
    private static final int MSG_DETECT_RESULT = 0x29a;
    private static final int MSG_VERIFY_RESULT = 0x29b;
    private static final int MSG_MATCH_RESULT = 0x29c;

    /**
     * Extracted frame features in the order FeatUseServerThread appended them, so the oldest is
     * first. removeExpiredFrames relies on that order. A new feature that disagrees with most
     * entries clears the list, and verification consumes it.
     */
    List<HSFECacheFrame> cacheFrames = Collections.synchronizedList(new ArrayList<HSFECacheFrame>());
    /**
     * Index 0 always holds the sharpest face frame since the last hand-off, because
     * cacheSharpFrame inserts only at the head. The list is cleared when that frame goes to
     * extraction.
     */
    List<HSFECacheFrame> sharpFrames = Collections.synchronizedList(new ArrayList<HSFECacheFrame>());

    /**
     * Shared pool from ExecutorHolder, set to null by release. While it is null, processFrame and
     * FaceProcessThread submit nothing.
     */
    private ExecutorService executor = null;

    private HSProcessFaceCallBack processCallBack = null;
    private HSVerifyInfoCallBack verifyInfoCallBack = null;
    private HsfeMatchCallback matchCallback;

    /**
     * featureExtracting is true while a FeatUseServerThread is pending, and release also sets it
     * to block hand-offs. frameProcessing is true while a FaceProcessThread is pending, and frames
     * that arrive meanwhile are dropped.
     */
    private boolean featureExtracting = false;
    private boolean frameProcessing = false;

    /**
     * topThreshold and bottomThreshold define the bands scoreWeight uses, with defaults of 0.7 and
     * 0.5. The reject fields are read by rejectWeight.
     */
    private HSFEThreshold threshold = null;
    /**
     * Points at this engine, so synchronized (lock) blocks and the synchronized method share one
     * monitor.
     */
    private Object lock;

    /**
     * verifyExtracting is true while VerifyDataThread extracts the reference feature, and it holds
     * off frame-side hand-offs. verifying allows only one verification at a time.
     */
    private boolean verifyExtracting = false;
    private boolean verifying = false;
    /**
     * Gallery of features for 1:N matching and the Db methods.
     */
    private FeatureStore featureStore;
    private HsfeVerifyN verifyN;

    /**
     * Most recent frame with no face that was captured after startVerify asked for one.
     * matchAndFinish returns it as the result image when there is no comparison score.
     */
    private HSFECacheFrame lastCachedFrame = null;

    /**
     * Set by startVerify and consumed by the next frame in which tracing succeeds and finds no
     * face.
     */
    private boolean captureNextFrame = false;

    public HSFaceEngine() {

        faceMatcher = new FaceMatchWrapper(FaceSDKVersion.V811.ordinal());

        executor = ExecutorHolder.getInstance().getExecutor();
        // The field initialiser leaves threshold null here, so these defaults always apply.
        // hsfeCreate repeats the same guarded defaults.
        if (this.threshold == null) {
            this.threshold = new HSFEThreshold();
            this.threshold.topThreshold = 0.7f;
            this.threshold.bottomThreshold = 0.5f;  //default
        }

        if (this.channelParameters == null) {
            this.channelParameters = new HSFEChannelParameters();
            this.channelParameters.faceMinSize = 80;
        }

        featureStore = new FeatureStore();
        // verifyN receives this threshold object now, but send2VerifyN is also given the current
        // field on every call, so later hsfeSetThresold replacements still reach it.
        verifyN = new HsfeVerifyN(faceMatcher, threshold);
        handler = new Handler(Looper.getMainLooper(), this);
        // Synchronising on lock is the same as synchronising on this engine.
        lock = this;
    }

    /**
     * Produces a gray buffer for the frame and submits detection if none is running. It returns
     * ERR_INVALID_PARAM when no gray buffer results, and -1 otherwise, whether or not the frame
     * was submitted.
     */
    private int processFrame(HSFEFrame frame) {
        int nRet = -1;
        byte[] grayData = null;
        if (frame.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY) {
            // Gray input is used as is, with no copy.
            grayData = frame.imageBuf;
        } else if (frame.format == HSFEImageFormat.HSFE_IMG_FORMAT_JPG) {
            // The JPG is decoded and resized, and the frame width and height are overwritten with
            // the resized size so that tracing sees dimensions that match the gray buffer.
            Bitmap imgBt = BitmapFactory.decodeByteArray(frame.imageBuf
                    , 0, frame.imageBuf.length);
            imgBt = ToolUtils.resizeImage(imgBt);
            grayData = faceMatcher.HS_GetGrayImage(imgBt);
            if (imgBt != null) {
                frame.width = imgBt.getWidth();
                frame.height = imgBt.getHeight();
                imgBt.recycle();
                imgBt = null;
            }
        } else {   //yuv
            // Any other format is treated as YUV, and the first width*height bytes, the luma
            // plane, form the gray image. For example, 640x480 copies 307200 bytes. A shorter
            // buffer makes ByteBuffer.get throw BufferUnderflowException.
            grayData = new byte[frame.width * frame.height];
            ByteBuffer buffer = ByteBuffer.wrap(frame.imageBuf);
            buffer.get(grayData);
            buffer.rewind();
        }

        if (grayData == null) {
            // Reached when JPG decoding or gray conversion gives null.
            return ErrorCodes.ERR_INVALID_PARAM;//输入数据错误
        }

        // Only one detection runs at a time, and FaceProcessThread.run clears frameProcessing as
        // its last step.
        if (executor != null && frameProcessing == false) {
            frameProcessing = true;
            FaceProcessThread faceProcessThread = new FaceProcessThread(frame, grayData);
            executor.submit(faceProcessThread);
        }

        return nRet;
    }

    /**
     * Detection job for one frame. It traces faces, expires old cache entries, posts the detection
     * result, keeps the sharpest face, hands it to extraction when allowed, and captures a no-face
     * frame on request.
     */
    class FaceProcessThread implements Runnable {
        HSFEFrame frame = null;
        byte[] grayData = null;
        int nRet = -1;

        public FaceProcessThread(HSFEFrame frame, byte[] grayData) {
            this.frame = frame;
            this.grayData = grayData;
        }

        public void setFrame(HSFEFrame frame, byte[] grayData) {
            this.frame = frame;
            this.grayData = grayData;
        }

        /**
         * Native return code from the last call in run, which is the quality call when a face was
         * found.
         */
        public int getnRet() {
            return nRet;
        }


        @Override
        public void run() {
            //处理帧数据..
            Rect rectRoi = new Rect(0, 0, frame.width, frame.height);
            // In/out count: the capacity on entry, the number of faces found on return.
            int[] nFaceNum = new int[1];
            nFaceNum[0] = maxFaceCount;
            // The largest face searched is bounded by the shorter frame side, for example 480 for
            // a 640x480 frame.
            int maxFaceSize = Math.min(frame.width, frame.height);
            // Every slot is filled in advance so the native call can write into it, and the log
            // can read faceR[0] even when no face is found.
            THIDFaceRect[] faceR = new THIDFaceRect[maxFaceCount];
            for (int i = 0; i < maxFaceCount; i++) {
                faceR[i] = new THIDFaceRect();
            }

            nRet = faceMatcher.HS_THIDFaceTracing(grayData, frame.width, frame.height,
                    rectRoi, channelParameters.faceMinSize, maxFaceSize, faceR, nFaceNum);

            UtilsLog.d(TAG, "detect faceNum=" + nFaceNum[0] + "-faceR=" + faceR[0].toString() + "-frameid=" + frame.frameId);
            // Ages out cached features more than 3000 ms old on every processed frame, so stale
            // features drop before they are matched.
            removeExpiredFrames(3000);

            if (processCallBack != null) {
                Message message = handler.obtainMessage();
                // The same array object is posted here and stored in cached frames, so the
                // receiver and the cache share the rectangles.
                message.obj = faceR;
                message.arg1 = nFaceNum[0];
                message.what = MSG_DETECT_RESULT;
                handler.sendMessage(message);
            }

            if (nFaceNum[0] > 0 && nRet == 0) {
                FaceQualityScore qualityScore = new FaceQualityScore();
                // Only the first face is scored, and rectRoi is reused to hold its box.
                rectRoi.left = faceR[0].left;
                rectRoi.top = faceR[0].top;
                rectRoi.right = faceR[0].right;
                rectRoi.bottom = faceR[0].bottom;
                nRet = faceMatcher.HS_GetFaceQualityFast(grayData, frame.width, frame.height, rectRoi, qualityScore);
                cacheSharpFrame(faceR, qualityScore);
            }
            //交给特征处理线程
            if (executor != null && featureExtracting == false && verifyExtracting == false) {
                // Frames marked isOnlyFaceDetect never start extraction, though they still feed
                // sharpFrames. The head is the sharpest, and clearing the list starts the next
                // selection from scratch.
                if (!frame.isOnlyFaceDetect && sharpFrames.size() > 0) {
                    HSFECacheFrame cacheF = sharpFrames.get(0);
                    sharpFrames.clear();
                    featureExtracting = true;
                    FeatUseServerThread useServerThread = new FeatUseServerThread(cacheF);
                    executor.submit(useServerThread);
                }
            }

            // Keeps one face-free frame after a verification request so a result without a score
            // still has an image.
            if (nFaceNum[0] == 0 && nRet == 0 && captureNextFrame) {
                captureNextFrame = false;
                HSFECacheFrame cacheFrame = new HSFECacheFrame();
                cacheFrame.image.imageBuf = frame.imageBuf;
                cacheFrame.grayData = grayData;

                cacheFrame.faceRect = faceR;
                cacheFrame.image.width = frame.width;
                cacheFrame.image.height = frame.height;
                cacheFrame.frameId = frame.frameId;
                lastCachedFrame = cacheFrame;
            }

            frame = null;
            // Cleared last, after the frame reference is dropped, so the next frame can be
            // submitted.
            frameProcessing = false;
        }


        /**
         * Inserts at the head only when the list is empty or the new frame is sharper than the
         * head. For example, sharpness 0.4 then 0.3 keeps [0.4], and a later 0.6 gives [0.6, 0.4].
         * Only the head is ever read.
         */
        private void cacheSharpFrame(THIDFaceRect[] faceR, FaceQualityScore qualityScore) {
            if (sharpFrames.size() > 0) {
                if (qualityScore.sharpness > sharpFrames.get(0).sharpness) {//存在一个缓存帧
                    HSFECacheFrame cacheFrame = new HSFECacheFrame();
                    cacheFrame.image.imageBuf = frame.imageBuf;
                    cacheFrame.grayData = grayData;

                    cacheFrame.faceRect = faceR;
                    cacheFrame.image.width = frame.width;
                    cacheFrame.image.height = frame.height;
                    cacheFrame.frameId = frame.frameId;
                    cacheFrame.sharpness = qualityScore.sharpness;

                    sharpFrames.add(0, cacheFrame);
                }
            } else {
                HSFECacheFrame cacheFrame = new HSFECacheFrame();
                cacheFrame.image.imageBuf = frame.imageBuf;
                cacheFrame.grayData = grayData;

                cacheFrame.faceRect = faceR;
                cacheFrame.image.width = frame.width;
                cacheFrame.image.height = frame.height;
                cacheFrame.frameId = frame.frameId;
                cacheFrame.sharpness = qualityScore.sharpness;

                sharpFrames.add(0, cacheFrame);
            }
        }
    }


    private void release() {
        // Setting featureExtracting blocks FaceProcessThread from submitting new extractions after
        // the executor is shut down; hsfeCreate takes a fresh pool.
        featureExtracting = true;
        // After this, executor is null, so processFrame and FaceProcessThread submit nothing until
        // hsfeCreate fetches a pool again.
        ExecutorHolder.getInstance().shutdownExecutor();
        executor = null;
    }

    /**
     * Extraction job for one chosen sharp frame. It extracts the feature, reports the time, starts
     * 1:N matching, checks the feature against the cache and then appends it.
     */
    class FeatUseServerThread implements Runnable {

        HSFECacheFrame cacheFrame = null;

        public FeatUseServerThread(HSFECacheFrame frame) {
            this.cacheFrame = frame;
        }

        public void setFrame(HSFECacheFrame frame) {
            this.cacheFrame = frame;
        }

        @Override
        public void run() {
            if (cacheFrame != null) {
                // The buffer is sized by the native feature length.
                byte[] feat = new byte[faceMatcher.HS_GetFeatLength()];
                long startFeat = System.currentTimeMillis();
                UtilsLog.d(TAG, "extratFeat -faceR" + cacheFrame.faceRect[0].toString() + "-frameid=" + cacheFrame.frameId);
                // Uses the first face rectangle, the same one the quality score was taken from.
                int nfeatRet = faceMatcher.HS_ExtractFeat(cacheFrame.grayData, cacheFrame.image.width, cacheFrame.image.height,
                        cacheFrame.faceRect[0], feat);
                if (nfeatRet == 0) {
                    UtilsLog.d(TAG, "feat time=" + (System.currentTimeMillis() - startFeat));
                    if (verifyInfoCallBack != null) {
                        HSFEFeatTime hsfeFeatTime = new HSFEFeatTime();
                        hsfeFeatTime.frameId = cacheFrame.frameId;
                        hsfeFeatTime.timems = (int) (System.currentTimeMillis() - startFeat);
                        // Array clone is shallow, so the callback gets a new array that holds the
                        // same rectangle objects.
                        hsfeFeatTime.faceRect = cacheFrame.faceRect.clone();
                        verifyInfoCallBack.onExFeattime(hsfeFeatTime);
                    }

                    // The age used by removeExpiredFrames counts from extraction, not from
                    // capture.
                    cacheFrame.creatTime = System.currentTimeMillis();
                    cacheFrame.feat = feat;
                    // 1:N matching runs only in 1VN mode with a non-empty store.
                    if (channelParameters.channelMode == HSFEChannelParameters.ChannelMode_1VN) {   //检测到人脸，并且提取到特征就开始进行一比N
                        if (featureStore != null && featureStore.size() > 0) {
                            verifyN.send2VerifyN(cacheFrame, featureStore, threshold);
                        }
                    }
                    // Checked before the append so the feature is not compared with itself. If it
                    // disagrees with most entries, the cache is cleared and this feature starts a
                    // fresh cache.
                    verifyAgainstCache(feat);
                    cacheFrames.add(cacheFrame);
                } else {
                    Log.e(TAG, "intputframe extract feat error nRet=" + nfeatRet);
                }
            }
            // Reset even when extraction fails, so a later detection can hand off again.
            featureExtracting = false;
        }
    }

    // Synchronized on this engine, the monitor that lock names, so a clear cannot empty the cache
    // between the size read and the copy.
    private synchronized void verifyAgainstCache(byte[] feat) {
        // Returns with nothing to compare when the cache is empty, which is the case for the first
        // feature after a clear.
        int cacheLen = cacheFrames.size();
        if (cacheLen == 0) {
            return;
        }

        float[] scores = new float[cacheLen];
        byte[][] aFeatArray = new byte[cacheLen][];

        // Re-entrant: the method already holds this monitor.
        synchronized (lock) {
            for (int i = 0; i < cacheFrames.size(); i++) {
                if (i < cacheFrames.size()) {
                    aFeatArray[i] = cacheFrames.get(i).feat;
                }
            }
        }

        // scores[i] is the similarity to aFeatArray[i].
        faceMatcher.HS_OneFeatVerifyNFeat(feat, aFeatArray, scores);
        int nOverCount = 0;
        for (float s : scores) {
            if (s > threshold.topThreshold) {
                nOverCount++;
            }
        }
        // Clears unless at least half the cached features score above topThreshold. For example,
        // with 4 cached, 1 over the threshold gives 1 < 2.0 and clears, while 2 over keeps the
        // cache.
        if (nOverCount < cacheLen * 0.5) {
            clearCache("different");
        }
    }

    /**
     * Expects oldest-first order and stops at the first entry that is not expired. For example,
     * ages 3500, 3100 and 1200 ms with 3000 remove two entries and keep the third.
     */
    private void removeExpiredFrames(int expiredTime) {
        //摄像头采集的数据会一直加进来
        int nCreatTime = 0;
        synchronized (lock) {
            for (int i = 0; i < cacheFrames.size(); i++) {
                HSFECacheFrame cacheFrame = cacheFrames.get(i);
                if (cacheFrame == null) {
                    continue;
                }
                // Both values are cut to int before subtracting, and the difference is still exact
                // for ages that fit in an int.
                nCreatTime = (int) System.currentTimeMillis() - (int) cacheFrame.creatTime;
                if (nCreatTime > expiredTime) {
                    // The index is decremented so the element that shifts into slot i is examined
                    // next.
                    cacheFrames.remove(i--);
                } else {
                    break;
                }
            }
        }
    }

    private void clearCache(String flag) {
        // The flag only labels the log line.
        UtilsLog.d(TAG, "clear-" + flag);
        synchronized (lock) {
            cacheFrames.clear();
        }
    }

    /**
     * Validates and converts the reference image, then starts VerifyDataThread and returns 0 at
     * once. The result arrives later as MSG_VERIFY_RESULT. It returns -1 when a verification is
     * already running, and ERR_INVALID_PARAM otherwise.
     */
    private int startVerify(HSFEVerifyInputData inputVerifyData) {
        int nRet = -1;
        if (verifying == true) {
            //表示已经在进行认证处理
            return nRet;
        }
        verifying = true;
        captureNextFrame = true;
        long startVerifyTime = System.currentTimeMillis();
        // Each failure path clears verifying so the next request is not refused.
        if (inputVerifyData.image == null) {
            verifying = false;
            return ErrorCodes.ERR_INVALID_PARAM;
        }
        if (inputVerifyData.image.imageBuf == null) {
            verifying = false;
            return ErrorCodes.ERR_INVALID_PARAM;
        }

        if (inputVerifyData.image.width == 0 || inputVerifyData.image.height == 0) {
            verifying = false;
            return ErrorCodes.ERR_INVALID_PARAM;
        }

        byte[] grayData = null;

        if (inputVerifyData.image.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY) {
            grayData = inputVerifyData.image.imageBuf;
        } else if (inputVerifyData.image.format == HSFEImageFormat.HSFE_IMG_FORMAT_JPG) {
            // Same conversion as processFrame: decode, resize, and overwrite the image size with
            // the bitmap size.
            Bitmap imgBt = BitmapFactory.decodeByteArray(inputVerifyData.image.imageBuf,
                    0, inputVerifyData.image.imageBuf.length);
            imgBt = ToolUtils.resizeImage(imgBt);
            grayData = faceMatcher.HS_GetGrayImage(imgBt);
            if (imgBt != null) {
                inputVerifyData.image.width = imgBt.getWidth();
                inputVerifyData.image.height = imgBt.getHeight();
                imgBt.recycle();
                imgBt = null;
            }
        } else if (inputVerifyData.image.format == HSFEImageFormat.HSFE_IMG_FORMAT_YUV) {
            // Unlike processFrame, only an explicit YUV format takes this path, and any other
            // format leaves grayData null.
            grayData = new byte[inputVerifyData.image.width * inputVerifyData.image.height];
            ByteBuffer buffer = ByteBuffer.wrap(inputVerifyData.image.imageBuf);
            buffer.get(grayData);
            buffer.rewind();
        }

        if (grayData == null) {
            verifying = false;
            return ErrorCodes.ERR_INVALID_PARAM;
        }
        VerifyDataThread verifyDataThread = new VerifyDataThread(inputVerifyData, grayData, startVerifyTime);
        // Runs on its own thread, so the wait loop in matchAndFinish does not occupy an executor
        // worker.
        new Thread(verifyDataThread).start();

        return 0;
    }

    /**
     * Verification job. It finds the face in the reference image, extracts its feature, then
     * scores it against cached frame features in matchAndFinish.
     */
    class VerifyDataThread implements Runnable {
        HSFEVerifyInputData inputData;
        int detectRet = -1;
        byte[] grayData;
        long startTime;

        public VerifyDataThread(HSFEVerifyInputData inputData, byte[] grayData, long time) {
            this.inputData = inputData;
            this.grayData = grayData;
            startTime = time;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            UtilsLog.e(TAG, Thread.currentThread().getName() + "--线程VerifyDataThread");

            Rect rectRoi = new Rect(0, 0, inputData.image.width, inputData.image.height);
            THIDFaceRect[] faceRect = new THIDFaceRect[1];
            faceRect[0] = new THIDFaceRect();
            int[] nFaceNum = new int[]{1};

            // Minimum face size is 60 for images at least 200 wide and 40 otherwise, and the
            // maximum is the image height.
            int faceSize = inputData.image.width >= 200 ? 60 : 40;
            detectRet = faceMatcher.HS_THIDFaceTracing(grayData, inputData.image.width,
                    inputData.image.height, rectRoi, faceSize, inputData.image.height, faceRect, nFaceNum);
            if (detectRet == 0 && nFaceNum[0] == 0) {
                // Retries once with three quarters of the size, using integer division: 60 becomes
                // 45 and 40 becomes 30.
                Log.e(TAG, "HS_FaceDetect no face and try again 3/4 -size=" + faceSize * 3 / 4);
                // The first call wrote 0 into the count, so it must be made nonzero again before
                // the retry.
                nFaceNum[0] = 2;//set nonzero
                detectRet = faceMatcher.HS_THIDFaceTracing(grayData, inputData.image.width,
                        inputData.image.height, rectRoi, faceSize * 3 / 4, inputData.image.height, faceRect, nFaceNum);
            }

            if (detectRet == 0 && nFaceNum[0] == 0) {
                // For an image of exactly 102x126 with no face found, a fixed 60x60 box at
                // (20,38)-(80,98) is used as the face.
                if (inputData.image.width == 102 && inputData.image.height == 126) {
                    Log.e(TAG, "verify id card  no face and setting facerect ");
                    nFaceNum[0] = 1;
                    faceRect[0].left = 20;
                    faceRect[0].top = 38;
                    faceRect[0].right = 80;
                    faceRect[0].bottom = 98;
                }
            }

            UtilsLog.d(TAG, "verify faceNum=" + nFaceNum[0] + "-nRet=" + detectRet);
            if (nFaceNum[0] > 0 && detectRet == 0) {
                byte[] feat = new byte[faceMatcher.HS_GetFeatLength()];
                // Set only for the extraction call, blocking frame-side hand-offs while it runs.
                verifyExtracting = true;
                long startfeat = System.currentTimeMillis();
                int nextRet = faceMatcher.HS_ExtractFeat(grayData, inputData.image.width, inputData.image.height, faceRect[0], feat);
                verifyExtracting = false;
                UtilsLog.d(TAG, "verify HS_ExtratFeat=" + nextRet + "-time=" + (System.currentTimeMillis() - startfeat));
                if (verifyInfoCallBack != null) {
                    HSFEFeatTime hsfeFeatTime = new HSFEFeatTime();
                    hsfeFeatTime.frameId = inputData.dataId;
                    hsfeFeatTime.timems = (int) (System.currentTimeMillis() - startfeat);
                    // Unlike the frame path, the array itself is passed, not a clone.
                    hsfeFeatTime.faceRect = faceRect;
                    hsfeFeatTime.note = inputData.note;
                    verifyInfoCallBack.onExFeattime(hsfeFeatTime);
                }
                if (nextRet == 0) {
                    // On success matchAndFinish clears verifying itself, and the failure paths
                    // below clear it here.
                    matchAndFinish(startTime, feat);
                } else {
                    verifying = false;
                    Log.e(TAG, "inputVerifyData extract feat error nRet=" + nextRet);
                    notifyResult("nofeat");
                }
            } else {
                verifying = false;
                notifyResult("noface");
            }
        }

        /**
         * Posts a failed result with score 0, with the given note, "nofeat" or "noface". Nothing
         * is posted when processCallBack is null.
         */
        private void notifyResult(String noface) {
            //include no face or no feat
            if (processCallBack != null) {
                HSFEVerifyResult result = new HSFEVerifyResult();
                result.pass = false;
                result.note = noface;
                result.score = 0f;
                Message message = handler.obtainMessage();
                message.obj = result;
                message.what = MSG_VERIFY_RESULT;
                handler.sendMessage(message);
            }
        }

        /**
         * Scores the reference feature against every cached feature, then clears the cache and
         * scores newly cached features one at a time until the weights decide or
         * inputData.timeOutMs runs out. The best score picks the result image, face rectangle and
         * frame id.
         */
        private void matchAndFinish(long startTime, byte[] feat) {
            int verifyWeight = 0;
            int rejectWeight = 0;
            // Only score[0] is read after each comparison.
            float[] score = new float[2];
            float maxScore = 0.f;
            HSFEImage cFrame = null;
            HSFEVerifyResult result = new HSFEVerifyResult();
            UtilsLog.d(TAG, "feat pollliset = " + cacheFrames.size());
            synchronized (lock) {
                for (int i = 0; i < cacheFrames.size(); i++) {
                    HSFECacheFrame vCacheFrame = cacheFrames.get(i);
                    detectRet = faceMatcher.HS_FeatVerifyFeat(feat, vCacheFrame.feat, score);

                    if (verifyInfoCallBack != null) {
                        HSFEVerifyResult verifyResult = new HSFEVerifyResult();
                        verifyResult.faceId = inputData.dataId;
                        verifyResult.frameId = vCacheFrame.frameId;
                        verifyResult.score = score[0];
                        verifyInfoCallBack.onVerify(verifyResult);
                    }

                    UtilsLog.d(TAG, "score=" + score[0] + "frameId=" + vCacheFrame.frameId);
                    verifyWeight += scoreWeight(score[0]);
                    rejectWeight += rejectWeight(score[0]);
                    if (score[0] > maxScore) {
                        maxScore = score[0];
                        cFrame = vCacheFrame.image;
                        result.faceRect = vCacheFrame.faceRect;
                        result.frameId = vCacheFrame.frameId;
                    }
                }
            }
            // After this clear, the waiting phase sees only features extracted after this point.
            clearCache("verify1");

            long startWaitTime = System.currentTimeMillis();
            // Stops once verifyWeight reaches 3 or rejectWeight reaches -3. With enableReject off,
            // rejectWeight stays 0, so only a pass or the timeout ends the loop. For example, with
            // thresholds 0.7 and 0.5, the scores 0.65 and 0.55 give 2 + 1 = 3 and end the loop.
            while (verifyWeight < 3 && rejectWeight > -3) {
                // Sleeps 30 ms only while the cache is empty. The timeout is checked on every
                // pass.
                if (cacheFrames.size() == 0) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    UtilsLog.d(TAG, "verify sleep");
                }
                // The timeout counts from the start of this wait, not from startTime.
                if (System.currentTimeMillis() - startWaitTime > inputData.timeOutMs) {
                    break;
                }

                synchronized (lock) {
                    if (cacheFrames.size() > 0) {
                        faceMatcher.HS_FeatVerifyFeat(feat, cacheFrames.get(0).feat, score);
                        if (verifyInfoCallBack != null) {
                            HSFEVerifyResult verifyResult = new HSFEVerifyResult();
                            verifyResult.faceId = inputData.dataId;
                            verifyResult.frameId = cacheFrames.get(0).frameId;
                            verifyResult.note = "time verify";
                            verifyResult.score = score[0];
                            verifyInfoCallBack.onVerify(verifyResult);
                        }
                        if (score[0] > maxScore) {
                            maxScore = score[0];
                            cFrame = cacheFrames.get(0).image;
                            result.faceRect = cacheFrames.get(0).faceRect;
                            result.frameId = cacheFrames.get(0).frameId;
                        }
                        UtilsLog.d(TAG, "time out score=" + score[0] + "--frameId=" + result.frameId);
                        // Each feature is removed after use, so every cached frame is scored once.
                        cacheFrames.remove(0);
                        verifyWeight += scoreWeight(score[0]);
                        rejectWeight += rejectWeight(score[0]);
                    }
                }
            }
            UtilsLog.d(TAG, "verify weight=" + verifyWeight + "--rejectWieght=" + rejectWeight);
            if (processCallBack != null) {
                if (verifyWeight >= 3) {
                    result.pass = true;
                }

                result.score = maxScore;
                // A failed result whose best score reached bottomThreshold is mapped to at most
                // bottomThreshold. For example, with bottom 0.5 and best 0.62, the score is 0.49 +
                // 0.0062 = 0.4962.
                if (result.pass == false && maxScore >= threshold.bottomThreshold) {
                    result.score = threshold.bottomThreshold - 0.01f + maxScore / 100f;
                }
                result.verifyTime = (int) (System.currentTimeMillis() - startTime);
                result.note = "result";
                result.image = cFrame;
                // A zero score means no comparison beat 0, so the image falls back to the captured
                // face-free frame.
                if (result.score == 0 && lastCachedFrame != null) {  //没有比对分数时返回最近缓存的无人脸帧
                    result.image = lastCachedFrame.image;
                    result.faceRect = lastCachedFrame.faceRect;
                    result.frameId = lastCachedFrame.frameId;
                }

                Message message = handler.obtainMessage();
                message.obj = result;
                message.what = MSG_VERIFY_RESULT;
                handler.sendMessage(message);
                if (result.faceRect != null) {
                    UtilsLog.d(TAG, "verify -facerect=" + result.faceRect[0].toString() + "--frameId=" + result.frameId);
                }
            }
            // Cleared even when processCallBack is null, and only after the result is posted. Then
            // the cache is cleared again.
            verifying = false;
            clearCache("verify2");
        }
    }

    /**
     * Weight of one match score. With top 0.7 and bottom 0.5 (middle 0.6), 0.72 gives 3, 0.65
     * gives 2, 0.55 gives 1 and 0.45 gives 0. A pass needs a total of 3: one top score, a 2 and a
     * 1, or three 1s.
     */
    private int scoreWeight(float s) {
        float middle = (threshold.topThreshold + threshold.bottomThreshold) / 2;
        if (s >= threshold.topThreshold) {
            return 3;
        } else if (s < threshold.topThreshold && s >= middle) {
            return 2;
        } else if (s < middle && s >= threshold.bottomThreshold) {
            return 1;
        }
        return 0;
    }

    /**
     * Negative weight of one score, used only when enableReject is set. For example, with
     * rejectTop 0.2 and rejectBottom 0.4 (middle 0.3): 0.15 gives -3, 0.25 gives -2, 0.35 gives -1
     * and 0.45 gives 0.
     */
    private int rejectWeight(float s) {
        if (threshold.enableReject == true) {
            float middle = (threshold.rejectTopThreshold + threshold.rejectBottomThreshold) / 2;
            if (s <= threshold.rejectTopThreshold) {
                return -3;
            } else if (s > threshold.rejectTopThreshold && s <= middle) {
                return -2;
            } else if (s > middle && s <= threshold.rejectBottomThreshold) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * One score for each gallery feature, in the same order.
     */
    private float[] verifyFeatures(byte[] feature, byte[][] dbFeatures) {
        float[] scores = new float[dbFeatures.length];
        faceMatcher.HS_OneFeatVerifyNFeat(feature, dbFeatures, scores);
        return scores;
    }

    /**
     * Gray and YUV buffers go to VerifyHelper with the caller's size. Other formats are decoded
     * and passed as a bitmap, without the resize used for frames. It returns null on failure.
     */
    private byte[] extractFeature(HSFEImage inputImage) {
        if (inputImage.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY ||
                inputImage.format == HSFEImageFormat.HSFE_IMG_FORMAT_YUV) {
            return VerifyHelper.extractFeat(faceMatcher, inputImage.imageBuf, inputImage.width, inputImage.height);
        } else { //jpg  or bmp
            Bitmap imgBt = BitmapFactory.decodeByteArray(inputImage.imageBuf, 0, inputImage.imageBuf.length);

            byte[] feat = new byte[faceMatcher.HS_GetFeatLength()];
            int nRet = faceMatcher.HS_ExtractFeat(imgBt, feat);
            if (imgBt != null) {
                imgBt.recycle();
                imgBt = null;
            }
            if (nRet == 0) {
                return feat;
            } else {
                Log.e(TAG, "extract feat error ,error code =" + nRet);
            }
        }
        return null;
    }

    /**
     * Returns null when the file does not exist or extraction fails.
     */
    private byte[] extractFeatureFromFile(String imgPath) {
        //提取特征，可能是jpg文件
        byte[] feat = null;
        File file1 = new File(imgPath);
        if (file1.exists()) {
            Bitmap imgBt = BitmapFactory.decodeFile(imgPath);
            feat = new byte[faceMatcher.HS_GetFeatLength()];
            int nRet = faceMatcher.HS_ExtractFeat(imgBt, feat);
            if (imgBt != null) {
                imgBt.recycle();
                imgBt = null;
            }
            if (nRet == 0) {
                return feat;
            } else {
                Log.e(TAG, "extract feat error ,error code =" + nRet);
            }
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DETECT_RESULT:
                if (processCallBack != null) {
                    processCallBack.onDetectResult((THIDFaceRect[]) msg.obj, msg.arg1);
                }
                break;
            case MSG_VERIFY_RESULT:
                if (processCallBack != null) {
                    processCallBack.onVerifyResult((HSFEVerifyResult) msg.obj);
                }
                break;

            case MSG_MATCH_RESULT:
                if (matchCallback != null) {
                    matchCallback.matchResult((HsfeMatchResult) msg.obj);
                }
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public int hsfeCreate(Context context) {
        // Data lives in the app's external "sdkdata" directory, with the license file inside it.
        String dataPath = context.getExternalFilesDir("sdkdata").getAbsolutePath();
        String licPath = dataPath + "/faceidsdk.lic";
        return hsfeCreate(context, dataPath, licPath);
    }

    @Override
    public int hsfeCreate(Context context, String dataPathRoot, String licPath) {
        if (this.threshold == null) {
            this.threshold = new HSFEThreshold();
            this.threshold.topThreshold = 0.70f;
            this.threshold.bottomThreshold = 0.5f;  //default
        }

        if (this.channelParameters == null) {
            this.channelParameters = new HSFEChannelParameters();
            this.channelParameters.faceMinSize = 80;
        }

        featureExtracting = false;
        int nRet = -1;
        if (faceMatcher == null) {
            faceMatcher = new FaceMatchWrapper(FaceSDKVersion.V811.ordinal());
        }

        if (executor == null) {
            executor = ExecutorHolder.getInstance().getExecutor();
        }
        if (verifyN == null) {
            verifyN = new HsfeVerifyN(faceMatcher, threshold);
        }

        if (featureStore == null) {
            featureStore = new FeatureStore();
        }

        nRet = faceMatcher.HS_InitSDK(dataPathRoot, licPath, context);
        if (nRet != 0) {
            Log.e(TAG, "HISING engine create fail nRet=" + nRet);
        }
        return nRet;
    }

    @Override
    public int hsfeDestory() {
        // Release runs first so no worker is submitted while the native SDK shuts down.
        release();
        UtilsLog.d(TAG, "hsfeDestory");
        return faceMatcher.HS_UnInitSDK();
    }

    @Override
    public int hsfeAddChannel(HSFEChannelParameters mode) {
        if (mode == null) {
            throw new IllegalArgumentException("hsfeAddChannel parameters==null");
        }
        if (mode.faceMinSize < 20) {
            throw new IllegalArgumentException("faceMinSize is to small, must set is >=20");
        }
        this.channelParameters = mode;
        return 0;
    }

    @Override
    public int hsfeSetThresold(HSFEThreshold threshold) {
        if (threshold == null) {
            throw new IllegalArgumentException("threshold==null");
        }
        if (threshold.topThreshold < 0.f || threshold.topThreshold >= 1.f
                || threshold.bottomThreshold < 0.f || threshold.bottomThreshold >= 1.f) {
            throw new IllegalArgumentException("topThreshold or bottomThreshold <0 or >1");
        }
        if (threshold.topThreshold <= threshold.bottomThreshold) {
            throw new IllegalArgumentException("error topThreshold < bottomThreshold");
        }

        this.threshold = threshold;
        return 0;
    }


    @Override
    public int hsfeInputFrame(HSFEFrame inputFrame) {
        if (inputFrame == null) {
            throw new IllegalArgumentException("hsfeInputFrame frame is null !");
        }
        if (inputFrame.imageBuf == null) {
            throw new IllegalArgumentException("hsfeInputFrame frame.imageBuf==null");
        }
        if (inputFrame.width <= 10) throw new IllegalArgumentException("frame width <10");
        if (inputFrame.height <= 10) {
            throw new IllegalArgumentException("frame height <10");
        }
        return processFrame(inputFrame);
    }

    @Override
    public int hsfeInputVerifyData(HSFEVerifyInputData inputData) {

        if (inputData == null) {
            throw new IllegalArgumentException("inputData==null !");
        }

        if (inputData.image.imageBuf == null) {
            throw new IllegalArgumentException("verify inputData imageBuf==null!");
        }
        return startVerify(inputData);
    }

    @Override
    public void hsfeSetProcessFaceCallBack(HSProcessFaceCallBack processFaceCallBack) {
        if (processFaceCallBack != null) {
            this.processCallBack = processFaceCallBack;
        }
    }

    @Override
    public void setVerifyInfoCallBack(HSVerifyInfoCallBack verifyCallBack) {
        if (verifyCallBack != null) {
            this.verifyInfoCallBack = verifyCallBack;
        }
    }

    @Override
    public void setMatchCallback(HsfeMatchCallback callback) {
        if (callback != null) {
            this.matchCallback = callback;
            if (verifyN != null) {
                // verifyN reports 1:N results to this engine, which posts them to the main thread.
                verifyN.setOnMatchCallback(this);
            }
        }
    }


    @Override
    public byte[] hsfeExtractFaceFeature(HSFEImage inputImage) {
        if (inputImage == null) {
            throw new IllegalArgumentException(" image is null !");
        }
        if (inputImage.imageBuf == null) {
            throw new IllegalArgumentException(" image imageBuf is null");
        }
        if (inputImage.width <= 0 || inputImage.height < 0) {
            throw new IllegalArgumentException("image width or height <=0");
        }

        return extractFeature(inputImage);
    }

    @Override
    public byte[] hsfeExtractFaceFeature(String imgPath) {
        if (imgPath == null || imgPath.trim().equals("")) return null;

        return extractFeatureFromFile(imgPath);
    }


    @Override
    public float[] hsfeVerifyFaceFeature(byte[] feature, byte[][] dbFeatures) {
        if (feature == null || dbFeatures == null) return null;

        return verifyFeatures(feature, dbFeatures);
    }

    @Override
    public int hsfeFaceAttributes(HSFEImage image, THIDFaceRect rect, FaceAttribute attributes) {
        if (image == null) {
            throw new IllegalArgumentException(" image is null !");
        }
        if (image.imageBuf == null) {
            throw new IllegalArgumentException(" image imageBuf is null");
        }
        if (image.width <= 0 || image.height < 0) {
            throw new IllegalArgumentException("image width or height <=0");
        }

        int nRet = -1;
        if (image.format == HSFEImageFormat.HSFE_IMG_FORMAT_GRAY || image.format == HSFEImageFormat.HSFE_IMG_FORMAT_YUV) {
            nRet = faceMatcher.HS_FaceAttributes(image.imageBuf, image.width, image.height, rect, attributes);
        } else {//jpg or bmp
            Bitmap imgBt = BitmapFactory.decodeByteArray(image.imageBuf, 0, image.imageBuf.length);
            if (imgBt == null) return ErrorCodes.ERR_INVALID_PARAM;

            byte[] imgData = faceMatcher.HS_GetGrayImage(imgBt);
            nRet = faceMatcher.HS_FaceAttributes(imgData, image.width, image.height, rect, attributes);
            if (imgBt != null) {
                imgBt.recycle();
                imgBt = null;
            }
        }
        return nRet;
    }


    @Override
    public int hsfeAddFeatureToDb(HsfeFeature feature) {
        if (feature == null) return ErrorCodes.ERR_INVALID_PARAM;
        if (feature.feat == null) return ErrorCodes.ERR_INVALID_PARAM;
        int nRetDB = -6;
        if (featureStore != null) {
            if (!VerifyHelper.isValidFeat(faceMatcher, feature.feat)) {
                return -5;
            }
            int idx = featureStore.indexOfPerson(feature.persionId);
            if (idx == -1) {
                featureStore.add(feature);
            } else {
                featureStore.insert(idx, feature);
            }
            UtilsLog.i(TAG, "feat arr len:" + featureStore.size() + "--id len:" + featureStore.idCount());
            nRetDB = 0;
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return -6;
        }
        return nRetDB;
    }

    /**
     * 此函数为私有，不对外开放
     */
    private int addFeature(HsfeFeature feature) {
        if (feature == null) return ErrorCodes.ERR_INVALID_PARAM;
        if (feature.feat == null) return ErrorCodes.ERR_INVALID_PARAM;

        int nRetDB = -6;
        if (featureStore != null) {
            if (!VerifyHelper.isValidFeat(faceMatcher, feature.feat)) {
                return -5;
            }
            featureStore.add(feature);
            UtilsLog.i(TAG, "feat arr len:" + featureStore.size() + "--id len:" + featureStore.idCount());
            nRetDB = 0;
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return -6;
        }
        return nRetDB;
    }

    @Override
    public int hsfeRemoveFeatureById(int id) {
        if (featureStore != null) {
            ArrayList<Integer> allIdx = featureStore.indicesOfPerson(id);
            if (allIdx.size() == 0) {
                return -9;//not found
            }

            if (allIdx.size() > 1) {
                Collections.sort(allIdx);
                Collections.reverse(allIdx);
            }
            int idx;
            for (int i = 0; i < allIdx.size(); i++) {
                idx = allIdx.get(i);
                featureStore.remove(idx);
            }
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return -6;
        }
        return 0;
    }

    @Override
    public void hsfeClearDb() {
        if (featureStore != null) {
            featureStore.clear();
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
        }
    }

    @Override
    public int hsfeGetDbSize() {
        if (featureStore != null) {
            return featureStore.size();
        } else {
            Log.e(TAG, "featArray or featIdArray is null");
            return 0;
        }
    }

    @Override
    public String hsfeGetVersion() {
        return "3.2.1.0-817LAA";
    }

    @Override
    public void matchResult(HsfeMatchResult result) {
        if (matchCallback != null) {
            Message message = handler.obtainMessage();
            message.obj = result;
            message.what = MSG_MATCH_RESULT;
            handler.sendMessage(message);
        }
    }
}
