/*
 * A serializable input for one verification call, bundling an image, a person-level dataId, a
 * timeout in milliseconds and a note.
 */
package com.dravelin.face.match.engine.model;

import java.io.Serializable;

public class HSFEVerifyInputData implements Serializable {
	private static final long serialVersionUID = 1L;
	// 数据
	public HSFEImage image;
	// 对应id值：每个照片有多个特征，dataId代表一个人
	public int dataId;
	// 操作超时
	public int timeOutMs;
	public String note = "";

	public HSFEVerifyInputData() {
		// The defaults give an empty image, a 3000 ms timeout and an empty note, so none of the
		// reference fields starts out null; dataId stays 0.
		this.image = new HSFEImage();
		this.timeOutMs = 3000;
	}

	public HSFEVerifyInputData(HSFEImage image, int dataId, int timeOutMs,
			String note) {
		super();
		this.image = image;
		this.dataId = dataId;
		this.timeOutMs = timeOutMs;
		this.note = note;
	}

	@Override
	public String toString() {
		return "HSFEVerifyInputData [image=" + image + ", dataId=" + dataId
				+ ", timeOutMs=" + timeOutMs + ", note=" + note + "]";
	}

	
}
