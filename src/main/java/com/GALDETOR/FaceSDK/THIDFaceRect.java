/*
 * A mutable face box exchanged with the SDK, holding pixel edges, a tracking ID and a confidence,
 * all zero until detection or tracing fills them.
 */
package com.GALDETOR.FaceSDK;

import java.io.Serializable;

/**
 * 库中用到的数据结构，
 */
public class THIDFaceRect implements Serializable {
	private static final long serialVersionUID = 1L;
	public int trackid;// 目标跟踪ID
	public int left;
	public int top;
	public int right;
	public int bottom;
	public float confidence;

	public THIDFaceRect() {
		trackid = 0;
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
		confidence = 0f;
	}
	
	/**
	 * Copies field by field, so later writes to the original, such as reusing it in another
	 * tracing call, leave the copy unchanged.
	 */
	public THIDFaceRect myClone(){
		THIDFaceRect newRect = new THIDFaceRect();
		newRect.trackid = this.trackid;
		newRect.left = this.left;
		newRect.top = this.top;
		newRect.bottom = this.bottom;
		newRect.right = this.right;
		newRect.confidence = this.confidence;
		return newRect;
	}

	@Override
	public String toString() {
		return "THIDFaceRect [trackid=" + trackid + ", left=" + left + ", top="
				+ top + ", right=" + right + ", bottom=" + bottom
				+ ", confidence=" + confidence + "]";
	}
	
}
