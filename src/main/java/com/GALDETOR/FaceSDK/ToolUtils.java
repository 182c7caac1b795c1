package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and bitmap helpers shared by FaceDetect, FaceEngine, FaceMatchWrapper and HSFaceEngine.
 */
public class ToolUtils {
	private final static String TAG = "ToolUtils";
	/**
	 * Bitmaps narrower than this are scaled up to it before detection.
	 */
	private final static int MIN_BITMAP_WIDTH = 100;

    /**
     * Returns true only if the path is an existing directory or mkdirs creates it. An existing
     * plain file, or any exception, returns false.
     */
    public static boolean dirIsExists(String filePath, boolean isDir) {
        File f;  
        try {  
            f = new File(filePath); 
            if (!f.exists()) {  
                if (isDir) {  
                	return f.mkdirs();  
                } else {  
                	return false;  
                }  
            } else {  
                if( f.isDirectory() ) {
                	return true;
                } else {
                	return false;
                }
            }  
        } catch (Exception e) {  
            return false;
        }  
    }    
    
    public static Boolean CopyFiles(Context context, String desFile, String assetFile) {
    	Boolean blRet = false;
        try {
        	InputStream is = context.getAssets().open(assetFile);
        	
    		blRet = writeStream(is, desFile);
            UtilsLog.e(TAG, "CopyAssetsFiles \uff1a" + desFile + " ret=" + blRet);
            is.close();
        } catch (IOException e) {  
        	UtilsLog.e(TAG, "CopyAssetsFiles \uff1a" + desFile + " IOException!");
        	blRet = false;
        }  
    	return blRet;
    }
    
    /**
     * Returns true when the existing destination holds at least as many bytes as the asset reports
     * as available. A missing destination has length 0. An IOException returns false.
     */
    public static Boolean isSameFile(Context context, String desFile, String assetFile) {
        try {
        	InputStream is = context.getAssets().open(assetFile);
        	
        	File dstFile = new File(desFile);
        	if (is != null && dstFile != null) {
                UtilsLog.e(TAG, "assetsLen: "+is.available()+" file Size: "+dstFile.length());
            	if (is.available() <= dstFile.length()) {
            		return true;
            	}
        	}
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    	return false;
    }
    
    /**
     * Copies in 4096-byte chunks until read returns 0 or -1. It closes the input stream itself.
     * Any exception returns false.
     */
    private static boolean writeStream(InputStream is, String desPath) {
        FileOutputStream fos = null;
        try {
        	if (null == is || null == desPath) {
        		return false;
        	}
        	fos=new FileOutputStream(desPath);   	
        	byte[] buffer=new byte[4096];
        	int count =0;  
        	while((count=is.read(buffer))>0){  
        		fos.write(buffer, 0, count);  
        	}  
        	is.close();
            fos.flush();
            fos.close();
            fos = null;
            buffer = null;
            return true;
        } catch (Exception e) {  
            return false;
        } finally {
            // Set to null once closed, so only a copy that failed is closed here.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Writes info into dir/fileName, replacing what was there. The directory is created when
     * missing. Returns false on any failure.
     */
    public static boolean writeInfo(String info, String dir, String fileName) {
    	if (null == info || !dirIsExists(dir, true)) {
    		return false;
    	}
        try {
        	FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
        	fos.write(info.getBytes("UTF-8"));
        	fos.close();
        	return true;
        } catch (IOException e) {
        	UtilsLog.e(TAG, "writeInfo " + fileName + " IOException!");
        	return false;
        }
    }

    /**
     * A bitmap narrower than 100 px comes back scaled up to 100 px wide, aspect kept; any other
     * bitmap, and null, comes back as it was.
     */
    public static Bitmap resizeImage(Bitmap bitmap) {
    	if (null == bitmap || bitmap.getWidth() >= MIN_BITMAP_WIDTH) {
    		return bitmap;
    	}
    	int height = Math.round((float) bitmap.getHeight() * MIN_BITMAP_WIDTH / bitmap.getWidth());
    	return Bitmap.createScaledBitmap(bitmap, MIN_BITMAP_WIDTH, Math.max(1, height), true);
    }
}
