package com.GALDETOR.FaceSDK;

import java.io.Serializable;

/** 图像质量评估结构对应入参 */
public class FaceQualityScore implements Serializable{
	private static final long serialVersionUID = 1L;
	public float		finalQualityScore;	///< 人脸质量评分 [0 100]
	public float		brightMean;			///< 图像亮度[0 255]
	public float		brightStd;			///< 亮度方差[0 255]
	public float		sharpness;			///< 清晰度[0 1]
	public float		contrast;			///< 对比度[0 255]
	public float		overExposure;		///< 高亮占比[0 1]
	public float		underExposure;		///< 低亮占比[0 1]
	public short		grayDynRange;		///< 灰度动态范围[0 255]	
	public float		blur;				///< 模糊程度[0 1]
	public float		frontality;			///< 人脸正对角[0 255]
	public byte			facePosition;		///< 人脸区域位置(0:失败； 1:人脸区域完整；2:出左屏幕 ； 3:出右屏幕 ；4 图片尺寸过小)
	public byte			eyeClosed;			///< 闭眼[0 1]
	public float		yawAngle;			///< 偏航角(摇头)[-45,45]
	public float		pitchAngle;			///< 俯仰角(点头)[-45,45]	
	public float		height;				///< 人脸高度[20,1600]
	public float		homogeneity;		///< 图像特征不均匀度[0 1]
	public float		eyeDistance;		///< 双眼距离[20 600]	
	public byte			wearGlasses;		///< 戴不戴眼睛[0 1]
	public byte			faceType;			///< 人脸类型（真实人脸或图片翻拍 0:真人脸；1：图片翻拍。)
	public int mouthClosed;	//< 闭嘴[0 1]
	public float		symmetryScore;		///< 对称性[0 3]，越接近0越对称
}
