/*
 * Serializable per-channel score thresholds: a top and bottom pair, a separate one-to-many top
 * value, and a reject pair switched by the enableReject flag.
 */
package com.dravelin.face.match.engine.model;

import java.io.Serializable;

public class HSFEThreshold implements Serializable{
	private static final long serialVersionUID = 1L;
	public int channelId;
	public float topThreshold;
	public float bottomThreshold;
	public float rejectTopThreshold;
	public float rejectBottomThreshold;
	public boolean enableReject;
	public float topThreshold1vn;
	
	public HSFEThreshold(){
		// The defaults are top 0.7, bottom 0.5 and one-to-many top 0.7. The reject top of 0.2 sits
		// below the reject bottom of 0.4, which is the reverse of the order in the top and bottom
		// pair.
		this.topThreshold = 0.7f;
		this.bottomThreshold = 0.5f;
		this.rejectTopThreshold = 0.2f;
		this.rejectBottomThreshold = 0.4f;
		this.topThreshold1vn = 0.7f;
		// Rejection is off by default, and channelId stays 0.
		this.enableReject = false;
	}
	
	public HSFEThreshold(int channelId, float topThreshold,
			float bottomThreshold, float rejectTopThreshold,
			float rejectBottomThreshold, boolean enableReject,
			float topThreshold1vn) {
		super();
		this.channelId = channelId;
		this.topThreshold = topThreshold;
		this.bottomThreshold = bottomThreshold;
		this.rejectTopThreshold = rejectTopThreshold;
		this.rejectBottomThreshold = rejectBottomThreshold;
		this.enableReject = enableReject;
		this.topThreshold1vn = topThreshold1vn;
	}

	@Override
	public String toString() {
		return "HSFEThreshold [channelId=" + channelId + ", topThreshold="
				+ topThreshold + ", bottomThreshold=" + bottomThreshold
				+ ", rejectTopThreshold=" + rejectTopThreshold
				+ ", rejectBottomThreshold=" + rejectBottomThreshold
				+ ", enableReject=" + enableReject + ", topThreshold1vn="
				+ topThreshold1vn + "]";
	}
	
	
}
