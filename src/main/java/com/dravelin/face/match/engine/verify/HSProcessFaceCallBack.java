/*
 * Callback pair that receives detected face rectangles with their count and, separately, each
 * verification result.
 */
package com.dravelin.face.match.engine.verify;

import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;

/**
 * 定义多通道人脸识别回调
 */
public interface HSProcessFaceCallBack {

    public void onDetectResult(THIDFaceRect[] faceRects, int faceNum);

    public void onVerifyResult(HSFEVerifyResult result);
}
