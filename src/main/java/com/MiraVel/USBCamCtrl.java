/*
 * Drives a USB camera through native JNI calls, keeping its state in static fields. The static
 * block loads the native library and sets loaded. startCamera builds a command string, runs native
 * init and run, then clears stopped so that getFrame and the frame thread can pull frames.
 * stopCamera, pauseCamera and resumeCamera all pass that same stored command string to native
 * calls. Most of the other natives convert, flip, rotate or correct image buffers.
 */
package com.MiraVel;

import android.content.Context;
import android.util.Log;

public class USBCamCtrl {
    private static final String TAG = "USBCamCtrl";
    public static boolean loaded = false;
    /**
     * Volatile because FrameThread reads it from another thread. It starts as true, so getFrame
     * returns null until startCamera succeeds.
     */
    private static volatile boolean stopped = true;
    private static String devName;
    private static String cameraCmd;
    public static FrameCallback frameCallback;

    static {
        frameCallback = null;
        cameraCmd = null;
        devName = null;
        try {//load so lib module
            System.loadLibrary("inputuvc_jni");
            loaded = true;
            System.out.println("isSoLoaded = " + loaded);
        } catch (Throwable err) {
            loaded = false;
            err.printStackTrace();
        }
    }

    // 启动摄像头
    public static boolean startCamera(Context context, String devicename, int width, int height) {
        // Stored even when the library failed to load.
        devName = devicename;
        if (!loaded) {
            Log.e(TAG, "摄像头SDK加载失败！");
            return false;
        }
        // Example: device "video0" at 640x480 gives "-d /dev/video0 -r 640x480 -f 25 -n".
        cameraCmd = "-d /dev/" + devName + " -r " + width + "x" + height + " -f 25 -n";
        Log.e(TAG, "startCameraCMD " + cameraCmd + context);
        int initResult = UVCInit(context, cameraCmd);
        if (0 != initResult) {
            Log.e(TAG, "摄像头初始化失败");
            return false;
        }
        // stopped is cleared after UVCRun whatever that call returns.
        UVCRun(devName);
        stopped = false;
        return true;
    }

    // 启动帧线程
    @Deprecated
    public static void startFrameThread() {
        // Each call starts a new thread that keeps looping until stopped is set.
        new FrameThread().start();
    }

    @Deprecated
    public interface FrameCallback {
        void onFrame(byte[] data);
    }

    private static class FrameThread extends Thread {
        @Override
        public void run() {
            while (!USBCamCtrl.stopped) {
                // A fresh buffer is made on each pass, so a callback may keep the array it
                // receives.
                byte[] frame = new byte[500000];
                UVCGetFrame(frame, USBCamCtrl.devName);
                if (USBCamCtrl.frameCallback != null) {
                    USBCamCtrl.frameCallback.onFrame(frame);
                }
            }
        }
    }
    
    /**
     * Returns the whole 500000-byte buffer, not just the frame; bytes past the frame's length are
     * whatever the native call left there. The frame must start with the JPEG start marker FF D8
     * and end with FF D9. Example: length 20000 means checking bytes 0 and 1, then bytes 19998 and
     * 19999.
     */
    public static byte[] getFrame() {
        if (stopped) {
            return null;
        }
        byte[] frame = new byte[500000];
        int length = UVCGetFrame(frame, devName);

        // Lengths under 18, including negative native returns, yield null.
        if (length >= 18) {
            int head1 = frame[0] & 255;
            int head2 = frame[1] & 255;
            int tail1 = frame[length - 2] & 255;
            int tail2 = frame[length - 1] & 255;
            if (head1 == 255 && head2 == 216 && tail1 == 255 && tail2 == 217) {
                return frame;

            } else {
                Log.i(TAG, "camera get frame error");
                return null;
            }
        }
        return null;
    }

    /**
     * Reads four bytes, most significant first, masking each with 255 so negative bytes do not
     * sign-extend. Example: 00 00 01 02 gives 258, and a first byte of 0x80 or above gives a
     * negative int. Bytes startByteIndex through startByteIndex+3 must exist.
     */
    public static int readBigEndianInt(byte[] buffer, int startByteIndex) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            int shift = (3 - i) * 8;
            value += (buffer[i + startByteIndex] & 255) << shift;
        }
        return value;
    }

    public static void stopCamera() {
        // Set before the native stop, so the frame thread's loop exits and getFrame returns null
        // from this point on.
        stopped = true;
        UVCStop(cameraCmd);
    }

    /**
     * 挂起摄像头线程
     */
    public static void pauseCamera() {
        // Passes the stored command string, even though the native parameter is named devName.
        UVCPthreadSleep(cameraCmd);
    }

    /**
     * 恢复摄像头线程
     */
    public static void resumeCamera() {
        UVCPthreadContinue(cameraCmd);
    }
    
    public static void flipBmp(byte[] bytes, int width, int height){
        // The native return value is discarded.
        bmpFlip(bytes, width, height);
    }

    // JNI方法

    //初始化Camera
    public static synchronized native int UVCInit(Context context, String cmd);

    //结束
    public static synchronized native int UVCStop(String cmd);

    //启动摄像头
    public static synchronized native int UVCRun(String cmd);

    //摄像头命令
    public static synchronized native int UVCCmd(String cmd);

    //获取一帧数据
    public static native int UVCGetFrame(byte[] data, String devName);

    /**
     * The output buffer comes first and the input second.
     */
    public static synchronized native int RGB565toGray(byte[] out, byte[] in, int w, int h);

    /**
     * Width and height come first here, and the output buffer last.
     */
    public static synchronized native int UVCYuvtoRgb(int w, int h, byte[] yuv, byte[] out);

    public static synchronized native int UVCYuvFlip(int w, int h, byte[] out);

    public static synchronized native int UVCYuvSPMirror(int w,int h,  byte[] in_out, int widthStr, int bgrlen);

    public static synchronized native int UVCPthreadSleep(String devName);

    public static synchronized native int UVCPthreadContinue(String devName);

    /**
     * Unlike the camera control natives, this and the remaining image natives are not
     * synchronized, so calls from different threads are not serialized.
     */
    public static native int Rotation90(byte[] in, int w, int h);

    public static native int Rotation(byte[] in, int w, int h, int degree, int gray);

    public static native int bmpFlip(byte[] bgrbuf, int w, int h);

    public static native int ImageDistortionCorrection(String inFile, String outFile);

    public static native int ImageDistortionInit(int w, int h);

    public static native int ImageDistortionDeInit();


}
