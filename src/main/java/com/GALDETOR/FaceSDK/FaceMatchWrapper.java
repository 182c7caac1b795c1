/*
 * Routes face-SDK calls to one of two backends, FaceDetect or FaceEngine, chosen by the version
 * number passed to the constructor. The branching methods send versions 0, 1 and 3 to the detector
 * and version 2 to the engine; any other value falls through to the method's default return. A
 * typical sequence is: construct; HS_InitSDK, which copies model assets and then loads the
 * license; size feature buffers with HS_GetFeatLength; extract with HS_ExtractFeat; compare with
 * HS_FeatVerifyFeat or HS_OneFeatVerifyNFeat; and end with HS_UnInitSDK. Tracing, grayscale
 * conversion, YUV rotation, quality and attribute calls always go to the detector.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;

/**
 *  标准SDK版本接口
 *
 */
public class FaceMatchWrapper  {
	private String logTag = "FaceMatchWrapper";
    private int sdkUsed = -1;
    /**
     * Returned by the methods that reject null input. It stays distinct from -1, which is used
     * when listing assets fails and when 1:N comparison is called on the engine version.
     */
    private final int errorCode = -4; 
	private FaceDetect detector = null;
	private FaceEngine engine = null;
	
	public FaceMatchWrapper(int version) {
		sdkUsed = version;
		// The constructor compares versions as enum ordinals, while most other methods compare
		// against literal numbers. Only the V731 branch creates an engine, and only the V811
		// branch passes the version on to the detector.
		if(sdkUsed == FaceSDKVersion.V72_Small.ordinal() || sdkUsed == FaceSDKVersion.V72_Big.ordinal()) {
			detector = new FaceDetect();
		} else if (sdkUsed == FaceSDKVersion.V731.ordinal()) {
			detector = new FaceDetect();
			engine = new FaceEngine();
		} else if (sdkUsed == FaceSDKVersion.V811.ordinal()) {
			detector = new FaceDetect(sdkUsed);
		}
    }
	
	// 初始化接口，先拷贝模型文件到指定目录，再读取指定的.lic文件
	// 请勿使用此接口
	@Deprecated
	public int HS_InitSDK(String modelPath, String licenseFilePath, Context context) {
		int feedback = -1;
		// For versions 0 to 3 the license step's result replaces this value, so a copy failure is
		// returned only for other versions.
		feedback = HS_CopyAssetsFile(context, modelPath); // 拷贝mdl
		if(sdkUsed == 0 
			|| sdkUsed == 1 
			|| sdkUsed == 3) {
			feedback = detector.initWithAssets(modelPath, licenseFilePath, context); // 读取lic
		} else if (sdkUsed == 2) {
			feedback = engine.init(modelPath, licenseFilePath, context); // 读取lic
		}
		return feedback;
	}

	public int HS_InitSDK(String modelPath, Context context) {
		int feedback = -1;
		feedback = HS_CopyAssetsFile(context, modelPath); // 拷贝mdl
		if(sdkUsed == 0 
			|| sdkUsed == 1 
			|| sdkUsed == 3) {
			// The license file name depends on the backend: the detector reads faceidsdk.lic and
			// the engine reads THIDFaceSDK.lic, both inside modelPath.
			feedback = detector.initWithAssets(modelPath, modelPath + "/faceidsdk.lic", context); // 读取lic
		} else if (sdkUsed == 2) {
			feedback = engine.init(modelPath,  modelPath + "/THIDFaceSDK.lic", context); // 读取lic
		}
		return feedback;
	}

	public int HS_UnInitSDK() {
		if(sdkUsed == 0 
			|| sdkUsed == 1
			|| sdkUsed == 3) {
			detector.release();
		} else if(sdkUsed == 2) {
			engine.uninit();
		}
		// Returns 0 for every version, including versions where neither backend is released.
		return 0;
	}
	
