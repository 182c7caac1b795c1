/*
 * Wraps a native face library behind Java methods that check arguments, gate on load and init
 * state, convert bitmaps to 8-bit grayscale, and pack or unpack the int and float arrays the
 * native calls use. Construction loads the native libraries and sets the static libraryLoaded
 * flag. A path setter followed by initDetector, run through initWithAssets or initWithLicenseDir,
 * sets the per-instance initialized flag. Detection fills THIDFaceRect arrays, feature extraction
 * widens a chosen rectangle and writes a byte feature, and comparison scores one feature against
 * one or many. Static locks serialize detection, tracking, bitmap conversion, and the extract and
 * compare paths across instances.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Return codes used here are 0 for success, -3 for not initialized, -4 for a bad argument and -8
 * for a library that did not load. Any other value comes from native code, or is the -1 from
 * copyAssets and extractBitmapFeature.
 */
public class FaceDetect {
	private final static String TAG = "FaceDetect";
	/**
	 * -8 has no named constant; the wrappers use it as a literal.
	 */
	private final int ERR_NOT_INIT = -3;
	private final int ERR_INVALID_PARAM = -4;
	
	/**
	 * checkModelSize also returns this value. getFeatureLength returns the 500 below for model
	 * types other than V811.
	 */
	public final static int DEFAULT_MODEL_CODE = 2532;
	public final static int FEATURE_LENGTH_DEFAULT = 500;
	
	/**
	 * This flag is static, so the load in the most recent constructor call decides it for every
	 * instance.
	 */
	private static boolean libraryLoaded = false;
    public int sdkCode = DEFAULT_MODEL_CODE;
    
    /**
     * Kept per instance. It is set only after native init returns 0 and is cleared by release.
     * While it is false, detectFaces, extractFeature and the compare methods return -3.
     */
    private boolean initialized = false;
    private int modelType = 0;
    /**
     * bitmapToGray reuses this scratch buffer. The size 640*480*4+1024 is 1,229,824 bytes, which
     * fits a 640x480 ARGB_8888 bitmap; a larger bitmap replaces it with a bigger buffer.
     */
    private ByteBuffer pixelBuffer = ByteBuffer.allocate(640*480*4+1024);
    
    public FaceDetect() {
    	loadNativeLibrary();
    }
    
    public FaceDetect(int modeType) {
    	this.modelType = modeType;
    	loadNativeLibrary();
    }
    
    /**
     * Copies each entry listed directly under the asset folder srcPath into desPath, skipping
     * entries that isSameFile reports as present. Returns -4 for a null argument and -1 when
     * listing fails. Otherwise it returns 0, also when the folder is empty or when
     * ToolUtils.dirIsExists reports false, and in those two cases nothing is copied.
     */
    public int copyAssets(Context context, String srcPath, String desPath) {
    	if( context == null ||
    		srcPath == null ||
    		desPath == null )
    	{
    		return ERR_INVALID_PARAM;
    	}
    	
        String[] assetNames = null;  
        try {  
        	assetNames = context.getAssets().list(srcPath); 
        	UtilsLog.d(TAG, "getAssets \uff1a" + assetNames.length);
        } catch (IOException e) {  
            return -1;
        }  
        if( 0 == assetNames.length ) {
        	return 0;
        }
        
        if (!ToolUtils.dirIsExists(desPath, true)) { 
        	return 0;
        } else {
        	UtilsLog.d(TAG, "Destination dir Is Exists \uff1a" + desPath);
        }
        
        //Copy Assets Files To Destination Directory.
        for(String name : assetNames) {
        	String desFilePath = desPath + "/" + name;
        	// A file is copied only when isSameFile returns false, that is, when the
        	// destination is shorter than the asset.
        	if (!ToolUtils.isSameFile(context, desFilePath, srcPath + "/" + name)) {
        		ToolUtils.CopyFiles(context, desFilePath, srcPath + "/" + name);
        	}
        }
        
    	return 0;
    }
    
    @Deprecated
    public int initWithLicenseDir(String  licenseDir){
		if (null == licenseDir) {
			return ERR_INVALID_PARAM;
		}

		if (true != initialized) {
			// The result of setting the path is ignored; a failure shows only through the code
			// initDetector returns.
			setLicensePath(licenseDir);

			long nStart = System.currentTimeMillis();
			int nRet = this.initDetector();
			UtilsLog.e(TAG, "THIDInitFaceDetect nRet=" + nRet);
			UtilsLog.e(TAG,
					"THIDInitFaceDetect spend Time: "
							+ (System.currentTimeMillis() - nStart));
			if (0 == nRet) {
				initialized = true;
			} else {
				// -10: license error, e.g. expired
				if( -10 == nRet ) {
					Log.e(TAG, "init sdk error("+nRet+") error\uff1aout of date");
				} else {
					Log.e(TAG, "init sdk error("+nRet+") error\uff1aillegal license");
				}
			}
			return nRet;
		} else {
			return 0;
		}    	
    }
    
