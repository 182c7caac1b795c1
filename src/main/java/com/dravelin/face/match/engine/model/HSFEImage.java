/*
 * A serializable image buffer with its format and pixel dimensions; the full constructor stores
 * the buffer reference as passed.
 */
package com.dravelin.face.match.engine.model;

import java.io.Serializable;
import java.util.Arrays;

public class HSFEImage implements Serializable{
	private static final long serialVersionUID = 1L;
	 public byte[] imageBuf;
	public HSFEImageFormat format;
	public int width;
	public int height;
	
	/**
	 * Leaves every field unset: a null buffer and format, and zero width and height.
	 */
	public HSFEImage(){
		
	}
	
	public HSFEImage(byte[] imageBuf, HSFEImageFormat format, int width,
			int height) {
		super();
		this.imageBuf = imageBuf;
		this.format = format;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String toString() {
		return "HSFEImage [imageBuf=" + Arrays.toString(imageBuf)
				+ ", format=" + format + ", width=" + width + ", height="
				+ height + "]";
	}

}
