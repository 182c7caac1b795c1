/*
 * The serializable result of one match attempt. Only note is initialized, so the other fields hold
 * Java defaults until a producer sets them.
 */
package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

import java.io.Serializable;

public class HsfeMatchResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 是否匹配成功
	 */
	public boolean pass;
	/**
	 * 匹配分值
	 */
	public float score;
	
	public int id;

	public int frameId;

	public THIDFaceRect[] faceRect;
	
	public HSFEImage image;

	public String note = "";

	public long matchTime;

}
