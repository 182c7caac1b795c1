/*
 * A serializable record that ties a frame id to a millisecond time value, the face rectangles of
 * that frame and a free-text note. Both constructors only store fields, and toString formats the
 * rectangle array element by element.
 */
package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

import java.io.Serializable;
import java.util.Arrays;

public class HSFEFeatTime implements Serializable {
	private static final long serialVersionUID = 1L;
	public int frameId;
	public int timems;
	public THIDFaceRect[] faceRect;
	public String note;

	public HSFEFeatTime() {
	}

	public HSFEFeatTime(int frameId, int timems, THIDFaceRect[] faceRect,
			String note) {
		super();
		this.frameId = frameId;
		this.timems = timems;
		this.faceRect = faceRect;
		this.note = note;
	}

	@Override
	public String toString() {
		return "HSFEFeatTime [frameId=" + frameId + ", timems=" + timems
				+ ", faceRect=" + Arrays.toString(faceRect) + ", note=" + note
				+ "]";
	}

}