    /**
     * Follows the same flow as initWithLicenseDir, but hands modelDirPath and licensePath to the
     * native path setter exactly as given. Only modelDirPath is checked for null.
     */
    public int initWithAssets( String modelDirPath,
    			    String  licensePath, 
    				Context context){
		if (null == modelDirPath) {
			return ERR_INVALID_PARAM;
		}
		
		//Set AssetManager
		try {  
			// Any failure from passing the asset manager, a library that did not load included, is
			// logged, and init continues regardless.
			int nRet = this.jniSetAssetsInfo(context, null);
			UtilsLog.e(TAG, "SetAssetsInfo\uff1a" + nRet);
	    } catch (Throwable e) {  
	        e.printStackTrace();  
	    } 

		// Asset info is sent on every call, including when the instance is already initialized; in
		// that case only path setting and native init are skipped.
		if (true != initialized) {
			setLibPath(modelDirPath, licensePath);
			UtilsLog.e(TAG, "morgan: sdkdatapath: licensePath: " + modelDirPath + " " + licensePath);

			long nStart = System.currentTimeMillis();
			int nRet = this.initDetector();
			UtilsLog.e(TAG, "THIDInitFaceDetect nRet=" + nRet);
			UtilsLog.e(TAG,
					"THIDInitFaceDetect spend Time: "
							+ (System.currentTimeMillis() - nStart));
			if (0 == nRet) {
				initialized = true;
			} else {
				// -10: license error, e.g. expired
				if( -10 == nRet ) {
					Log.e(TAG, "init sdk error("+nRet+") error\uff1aout of date");
				} else {
					Log.e(TAG, "init sdk error("+nRet+") error\uff1aillegal license");
				}
			}
			return nRet;
		} else {
			return 0;
		}
    }
    
