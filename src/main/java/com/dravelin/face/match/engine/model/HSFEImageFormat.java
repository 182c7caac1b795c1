/*
 * Image buffer formats carried by HSFEImage and HSFEFrame.
 */
package com.dravelin.face.match.engine.model;

public enum HSFEImageFormat {
	HSFE_IMG_FORMAT_JPG,HSFE_IMG_FORMAT_GRAY, HSFE_IMG_FORMAT_YUV
}
