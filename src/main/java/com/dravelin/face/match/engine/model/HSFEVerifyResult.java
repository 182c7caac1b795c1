/*
 * Serializable outcome of one verification, tying the decision and score to the frame and channel
 * it came from, together with the located face data.
 */
package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

import java.io.Serializable;
import java.util.Arrays;

public class HSFEVerifyResult implements Serializable {

	private static final long serialVersionUID = 1L;
	// 1V1验证结果，是否通过
	public boolean pass;
	// 相似度值
	public float score;
	// 对应id值(每个照片多个特征，dataId对应一个人)
	public int faceId;
	// 帧序号
	public int frameId;
	// 通道id
	public int channelId;
	// 人脸框
	public THIDFaceRect[] faceRect;
	// 抠人脸图
	public HSFEImage image;
	// 验证时间
	public int verifyTime;
	/**
	 * Only note has an initializer. Every other field holds its Java default until the producer
	 * fills it.
	 */
	public String note = "";

	@Override
	public String toString() {
		return "HSFEVerifyResult [pass=" + pass + ", score=" + score
				+ ", faceId=" + faceId + ", frameId=" + frameId
				+ ", channelId=" + channelId + ", faceRect="
				+ Arrays.toString(faceRect) + ", image=" + image
				+ ", verifyTime=" + verifyTime + ", note=" + note + "]";
	}

}