	/**
	 * Returns 0 when the needed object is missing. A buffer sized from this is then empty.
	 */
	public int HS_GetFeatLength() {
		int featSize = 0;
		// The engine's template size is used only for V731 with an engine present. Every other
		// case falls back to the detector's feature length, or 0 when there is no detector.
		if (sdkUsed == FaceSDKVersion.V731.ordinal() && engine != null) {
			featSize = engine.getTemplateSize();
		} else if (detector != null) {
			featSize = detector.getFeatureLength();
		}
		return featSize;
	}

	public int HS_FaceDetect(byte[] imgData, int imgWidth, int imgHeight, Rect clipRect, int minFacePixels, int maxFacePixels, THIDFaceRect[] facesOut, int[] nFaceNumOut){
		// Starts at 0, so a version outside 0 to 3 returns 0 without calling either backend.
		// HS_ExtractFeat and HS_FeatVerifyFeat follow the same pattern.
		int result = 0;
		if(sdkUsed == 0 
			|| sdkUsed == 1
			|| sdkUsed == 3) {
			result = detector.detectFacesInRect(imgData, imgWidth, imgHeight, clipRect, minFacePixels, maxFacePixels, facesOut, nFaceNumOut);
		} else if (sdkUsed == 2) {
			result = engine.detectFaces(imgData, imgWidth, imgHeight, clipRect, minFacePixels, maxFacePixels, facesOut, nFaceNumOut);
		}
		return result;
	}

	public int HS_ExtractFeat(byte[] imgData, int imgWidth, int imgHeight, THIDFaceRect faceRect, byte[] byFeatOut){
		int result = 0;
		if(sdkUsed == 0 
			|| sdkUsed == 1
			|| sdkUsed == 3) {
			result = detector.extractFeature(imgData, imgWidth, imgHeight, faceRect, byFeatOut);
		} else if (sdkUsed == 2) {
			result = engine.extractFeature(imgData, imgWidth, imgHeight, faceRect, byFeatOut);
		}
		return result;
	}
    
	// 1.提取图片的特征，先检测图片中人脸的位置，然后提取特征到byFeat里面。
	public int HS_ExtractFeat(Bitmap bitmap, byte[] byFeat) {
		if (bitmap == null || byFeat == null) {
			return errorCode;
		}
		int nRet = 0;
		// Undersized bitmaps are scaled before detection, and every later size read uses the
		// returned bitmap.
		bitmap = ToolUtils.resizeImage(bitmap); // 过小的bmp缩放
		if(sdkUsed == 0 
			|| sdkUsed == 1
			|| sdkUsed == 3) {
			nRet = detector.extractBitmapFeature(bitmap, byFeat);
		} else if (sdkUsed == 2) {
			int imgWidth, imgHeight, minFacePixels, maxFacePixels;
			imgWidth = bitmap.getWidth();
			imgHeight = bitmap.getHeight();
			Rect clipRect = new Rect();
			clipRect.left = 0;
			clipRect.top = 0;
			clipRect.right = imgWidth;
			clipRect.bottom = imgHeight;
			// On the engine path, a bitmap 180 pixels wide gives a minimum face size of 40 and a
			// 640-wide bitmap gives 60. The largest face may span the full width.
			minFacePixels = (imgWidth < 200) ? 40 : 60;//最小人脸尺寸由这边设置，这里把小于60像素的人脸过滤掉不需要检测
			maxFacePixels = imgWidth;// 最大人脸尺寸为所选区域宽
	
			// 人脸检测参数初始化
			int[] nFaceNumOut = new int[1];
			// Room for at most two faces; only the first entry is used for extraction.
			nFaceNumOut[0] = 2;
			THIDFaceRect[] facesOut = new THIDFaceRect[nFaceNumOut[0]];
			for(int k = 0; k < facesOut.length; k++) {
				facesOut[k] = new THIDFaceRect();
			}
	
			// 提取人脸的灰度图数据
			byte[] imgData = new byte[imgWidth * imgHeight];
			HS_GetGrayImage(bitmap, imgData);
	
			// 人脸检测
			nRet = engine.detectFaces(imgData, imgWidth, imgHeight, clipRect, minFacePixels, maxFacePixels,
					facesOut, nFaceNumOut);
			// A detection error is returned unchanged, and no extraction is attempted.
			if (nRet != 0) {
				return nRet;
			}
			// 提取第一张人脸的特征
			nRet = engine.extractFeature(imgData, imgWidth, imgHeight, facesOut[0], byFeat);
		}
		return nRet;
	}
    