    /**
     * Returns false both when the path is absent and when the check throws, such as a
     * SecurityException.
     */
    private boolean fileExists(String desFile) {
    	try { 
    		File file = new File(desFile); 
    		if (file.exists()) { // File Exists
    			return true;
    		} else {
    			return false;
    		}
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /*
     * Set Lic File Path Dir
     */    
    public int setLicensePath(String strLicensePath) {
    	// Returns -8 without calling native code when the library is not loaded; otherwise
    	// strLicensePath must be non-null. For example, both "/sdk" and "/sdk/" give the file path
    	// "/sdk/faceidsdk.lic", and the directory itself is passed as the first argument.
    	int nRet = -8;
    	if (libraryLoaded) {
    		String modelFilePath = null;
    		if (strLicensePath.endsWith("/")) {
        		modelFilePath = strLicensePath+"faceidsdk.lic";
    		} else {
        		modelFilePath = strLicensePath+"/faceidsdk.lic";
    		}
    		nRet = jniSetFaceDetectLibPath(strLicensePath, modelFilePath);
    	}
        return nRet;
    }
    
    /*
     * Set Lib File Path Dir
     */    
    public int setLibPath(String strLibPath, String strLicPath) {
    	// Unlike setLicensePath, this passes both paths to native code exactly as given, with no
    	// file name appended.
    	int nRet = -8;
    	if (libraryLoaded) {
    		nRet = jniSetFaceDetectLibPath(strLibPath, strLicPath);
    	}

        return nRet;
    }
    
    // THID_SUCCESS = 0
    // THID_COMMON_E_LICENSE = -10; // license error, e.g. Expired
    
    public int initDetector() {
    	// Returns the native init result, or -8 when the library did not load. It does not change
    	// initialized, so calling it directly leaves the gated methods returning -3.
    	int nRet = -8;
    	if (libraryLoaded) {
    		// query the SDK version first in test builds
    		if (UtilsLog.isTest) {
    			// The version result is discarded; the query runs only in test builds, just before
    			// native init.
    			long [] dmp = new long[4];
    			dmp[0] = 0x64;
    			dmp[1] = 1;    			
        		this.getSdkVersion(dmp);
    		}
        	nRet = jniInitFaceDetect();
    	}

        return nRet;
    }
    
    public int uninitDetector() {
    	// Calls native uninit directly. Unlike release, it leaves initialized set, so the gated
    	// methods keep calling native code afterwards.
    	int nRet = -8;
    	if (libraryLoaded) {
        	nRet = jniUninitFaceDetect();
    	}

        return nRet;
    }
    
    /**
     * Returns -3 when init never succeeded. Otherwise it returns the native uninit code, and the
     * next init runs the native init again.
     */
    public int release() {
    	if (!initialized) { return ERR_NOT_INIT; }
    	
    	int nRet = uninitDetector();
    	initialized = false;
    	return nRet;
    }
    
    public int rotateYuv(byte[] dataFrame, 
    					int width,
    					int height, 
    					int nRotate, 
    					int nFlip) {
    	// Passes the frame and the rotate and flip values to native code unchanged, with no
    	// argument checks.
    	int nRet = -8;
    	if (libraryLoaded) {
    		nRet = this.jniYUVRoate(dataFrame, width, height, nRotate, nFlip);
    	}
    	return nRet;
    }
    
    
    /**
     * This lock is static, so conversions from all instances run one at a time, even though each
     * instance has its own pixelBuffer.
     */
    private static Object bitmapLock = new Object();
    
    /**
     * Copies the bitmap's pixels into pixelBuffer, then converts them to one gray byte per pixel
     * in outGray using the native converter for the bitmap's config. Only ARGB_8888 and RGB_565
     * are accepted. The length of outGray is not checked here; extractBitmapFeature sizes it to
     * width*height.
     */
    public int bitmapToGray(Bitmap inBmp, byte[] outGray) {
    	if( inBmp == null ||
    			outGray == null || 
        		(inBmp.getConfig() != Bitmap.Config.ARGB_8888 && 
        		 inBmp.getConfig() != Bitmap.Config.RGB_565) ) {
    		return ERR_INVALID_PARAM;
    	}
    	int nRet = 0;
    	synchronized(bitmapLock) {
	    	int w = inBmp.getWidth();
	    	int h = inBmp.getHeight();
			// For example, 1280x720 needs 4*921600+1024 = 3,687,424 bytes, more than the default
			// 1,229,824, so a new buffer is allocated. RGB_565 uses 2 bytes per pixel, so the
			// 4-byte sizing covers it too.
			if (pixelBuffer.capacity() < 4 * w * h + 1024) {
				pixelBuffer = ByteBuffer.allocate(4 * w * h + 1024);
			}
			else {
				// clear resets the position to 0 so copyPixelsToBuffer writes from the start;
				// without it, a reused buffer would be written after the previous image's bytes.
				pixelBuffer.clear();
			}
			inBmp.copyPixelsToBuffer(pixelBuffer);        
	        
	        if (inBmp.getConfig() == Bitmap.Config.ARGB_8888 ) {
	        	// The whole backing array goes to native code, including the 1024-byte tail and
	        	// any room left from a larger earlier bitmap.
	        	nRet = this.argbToGray(pixelBuffer.array(), outGray, w, h);
	        } else if (inBmp.getConfig() == Bitmap.Config.RGB_565) {
	        	nRet = this.rgb565ToGray(pixelBuffer.array(), outGray, w, h);
	        }
    	}
		return nRet;
	}
    
    public int getFeatureLength() {
    	// For the V811 model type the length is asked from native code without a libraryLoaded
    	// check; other types get 500.
    	if (modelType == FaceSDKVersion.V811.ordinal()) {
    		return jnigetFeatLen();
    	} else {
    		return FEATURE_LENGTH_DEFAULT;
    	}
    }

    /**
     * Arguments are checked before init state, so bad input returns -4 even on an uninitialized
     * instance.
     */
    public int detectFaces(byte[] grayArray, 
			int width, 
			int height,
			THIDFaceRect[] facesArray,
			int[] facesCount) {
		if (  grayArray == null 
				|| width <= 0 
				|| height <= 0
				|| facesArray == null
				|| facesCount == null) { 
			return ERR_INVALID_PARAM; 
		}

    	// Returns the result code of detectFacesFullFrame once the arguments are valid and init has
    	// run.
    	if (!initialized) { return ERR_NOT_INIT; }
    	
    	return detectFacesFullFrame(grayArray, width, height, facesArray, facesCount);
    }
    
    /**
     * This method is gated on libraryLoaded rather than initialized, so it calls native detection
     * before init as well; here -3 means only that the library did not load.
     */
    public int detectFacesInRect(byte[] grayArray, 
    							int width,
    							int height, 
    							Rect searchRect,
    							int minSize,
    							int maxSize,
    							THIDFaceRect[] facesArray,
    							int[] facesCount) {
		if (  grayArray == null 
			|| width <= 0 
			|| height <= 0 
			|| searchRect == null
			|| minSize <= 0
			|| maxSize <= 0
			|| facesArray == null
			|| facesCount == null) { 
			return ERR_INVALID_PARAM; 
		}
		
		if (!libraryLoaded) { 
			return ERR_NOT_INIT; 
		}

    	return detectFaceRects(grayArray, width, height, searchRect, minSize, maxSize, facesArray, facesCount);    	
    }

    /**
     * Native code writes the feature from the face rectangle after toFaceRegion has widened it;
     * the caller chooses the size of feature.
     */
    public int extractFeature(byte[] grayArray, 
			int width, 
			int height,
			THIDFaceRect faceRect,
			byte[] feature) {
		if (  grayArray == null 
				|| width <= 0 
				|| height <= 0 
				|| faceRect == null
				|| feature == null) { 
			return ERR_INVALID_PARAM; 
		}

    	if (!initialized) { return ERR_NOT_INIT; }

    	return extractFeatureFromRect(grayArray, width, height, faceRect, feature);
    }
    
    /**
     * Converts the bitmap to gray, searches the whole frame for up to two faces, and retries once
     * with a smaller minimum face size if none is found, then extracts the feature of the first
     * face. For example, width 640 tries minimum 80 then 60, width 150 tries 40 then 20, and width
     * exactly 200 tries 80 then 20, because neither width < 200 nor width > 200 holds.
     */
    public int extractBitmapFeature( Bitmap frameBmp,
									byte[] feature) {
		if (  frameBmp == null 
				|| feature == null) { 
			return ERR_INVALID_PARAM; 
		}
		int nRet = -1;

    	int frameWidth = frameBmp.getWidth();
    	int frameHeight = frameBmp.getHeight();
    	Rect faceRect = new Rect();
    	faceRect.left = 0;
    	faceRect.top = 0;
    	faceRect.right = frameWidth;
    	faceRect.bottom = frameHeight;

    	int maxFaceSize = frameWidth;
    	int realFaceSize = 80;
    	if( frameWidth < 200)  // smaller minimum face size for small frames
    		realFaceSize = 40;
    	
    	int[] detectFaceCount = new int[1];
    	// This count slot is preset, but detectFaceRects caps the result by pfaceRect.length,
    	// which is 2 here.
    	detectFaceCount[0] = 2;
    	THIDFaceRect[] pfaceRect = new THIDFaceRect[] { new THIDFaceRect(), new THIDFaceRect() } ;
    	
		byte[] grayFrameArray = new byte[frameWidth * frameHeight];
	           
		// A conversion error code is returned as it is; a detection error and an empty result both
		// become -1 below.
		nRet = bitmapToGray(frameBmp, grayFrameArray);
		if( 0 == nRet )
		{
			nRet = detectFacesInRect( grayFrameArray, frameWidth, frameHeight,
										faceRect, realFaceSize, maxFaceSize,
										pfaceRect, detectFaceCount);
			if( 0 == nRet && 0 == detectFaceCount[0] )
			{
				if( frameWidth > 200 )
				{
					detectFaceCount[0] = 2;
					nRet = detectFacesInRect( grayFrameArray, frameWidth, frameHeight,
												faceRect, realFaceSize*3/4, maxFaceSize,
												pfaceRect, detectFaceCount);
				}
				else
				{
					detectFaceCount[0] = 2;
					nRet = detectFacesInRect( grayFrameArray, frameWidth, frameHeight,
							faceRect, 20, maxFaceSize,
							pfaceRect, detectFaceCount);
				}
			}
			if( 0 == nRet && detectFaceCount[0] > 0) 
			{
				// Only the first face in native order is used.
				nRet = extractFeature(grayFrameArray, frameWidth, frameHeight, 
							pfaceRect[0],feature);		
			}
			else
			{
				Log.e(TAG, "HS_ExtratFeat no face ");
				nRet = -1;
			}
		}
		return nRet;
	}
    
    /**
     * Scores feature0 against the entries of feature1s into scores while holding verifyLock. The
     * length of scores is not checked against feature1s here.
     */
    public int compareFeatureToMany(byte[] feature0,
    					byte[][] feature1s,
    					float[] scores) {
    	if (  feature0 == null 
    		|| feature1s == null 
    		|| scores == null) { 
    		return ERR_INVALID_PARAM; 
    	}
    	
		if (!initialized)
		{ return ERR_NOT_INIT; }

		return compareFeatureToManyLocked(feature0, feature1s, scores);
    }
    
    /**
     * Makes a single comparison, which compareFeaturesLocked sends to native code as a one-element
     * array.
     */
    public int compareFeatures(byte[] feature0, 
    						byte[] feature1, 
    						float[] score) {
    	if (  feature0 == null 
    		|| feature1 == null
    		|| score == null) { 
    		return ERR_INVALID_PARAM; 
    	}
    	
		if (!initialized) {
			return ERR_NOT_INIT;
		}

		return compareFeaturesLocked(feature0, feature1, score);
    }
    
    /**
     * Returns 2532 when THIDFaceModelV72.dat under modelDir is larger than 100,000,000 bytes, and
     * 500 otherwise. A missing file has length 0 and so gives 500. modelDir must be non-null.
     */
    public int checkModelSize(String modelDir) {
        String modelFilePath = modelDir;
        if (modelDir.endsWith("/")) {
        	modelFilePath += "THIDFaceModelV72.dat";
        } else {
        	modelFilePath += "/THIDFaceModelV72.dat";
		}

        File file = new File(modelFilePath);
        if (file.length() > 1000*100*1000) {
        	return DEFAULT_MODEL_CODE;
        } else {
        	return FEATURE_LENGTH_DEFAULT;
        } 
    }
    
    /**
     * Most wrappers call these only while libraryLoaded is true and return -8 otherwise;
     * jniSetAssetsInfo and jnigetFeatLen are called without that check.
     */
    private native int jniSetFaceDetectLibPath(String libPath, String licencePath);
    private native int jniInitFaceDetect();
    private native int jniUninitFaceDetect();
    private native int jniGetFaceDetectSDKVersion(long[] lVersion);
    /**
     * inFacesData is both input and output. It goes in holding flags, the search rectangle and the
     * size range, and comes back holding the face count and the 8-int face records.
     */
    private native int jniFaceDetect(byte[] grayArray, 
    								int[] inFacesData,
    								int width,
    								int height);
    private native int jniFaceTracking(byte[] grayArray, 
										int[] inFacesData,
										int width,
										int height);    
    private native int jniInitFaceExpression(String modelPath);
    private native int jniGetFaceExpression(byte[] grayArray,
    										float[] outExpression,
    										int[] faceRect,
    										int width,
    										int height);
    private native int jniGetFaceExpressionEx(byte[] grayArray,
    					int[] faceRect,
    					int[] ageGender,
    					int width,
    					int height);
    private native int jniRGB565toGray(byte[] RGBFrame,
									byte[] grayFrame,
									int width,
									int height);
	private native int jniARGBtoGray(byte[] ARGBFrame,
									byte[] grayFrame,
									int width,
									int height);
    private native int jniGetFaceQuality(byte[] faceGray, 
    									byte[] faceData,
										int width,
										int height,
										int[] faceRect,
										float[] facequality,
										byte[] extraData);
    private native int jniFaceVerifyFeat(byte[] farray0,
    									byte[][] farray1,
    									int flen1,
    									int flen2,
    									int[] randCode,
    									float[] scoredis);
    private native int jniOneFeatVerifyToNFeat(byte[] feat1, byte[][] feat1s, float[] scores);
    private native int jniFaceFeatureExtrat( byte[] grayArray, 
											int width,
											int height,
											int[] inFacesData,
											byte[] feature);
   
    private native int jniSetAssetsInfo( Object assets, String path);
    private native int jniYUVRoate(byte[] dataFrame, int width, int height, int nRotate, int nFlip);
    private native int jnigetFeatLen();
    private native int jniGetFaceAttr(byte[] grayArray,
										int width,
										int height,
										int[] faceRect,
										float[] faceAttri);
    
    /*
     * Detects faces in an 8-bit grayscale frame inside searchRect, with face
     * widths between minFaceSize and maxFaceSize. On success the number of
     * faces found (capped at faceRect.length) is written to facesCount[0] and
     * their rectangles and track ids to faceRect. Returns 0 on success or the
     * native error code.
     */
    private static Object detectLock = new Object();

	/**
	 * Holds the static detectLock through the native call and the copy-out, so detection runs one
	 * call at a time across instances. A null searchRect or facesCount throws instead of returning
	 * -4.
	 */
	public int detectFaceRects(byte[] grayFrame, 
			int width, 
			int height,
			Rect searchRect,
			int minFaceSize,
			int maxFaceSize,
			THIDFaceRect[] faceRect,
			int[] facesCount)
	{
		if ( grayFrame == null || faceRect == null ) {
			return ERR_INVALID_PARAM;
		}
		synchronized( detectLock) 
		{
		final int chunkSize = 164;
		// Input layout: slots 0 and 1 are set to 1, slots 2 to 5 hold the search rectangle's left,
		// top, right and bottom, slot 6 the minimum and slot 7 the maximum face size, and the
		// remaining slots start at 0.
		int[] inFacesData = new int[chunkSize];
		inFacesData[0] = 1;
		inFacesData[1] = 1;
		inFacesData[2] = searchRect.left;
		inFacesData[3] = searchRect.top;
		inFacesData[4] = searchRect.right;
		inFacesData[5] = searchRect.bottom;
		inFacesData[6] = minFaceSize; // min face Size
		inFacesData[7] = maxFaceSize;
		
		int MAX_NUM_FACES = faceRect.length;
	
		UtilsLog.i(TAG, "jniFaceDetect Enter");
		int detectCode = libraryLoaded ? jniFaceDetect(grayFrame, inFacesData, width, height) : -8;
		UtilsLog.i(TAG, "jniFaceDetect ret="+detectCode);
	
		if (detectCode != 0) {
			return detectCode;
		}
	
		// The count is capped by faceRect.length, not by any value passed in facesCount[0]. A native
		// count that is negative or larger than the array is replaced by faceRect.length. The
		// first facesCount[0] entries of faceRect must be non-null.
		if (0 <= inFacesData[0] && inFacesData[0] <= MAX_NUM_FACES) {
			facesCount[0] = inFacesData[0];
		}
		else { // To avoid the size of pfaceRect is too small
			facesCount[0] = MAX_NUM_FACES;
		}
	
		// Output layout: slot 0 holds the count, and face i takes an 8-int record starting at
		// index 8i+1. Its first five ints are read as track id, left, top, right and bottom; for
		// example, face 1 reads indices 9 to 13.
		for (int i = 0; i < facesCount[0]; i++) {
			faceRect[i].trackid = inFacesData[i * 8 + 1];
			faceRect[i].left = inFacesData[i * 8 + 2];
			faceRect[i].top = inFacesData[i * 8 + 3];
			faceRect[i].right = inFacesData[i * 8 + 4];
			faceRect[i].bottom = inFacesData[i * 8 + 5];
		}
		
		return detectCode;
		}
	}

	/**
	 * Searches the whole image. For example, 640x480 uses face sizes 100 to 480, and 160x120 uses
	 * 30 to 120. facesCount[0] is set to 10 before the call, and on success detectFaceRects
	 * replaces it with the capped count.
	 */
	public int detectFacesFullFrame(byte[] grayFrame,
			int width,
			int height,
			THIDFaceRect[] faceRect,
			int[] facesCount)
	{
		Rect searchRect = new Rect();
		searchRect.left = 0;
		searchRect.top = 0;
		searchRect.right = width;
		searchRect.bottom = height;
		
		int minFaceSize = 100;
		int maxFaceSize = Math.min(width, height);
		if(width < 200) {
			minFaceSize = 30;
		} 
		
		facesCount[0] = 10;
		return detectFaceRects(grayFrame, width, height, searchRect, minFaceSize, maxFaceSize, faceRect, facesCount);
	}

    /*
     * Tracks faces in the current 8-bit grayscale frame. Works like
     * detectFaceRects, but uses the native tracker; mode is 1 or 2, any other
     * value is treated as 2.
     */
	private static Object trackLock = new Object();

	/**
	 * Uses its own static trackLock, so a tracking call and a detection call can run at the same
	 * time on different threads.
	 */
	public int trackFaces(byte[] grayFrame,
			int width,
			int height,
			Rect searchRect,
			int minFaceSize,
			int maxFaceSize,
			THIDFaceRect[] faceRect,
			int[] facesCount,
			int mode)
	{
		if ( grayFrame == null || faceRect == null ) {
			return ERR_INVALID_PARAM;
		}
		
		synchronized( trackLock) 
		{
		final int chunkSize = 164;
		int[] inFacesData = new int[chunkSize];
		// For example, mode 0 or 3 becomes 2; only 1 is kept as it is.
		if( mode != 0x1)
			mode = 0x2;
		inFacesData[0] = mode; // track mode 1,2
		inFacesData[1] = 1;
		inFacesData[2] = searchRect.left;
		inFacesData[3] = searchRect.top;
		inFacesData[4] = searchRect.right;
		inFacesData[5] = searchRect.bottom;
		inFacesData[6] = minFaceSize; // min face Size
		inFacesData[7] = maxFaceSize;
		
		int MAX_NUM_FACES = faceRect.length;
	
		UtilsLog.i(TAG, "jniFaceDetect Enter");
		int detectCode = libraryLoaded ? jniFaceTracking(grayFrame, inFacesData, width, height) : -8;
		UtilsLog.i(TAG, "jniFaceDetect ret="+detectCode);
	
		if (detectCode != 0) {
			return detectCode;
		}
	
		// Capping and the 8-int record layout are the same as in detectFaceRects.
		if (0 <= inFacesData[0] && inFacesData[0] <= MAX_NUM_FACES) {
			facesCount[0] = inFacesData[0];
		}
		else { // To avoid the size of pfaceRect is too small
			facesCount[0] = MAX_NUM_FACES;
		}
	
		for (int i = 0; i < facesCount[0]; i++) {
			faceRect[i].trackid = inFacesData[i * 8 + 1];
			faceRect[i].left = inFacesData[i * 8 + 2];
			faceRect[i].top = inFacesData[i * 8 + 3];
			faceRect[i].right = inFacesData[i * 8 + 4];
			faceRect[i].bottom = inFacesData[i * 8 + 5];
		}
		
		return detectCode;
		}
	}
	
	public int trackFaceRects(byte[] grayFrame,
			int width,
			int height,
			Rect searchRect,
			int minFaceSize,
			int maxFaceSize,
			THIDFaceRect[] faceRect,
			int[] facesCount,
			int mode)
	{
		// Forwards every argument unchanged.
		return trackFaces(grayFrame, 
				width, 
				height, 
				searchRect, 
				minFaceSize, 
				maxFaceSize, 
				faceRect, 
				facesCount, 
				mode);
	}
	
    public int detectFacesLimited(byte[] grayArray,
    		int width, 
    		int height,
    		Rect searchRect,
    		int minSize,
    		int maxSize,
    		THIDFaceRect[] facesArray,
    		int[] facesCount){
        // There are no argument checks, and facesCount must be non-null because its slot is
        // written first. The preset 20 is replaced by the capped count on success.
        facesCount[0] = 20;
        return detectFaceRects(grayArray, width, height, searchRect, minSize, maxSize, facesArray, facesCount);
    }
	
	public int getSdkVersion( long[] outCode) {
    	int nRet = -8;
    	if (libraryLoaded) {
        	// Native code fills outCode.
        	nRet = jniGetFaceDetectSDKVersion(outCode);
    	}

        return nRet;
	}
	
	private int getFaceQuality( byte[] faceGray, 
									int[] faceRect,
									float[] facequality,
									int w, 
									int h) {
    	int nRet = -8;
    	if (libraryLoaded) {
        	// No face crop and no extra data are given; both arguments go to native code as null.
        	nRet = jniGetFaceQuality( faceGray, 
        								null,
										w,
										h,
										faceRect,
										facequality,
										null);
    	}
		return nRet;
	}
	
	   public static class QualityScoreData {

	        public QualityScoreData() {
	        }
	        
	        public float score;
	        public float symmetry;
	        public float brightMean;
	        public float brightStd;
	        public float overExposure;
	        public float underExposure;
	        public float contrast;
	        public float sharpness;
	        public float homogeneity;
	        public float blur;
	        public byte facePosition;
	        public byte eyeClosed;
	        public short grayDynRange;
	        public byte wearGlasses;
	        public float eyeDistance;
	        public float yawAngle;
	        public float pitchAngle;
	        public float frontality;
	        public float faceHeight;
	        public byte faceType;
	    }
	
	/**
	 * Copies the first 17 floats of qs into outQualityScore in a fixed order, so qs needs at least
	 * 17 entries. Slots 10 and 16 carry raw int bits rather than floats and are split into bytes.
	 * It always returns 0.
	 */
	private int fillQualityScore(float[] qs, FaceQualityScore outQualityScore) {
		int i = 0;

        outQualityScore.finalQualityScore = qs[i++];
        outQualityScore.symmetryScore = qs[i++];
        outQualityScore.brightMean = qs[i++];
        outQualityScore.brightStd = qs[i++];
        outQualityScore.overExposure = qs[i++];
        outQualityScore.underExposure = qs[i++];
        outQualityScore.contrast = qs[i++];
        outQualityScore.sharpness = qs[i++];
        outQualityScore.homogeneity = qs[i++];
        outQualityScore.blur = qs[i++];
        // packed bytes: face position, eye closed, gray dynamic range, glasses
        int tmpInt = Float.floatToIntBits(qs[i++]);
        outQualityScore.facePosition = (byte) (tmpInt >> 0);
        outQualityScore.eyeClosed = (byte) (tmpInt >> 8);
        outQualityScore.grayDynRange = (short) ((tmpInt >> 16) & 0xFF);
        outQualityScore.wearGlasses = (byte) (tmpInt >> 24);
        outQualityScore.eyeDistance = qs[i++];
        outQualityScore.yawAngle = qs[i++];
        outQualityScore.pitchAngle = qs[i++];
        outQualityScore.frontality = qs[i++];
        outQualityScore.height = qs[i++];
        tmpInt = Float.floatToIntBits(qs[i++]);
        outQualityScore.faceType = (byte) (tmpInt >> 0);
        // mouthClosed keeps all 24 upper bits, shifted with sign, not just one byte.
        outQualityScore.mouthClosed = tmpInt >> 8;
        
        return 0;
	}

    /**
     * outQualityScore is filled only when native code returns 0; otherwise it keeps its earlier
     * values.
     */
    public int assessFaceQuality(byte[] grayArray, 
    							int[] faceRect, 
    							FaceQualityScore outQualityScore,
    							int width,
    							int height){

		if (  null == grayArray
				|| null == outQualityScore
				|| null == faceRect) {
			return ERR_INVALID_PARAM;
		}

    	int nRet = -8;
    	if (libraryLoaded) {
    		// The 20 slots leave room for the 17 entries fillQualityScore reads.
    		float[] facequality = new float[20];
			facequality[9] = 2.0f; 
			nRet = getFaceQuality( grayArray,
								faceRect,
								facequality,
								width,
								height );
			if( 0 == nRet ){
				fillQualityScore(facequality, outQualityScore);
			}
    	}
    	return nRet;
    }

    /**
     * Works like assessFaceQuality but passes faceData and extraData through, presets no slot and
     * checks no arguments.
     */
    private int assessFaceQualityEx(byte[] grayFrame, byte[] faceData, int width, int height, int[] faceRect, FaceQualityScore outQualityScore, byte[] extraData )
    {
    	int nRet = -8;
    	if (libraryLoaded) {
    		float[] facequality = new float[20];
			nRet = jniGetFaceQuality( grayFrame,
									faceData,
									width,
									height,
									faceRect,
									facequality,
									extraData);
			if( 0 == nRet )
			{
				fillQualityScore(facequality, outQualityScore);
			}
    	}
    	return nRet;
    }
    
    public int initExpression(String modelpath) {
    	int nRet = -8;
    	if (libraryLoaded) {
        	// Returns the native result, or -8 when the library did not load.
        	nRet = jniInitFaceExpression(modelpath);
    	}
    	
    	return nRet;
    }
        
    public int getFaceExpression(byte[] grayArray,
										int[] faceRect,
										int[] ageGender,
										int width, 
										int height) {
    	int nRet = -8;
    	if (libraryLoaded) {
			// Calls the Ex native variant with its arguments reordered; the non-Ex expression call
			// is not used here.
			nRet = jniGetFaceExpressionEx(grayArray, faceRect, ageGender, width, height);
    	}

    	return nRet;
    }
    
    public int rgb565ToGray(byte[] rgbArray,
    								byte[] grayArray,
    								int width,
    								int height) {
    	int nRet = -8;
    	if (libraryLoaded) {
        	// Public for direct use; bitmapToGray calls it with pixelBuffer's backing array for
        	// RGB_565 bitmaps.
        	nRet = jniRGB565toGray(rgbArray, grayArray, width, height);
    	}

    	return nRet;
    }
    
    public int argbToGray(byte[] rgbArray,
    								byte[] grayArray,
    								int width,
    								int height) {
    	int nRet = -8;
    	if (libraryLoaded) {
        	// bitmapToGray uses this for ARGB_8888 bitmaps, passing the whole backing array.
        	nRet = jniARGBtoGray(rgbArray, grayArray, width, height);
    	}

    	return nRet;
    }

    //! for compare two feature
    public synchronized int compareSingleFeature(byte[] feature0, 
                               byte[] feature1, 
                               int flen0, 
                               int flen1, 
                               int[] randomCode, 
                               float[] score) 
	{
		// Synchronized on this instance rather than on verifyLock, so it can overlap with
		// compareFeaturesLocked or extractFeatureFromRect. feature1 goes in as a one-element array
		// together with the lengths and randomCode.
		int nRet = -8;
		byte[][] feature1s = new byte[1][];
		feature1s[0] = feature1;
		if (libraryLoaded) {
			nRet = jniFaceVerifyFeat(feature0,
			                               feature1s,
			                               flen0,
			                               flen1,
			                               randomCode,
			                               score);
		}
	
		return nRet;
	}

    
    /**
     * Static lock shared by compareFeaturesLocked, compareFeatureToManyLocked and
     * extractFeatureFromRect, so none of these run concurrently across instances.
     */
    private static Object verifyLock = new Object();
    
    public int compareFeaturesLocked(byte[] feature0, byte[] feature1, float[] score)	{
    	int nRet = -8;
    	synchronized(verifyLock) {
	    	if (libraryLoaded) {
	        	nRet = compareFeatureWrapped(feature0, feature1, score);
	    	}
    	}
    	
    	return nRet;
    }
    
    private int compareFeatureWrapped(byte[] feature0, byte[] feature1, float[] score) {
		// Wrapping feature1 as a one-element array lets the one-to-many native call serve a single
		// comparison.
		byte[][] feature1s = new byte[1][];
		feature1s[0] = feature1;
		return jniOneFeatVerifyToNFeat( feature0, feature1s, score);
    }
    

    public int compareFeatureToManyLocked(byte[] feature0, byte[][] feature1s, float[] scores)	{
    	int nRet = -8;
    	synchronized(verifyLock) {
	    	if (libraryLoaded) {
	        	nRet = jniOneFeatVerifyToNFeat(	 feature0,
						                         feature1s,
						                         scores);
	    	}
    	}

    	return nRet;
    }

    /**
     * Takes facesRect exactly as given, with no widening or clamping, and locks only this
     * instance.
     */
    public synchronized int extractFeatureRaw(byte[] grayFrame,
															int  width,
															int  height,
															int[] facesRect,
															byte[] feature) 
	{
		int nRet = -8;
		if (libraryLoaded) {
			UtilsLog.e(TAG, " befor jniFaceFeatureExtrat "+width+" "+height);
			nRet = jniFaceFeatureExtrat(grayFrame, width, height, facesRect, feature);
			UtilsLog.e(TAG, " after jniFaceFeatureExtrat" +width+" "+height);
		}
		return nRet;
	}

    public int extractFeatureFromRect(byte[] grayFrame, 
			int width, 
			int height,
			THIDFaceRect faceRect,
			byte[] feature)
	{
    	int nRet = -8;
    	// The widened rectangle is built inside verifyLock, so feature extraction waits on the
    	// same lock as the compare calls.
    	synchronized(verifyLock) {
			if (libraryLoaded) {
				UtilsLog.e(TAG, " befor jniFaceFeatureExtrat "+width+" "+height);
				nRet = jniFaceFeatureExtrat(grayFrame, width, height, 
						toFaceRegion(faceRect, width, height), feature);
				UtilsLog.e(TAG, " after jniFaceFeatureExtrat" +width+" "+height);
			}
    	}
		
		return nRet;
	}
    
    // widens the face rectangle by 10% of its width and clamps it to the image
    private int[] toFaceRegion(THIDFaceRect faceRect, int width, int height)
    {
        // For example, left 100, top 50, right 200 and bottom 150 in a 200x200 image give deltW
        // 10, so the rectangle becomes 90, 40, 210, 160, and the clamp turns 210 into 199. The
        // margin comes from the width only and is applied to all four sides. Slot 4 carries the
        // confidence truncated to int, and slots 5 to 7 stay 0.
        float alpha =  0.1f;
		final int chunkSize = 8;
		int[] facesRect = new int[chunkSize];
		int deltW = (int)(alpha * (faceRect.right - faceRect.left));
		facesRect[0] = faceRect.left - deltW;
		facesRect[1] = faceRect.top - deltW;
		facesRect[2] = faceRect.right + deltW;
		facesRect[3] = faceRect.bottom + deltW;
		facesRect[4] = (int)(faceRect.confidence); 
    	
		// Left and top are clamped to at least 1, and right and bottom to at most the size minus
		// 1.
		if(facesRect[0] < 1){
			facesRect[0] = 1;
		}
		if(facesRect[1] < 1){
			facesRect[1] = 1;
		}
		if(facesRect[2] >= width){
			facesRect[2] = width - 1;
		}
		if(facesRect[3] >= height){
			facesRect[3] = height - 1;
		}
        
    	return facesRect;
    }

    //Compare Features
    public int compareFaceFeatures(byte[] farray0,
    								byte[][] farray1,
                					int flen1,
                					int flen2,
                					int[] randCode, 
                					float[] scoredis) {
    	// Makes the same native call as compareSingleFeature, but with an array the caller builds
    	// and with no lock.
    	int nRet = -8;
    	if (libraryLoaded) {
        	nRet = jniFaceVerifyFeat(farray0, farray1, flen1, flen2, randCode, scoredis);
    	}
    	return nRet;
    }

    //! for gender, glasses, age, expressions
    public int getFaceAttributes(byte[] grayImg, 
    		int width, 
    		int height,
    		THIDFaceRect faceRect, 
    		FaceAttribute faceAttribute )
	{
    	// Arguments are checked only after the library is known to be loaded, so a missing library
    	// returns -8 even for bad input. faceRect must be non-null because toFaceRegion reads it.
    	int nRet = -8;
    	if (libraryLoaded) {
    		if (null == grayImg
    			|| width < 1
    			|| height < 1
    			) {
    			return ERR_INVALID_PARAM;
    		}
    		
    		// A null faceAttribute is replaced by a new object local to this call.
    		if( faceAttribute == null )
    			faceAttribute = new FaceAttribute();

    		float[] data = new float[11];
    		nRet = jniGetFaceAttr(grayImg, width, height, toFaceRegion(
    										faceRect, width, height), data);

    		// The object is filled only on 0. Slot 0 maps to male, 1 to glasses, 2 to age, 3 to 9
    		// to the seven expression fields, and 10 to uigur.
    		if( 0 == nRet )
    		{    			
    			faceAttribute.male = data[0];
    			faceAttribute.glasses = data[1];
    			
    			faceAttribute.age = data[2];
    			faceAttribute.anger = data[3];
    			faceAttribute.disgust = data[4];
    			faceAttribute.fear = data[5];    			
    			faceAttribute.happy = data[6];
    			faceAttribute.neutral = data[7];
    			faceAttribute.sadness = data[8];
    			faceAttribute.surprise = data[9];
    		
    			faceAttribute.uigur = data[10];
    		}
    	}
    	return nRet;
	}
        
    // loads the native libraries for the selected model type
    private void loadNativeLibrary() {
    	// The V811 model type loads six libraries in a fixed order, and any other type loads only
    	// FaceMatchV72. Both branches catch Throwable, so an UnsatisfiedLinkError leaves the
    	// constructor completing normally with the flag false.
    	if (modelType == FaceSDKVersion.V811.ordinal()) {
	        try {
	        	// A library that fails to load throws, so libraryLoaded is set only when all load.
	        	System.loadLibrary("THIDWrapper");
	        	System.loadLibrary("EightBitGemm");
	        	System.loadLibrary("DeepV817");
	        	System.loadLibrary("THIDDeepFeatExtract_int8");
	        	System.loadLibrary("DNN_Engine");
	            System.loadLibrary("FaceMatchV811");
	            libraryLoaded = true;
	            Log.d(TAG, "load FaceMatchV8 library ok");
	        }
	        catch (Throwable e) {
	        	libraryLoaded = false;
	        	e.printStackTrace();
	        }
    	} else {
    		try {
        		System.loadLibrary("FaceMatchV72");
        		libraryLoaded = true;
        		UtilsLog.e(TAG, "load FaceMatchV72 library ok");
        	}
        	catch (Throwable e) {
    			libraryLoaded = false;
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Loads one named library and reports whether it loaded. It does not change libraryLoaded, so
     * the wrappers still follow the constructor's load result.
     */
    public static boolean loadNativeLib(String libName) {
        try {
            System.loadLibrary(libName);
            return true;
        } catch (Throwable e) {
           e.printStackTrace();
           return false;
        }
    }
}
