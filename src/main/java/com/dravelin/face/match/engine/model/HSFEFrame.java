/*
 * A serializable input frame for a channel, holding a raw image buffer with its format and
 * dimensions, plus the isOnlyFaceDetect flag, which defaults to false.
 */
package com.dravelin.face.match.engine.model;

import java.io.Serializable;
import java.util.Arrays;

public class HSFEFrame implements Serializable {
	private static final long serialVersionUID = 1L;
    public int channelId;
    public int frameId;
    public byte[] imageBuf;
	public HSFEImageFormat format;	
	public int width;
	public int height;
    public boolean isOnlyFaceDetect = false;
	public HSFEFrame() {
		// The no-argument constructor assumes 640 by 480, while format and imageBuf stay null.
		this.width = 640;
		this.height = 480;
	}
	public HSFEFrame(int channelId, int frameId, byte[] imageBuf,
			HSFEImageFormat format, int width, int height) {
		// The full constructor does not set isOnlyFaceDetect, so it keeps its false default.
		super();
		this.channelId = channelId;
		this.frameId = frameId;
		this.imageBuf = imageBuf;
		this.format = format;
		this.width = width;
		this.height = height;
	}
	@Override
	public String toString() {
		return "HSFEFrame [channelId=" + channelId + ", frameId=" + frameId
				+ ", imageBuf=" + Arrays.toString(imageBuf) + ", format="
				+ format + ", width=" + width + ", height=" + height + "]";
	}
    
    
}
