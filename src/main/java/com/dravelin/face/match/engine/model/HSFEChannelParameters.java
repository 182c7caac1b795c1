/*
 * Serializable per-channel settings: a channel id, a comparison mode taken from the two constants
 * below, and a minimum face size.
 */
package com.dravelin.face.match.engine.model;

import java.io.Serializable;

public class HSFEChannelParameters implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 通道通道——比对权值，只管自己
	 */
	public static final int ChannelMode_1V1 = 1;
	/**
	 * 全局比对权值，即与后台注册数据都进行比对
	 */
	public static final int ChannelMode_1VN = 2;
	public int channelId;
	public int channelMode;
	//最小检测人脸大小
	public int faceMinSize;

	public HSFEChannelParameters() {
		// The default minimum face size is 60. channelMode stays 0, which matches neither mode
		// constant.
		this.faceMinSize = 60;
	}

	public HSFEChannelParameters(int channelId, int channelMode, int faceMinSize) {
		super();
		this.channelId = channelId;
		this.channelMode = channelMode;
		this.faceMinSize = faceMinSize;
	}

}
