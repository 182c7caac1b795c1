/*
 * Declares the operations a face recognition component offers: creating it from an Android
 * context, optionally with explicit model and license paths, and destroying it; adding channels
 * and thresholds; feeding frames and verify data; registering process, verify-info and match
 * callbacks; extracting features from an image or a string and comparing one feature with a set of
 * features; reading face attributes; and keeping a feature database that can be added to, pruned
 * by id, cleared and sized.
 */
package com.dravelin.face.match.engine.verify;

import android.content.Context;

import com.GALDETOR.FaceSDK.FaceAttribute;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEChannelParameters;
import com.dravelin.face.match.engine.model.HSFEFrame;
import com.dravelin.face.match.engine.model.HSFEImage;
import com.dravelin.face.match.engine.model.HSFEThreshold;
import com.dravelin.face.match.engine.model.HSFEVerifyInputData;
import com.dravelin.face.match.engine.model.HsfeFeature;

/**
 * 人脸识别方法包装
 */
public interface HSFEFaceWrapper {

    int hsfeCreate(Context context);

    int hsfeCreate(Context context, String modelPath, String licensePath);

    int hsfeDestory();

    int hsfeAddChannel(HSFEChannelParameters p);

    int hsfeSetThresold(HSFEThreshold thr);

    int hsfeInputFrame(HSFEFrame frame);

    int hsfeInputVerifyData(HSFEVerifyInputData image);

    void hsfeSetProcessFaceCallBack(HSProcessFaceCallBack callBack);

    void setVerifyInfoCallBack(HSVerifyInfoCallBack callBack);

    void setMatchCallback(HsfeMatchCallback callback);

    byte[] hsfeExtractFaceFeature(HSFEImage img);

    byte[] hsfeExtractFaceFeature(String img);

    float[] hsfeVerifyFaceFeature(byte[] feat, byte[][] labelfeats);

    int hsfeAddFeatureToDb(HsfeFeature hsfeFeature);

    int hsfeRemoveFeatureById(int id);

    int hsfeFaceAttributes(HSFEImage image, THIDFaceRect trackface, FaceAttribute faceattr);

    void hsfeClearDb();

    int hsfeGetDbSize();

    String hsfeGetVersion();
}
