/*
 * A serializable record of one processed frame together with its derived data, such as a feature
 * buffer, a gray buffer and detected face rectangles. The no-argument constructor pre-creates an
 * empty image, while the full constructor stores every reference as passed.
 */
package com.dravelin.face.match.engine.model;

import com.GALDETOR.FaceSDK.THIDFaceRect;

import java.io.Serializable;
import java.util.Arrays;

public class HSFECacheFrame implements Serializable {
	private static final long serialVersionUID = 1L;
	public HSFEImage image;
	public byte[] feat;
	public long creatTime;
	public byte[] grayData;
	public THIDFaceRect[] faceRect;
	public int frameId;
	public float sharpness;

	public HSFECacheFrame() {
		// Only the image is created here; feat, grayData and faceRect stay null until set.
		image = new HSFEImage();
	}

	public HSFECacheFrame(HSFEImage image, byte[] feat, long creatTime,
			byte[] grayData, THIDFaceRect[] faceRect, int frameId,
			float sharpness) {
		super();
		this.image = image;
		this.feat = feat;
		this.creatTime = creatTime;
		this.grayData = grayData;
		this.faceRect = faceRect;
		this.frameId = frameId;
		this.sharpness = sharpness;
	}

	@Override
	public String toString() {
		// Arrays.toString prints every byte of feat and grayData, so the output grows with the
		// buffer sizes.
		return "HSFECacheFrame [image=" + image + ", feat="
				+ Arrays.toString(feat) + ", creatTime=" + creatTime
				+ ", grayData=" + Arrays.toString(grayData) + ", faceRect="
				+ Arrays.toString(faceRect) + ", frameId=" + frameId
				+ ", sharpness=" + sharpness + "]";
	}

}
