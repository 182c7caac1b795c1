package com.dravelin.face.match.engine.verify;

import com.dravelin.face.match.engine.model.HSFEFeatTime;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;

/**
 * 多通道识别信息回调接口
 */
public interface HSVerifyInfoCallBack {

    /**
     * 多通道识别信息回调
     */
    public void onVerify(HSFEVerifyResult result);

    /**
     * 多通道提取特征时间回调
     */
    public void onExFeattime(HSFEFeatTime extime);
}