	// 特征1:1比对，比对byFeat1和byFeat2两个特征的相似度
	public int HS_FeatVerifyFeat(byte[] byFeat1, byte[] byFeat2, float[] score) {
		int result = 0;
		if(sdkUsed == 0 
			|| sdkUsed == 1
			|| sdkUsed == 3) {
			result = detector.compareFeatures(byFeat1, byFeat2, score);
		} else if (sdkUsed == 2) {
			result = engine.verify(byFeat1, byFeat2, score);
		} 
		return result;
	}

    /** 1:N比对 */
	public int HS_OneFeatVerifyNFeat(byte[] feature, byte[][] compfeatures, float[] scores) {
		// Only the detector versions support 1:N comparison; the engine version gets -1.
		int result = -1;
		if(sdkUsed == 0 
			|| sdkUsed == 1
			|| sdkUsed == 3) {
			result = detector.compareFeatureToMany(feature, compfeatures, scores);
		}
		return result;
	}
	
	/**
	 * 人脸跟踪检测
	 * @param gray_buf
	 *            图片数据
	 * @param gray_width
	 *            图片宽度
	 * @param gray_height
	 *            图片高度
	 * @param clipRect
	 *            裁切区域
	 * @param nMinFaceSize
	 *            设置最小人脸大小
	 * @param nMaxFaceSize
	 *            设置最大人脸大小
	 * @param items_o
	 *            检测结果 items_o[.left]<br/>
	 *            items_o[.right]<br/>
	 *            items_o[.top]<br/>
	 *            items_o[.bottom]构成的矩形为人脸框<br/>
	 * @param items_size_o
	 *            人脸个数，请提前给它赋值想检测的人脸个数，检测完成后它变成此结构体数组的大小
	 * @param free_check_time
	 *            设置输入的图片张数
	 */
	public int HS_THIDFaceTracing(byte[] gray_buf, int gray_width, int gray_height, 
			Rect clipRect, int nMinFaceSize, int nMaxFaceSize, THIDFaceRect[] items_o, int[] items_size_o, int free_check_time) {
		// Always uses the detector. items_size_o carries the requested face count in and the found
		// count out, which trackFaceCount in FaceMatchUtil depends on.
		return detector.trackFaces(gray_buf, gray_width, gray_height, clipRect, nMinFaceSize
				, nMaxFaceSize, items_o, items_size_o, free_check_time);
	}

	/**
	 * 人脸跟踪检测
	 * @param gray_buf
	 *            图片数据
	 * @param gray_width
	 *            图片宽度
	 * @param gray_height
	 *            图片高度
	 * @param clipRect
	 *            裁切区域
	 * @param nMinFaceSize
	 *            设置最小人脸大小
	 * @param nMaxFaceSize
	 *            设置最大人脸大小
	 * @param items_o
	 *            检测结果 items_o[.left]<br/>
	 *            items_o[.right]<br/>
	 *            items_o[.top]<br/>
	 *            items_o[.bottom]构成的矩形为人脸框<br/>
	 * @param items_size_o
	 *            人脸个数，请提前给它赋值想检测的人脸个数，检测完成后它变成此结构体数组的大小
	 */
	public int HS_THIDFaceTracing(byte[] gray_buf, int gray_width, int gray_height, 
			Rect clipRect, int nMinFaceSize, int nMaxFaceSize, THIDFaceRect[] items_o, int[] items_size_o) {
		// Same as the overload above, with free_check_time fixed at 1.
		return detector.trackFaces(gray_buf, gray_width, gray_height, clipRect, nMinFaceSize
				, nMaxFaceSize, items_o, items_size_o, 1);
	}
	
