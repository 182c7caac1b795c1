/*
 * Debug logging gated by two static switches: isTest enables every method, and writeLog also needs
 * isLog before it appends a timestamped line to a per-day text file in external storage.
 */
package com.GALDETOR.FaceSDK;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UtilsLog {
	public static boolean isTest = false;
	public static boolean isLog = false;
	
	public static void d(String tag, String msg) {
		if(!isTest){
			return;
		}
		Log.d(tag, msg);
	}
	
	public static void i(String tag, String msg) {
		if(!isTest){
			return;
		}
		Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg) {
		if(!isTest){
			return;
		}
		Log.e(tag, msg);
	}
	
	public static void w(String tag, String msg) {
		if(!isTest){
			return;
		}
		Log.w(tag, msg);
	}
	
	public static void w(String tag, Throwable tr) {
		if(!isTest){
			return;
		}
		Log.w(tag, tr);
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		if(!isTest){
			return;
		}
		Log.w(tag, msg, tr);
	}

	public static void log(String tag, String message) {
		// Index 1 of a fresh stack trace is the caller of log, so the class, line and method
		// reported belong to the caller.
		final StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
		if(!isTest){
			return;
		}
		// message为你要打印的内容，[]里面依次是类名，代码行数，方法名
		Log.e(tag, String.format("======[%s][%s][%s]=====%s",
				stackTraceElement.getClassName(), stackTraceElement.getLineNumber(),
				stackTraceElement.getMethodName(), message));
	}
	
	/***
	 * 写txt文件
	 */
	public static void writeLog(String log) {
		if(!isTest || !isLog) {
			return;
		}
        Date date = new Date(System.currentTimeMillis());  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());  
		String time = sdf.format(date); 
		// Each entry is the message followed by its timestamp between ==== markers.
		String newlog = log + "====" + time + "====";
				
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH 从0开始
		int mon = calendar.get(Calendar.MONTH) + 1;
        // Calendar.MONTH is zero-based, hence the +1. The file name is the month, 月, the day, 日
        // and .txt, so one file collects a day's entries.
        File file = new File(getTxtFile(), mon + "月" + day + "日" + ".txt");
        // true opens the file in append mode, so earlier entries are kept; both writers are closed
        // on every path.
        try (FileWriter fw = new FileWriter(file, true);
    		BufferedWriter bufw = new BufferedWriter(fw)) {
    		bufw.write(newlog);
    		bufw.newLine();
    		bufw.flush();
    		bufw.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public static File getTxtFile() {
		// The directory is created on first use with mkdirs, so writeLog can open its file without
		// checking the directory itself.
		File direcFile = new File(Environment.getExternalStorageDirectory().toString() + "/ExampleVendor/Log/");
		if (!direcFile.exists()) {
			direcFile.mkdirs();
		}
		return direcFile;
	}
}