	public void HS_GetGrayImage(Bitmap bitmap,byte[] gGrayData) {
		detector.bitmapToGray(bitmap, gGrayData);
	}
	
	// 内部获取灰度图
	public byte[] HS_GetGrayImage(Bitmap bitmap) {
		if (bitmap == null) {
			Log.e(logTag,"HS_GetGrayImage bitmap is null");
			return null;
		}
		// The filled buffer is returned only when the detector reports 0; any other status yields
		// null.
		byte[] gGrayData = new byte[bitmap.getWidth() * bitmap.getHeight()];
		if(detector.bitmapToGray(bitmap, gGrayData) == 0) {
			return gGrayData;
		}
		return null;
	}
	
	/** <br/>
	 * YUV 数据旋转与翻转
	 *
	 * @param imageData		入参图片数据
	 * @param imageWidth	入参图片宽度
	 * @param imageHeight	入参图片高度
	 * @param rotationDegree	旋转角度
	 * @param deviceId	设备类型
	 * @return	0 成功；返回小于 0 失败
	 *
	 */
	public int HS_YUVRotateMirror(byte[] imageData, int imageWidth, int imageHeight, int rotationDegree, int deviceId) {
		return detector.rotateYuv(imageData, imageWidth, imageHeight, rotationDegree, deviceId);	 
	 }
	
	/** <br/>
	 * 图像质量评估
	 *
	 * @param grayData		灰度图数据
	 * @param dets		人脸区域，为空时使用整幅图
	 * @param score		图像质量评分结构
	 * @return	0 成功；返回小于 0 失败
	 *
	 */
	public int HS_GetFaceQualityFast(byte[] grayData,int width, int height, Rect dets,FaceQualityScore score) {
		if (grayData == null) {
			return errorCode;
		}
		if (dets == null)
		{
			// A null region means the whole image, from (0,0) to (width,height).
			dets = new Rect(0,0,width,height);
		}
		if (score == null) {
			score = new FaceQualityScore();
		}
		// Passed to the detector as four ints in the order left, top, right, bottom.
		int[] detBuf = new int[]{dets.left,dets.top,dets.right,dets.bottom};
		return detector.assessFaceQuality(grayData, detBuf, score,width,height);
	}
	
    public int HS_FaceAttributes(byte[] imgData, int width, int height, THIDFaceRect det, FaceAttribute outAttr){
    	if (det == null) {
			return errorCode;
		}
		return detector.getFaceAttributes(imgData, width, height, det, outAttr);
    }

	// 将assets/sdkdata下的文件逐个拷贝到目标目录，已相同的文件跳过
	public int HS_CopyAssetsFile(Context c, String files) {
		if (c == null || files == null) {
			return errorCode;
		}
		String[] fileList = null;
		try {
			// Lists the bundled assets under sdkdata; an IOException ends the copy with -1.
			fileList = c.getAssets().list("sdkdata");
			UtilsLog.d(logTag,"getAssets ：" + fileList.length + "  SDKUsed:" + sdkUsed);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		// No bundled files means nothing to copy, and that counts as success.
		if (0 == fileList.length) {
			return 0;
		} else if (ToolUtils.dirIsExists(files,true)) {
			UtilsLog.d(logTag,"Destination dir Is Exists ：" + files);
			for (String name : fileList) {
				String outputFile = files + "/" + name;
				// Files that already match their asset are skipped, so repeated init calls do not
				// copy unchanged files again.
				if(!ToolUtils.isSameFile(c,outputFile,"sdkdata/" + name)) {
					ToolUtils.CopyFiles(c,outputFile,"sdkdata/" + name);
				}
			}
		}
		// Also returns 0 when the destination check fails and nothing is copied.
		return 0;
	}

    public int getSdkUsedNum() {
    	return sdkUsed;
    }
	
}
