/*
 * Wraps android.util.Log. Tags get the prefix "mmsT/", and each message gets the calling file,
 * method and line. The v, d, i and w methods log only while LogOutputable is true; e and println
 * always log. When init finds the tag "Mms:sd" loggable at VERBOSE, every message that passes
 * through addCodeLine is also appended to a file on external storage. init must run before logging
 * for the package-specific path and file output to apply.
 */
package com.almero.app.mms.util;

import android.content.Context;

import com.almero.app.mms.config.FeatureConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	
	
	 private static final String MSG_FORMAT = "[C(%s).M(%s).L(%d)] %s";
	
	 public static final int VERBOSE = 2;

     public static final int DEBUG = 3;

     public static final int INFO = 4;

     public static final int WARN = 5;

     public static final int ERROR = 6;

     public static final int ASSERT = 7;
     
     /**
      * Starts true only in non-release builds. init can switch it on when FeatureConfig.LOGGABLE
      * is set, but nothing here switches it off.
      */
     public static boolean LogOutputable  = !FeatureConfig.RELEASE_VERSION;
     
     public static String mPackageName = "com.almero.app.mms";
     
     public static String mPathExternalMemory = String.format("/sdcard/%s", mPackageName);


    private static final String mLogfilenameExternalMemory = "log.txt";
    private static String mLogfullfilenameExternalMemory = String.format("%s/%s", mPathExternalMemory, mLogfilenameExternalMemory);
    private static boolean enableExternalMemory = false;

    
    /**
     * The path is rebuilt from the real package name before the full file name is rebuilt from it.
     * A missing directory and an empty file are created; an IOException is only printed. File
     * output, once enabled, is never disabled here.
     */
    public static void init(Context context){
		
		mPackageName = context.getPackageName();
		
		mPathExternalMemory = String.format("/sdcard/%s", mPackageName);
		
		if(LogOutputable == false){
        	
        	if(FeatureConfig.LOGGABLE)
        		LogOutputable = true;
        }
		
		if(isLoggable("Mms"+":sd",VERBOSE )){
			enableExternalMemory = true;
		}
		
		
		if(enableExternalMemory){
			mLogfullfilenameExternalMemory = String.format("%s/%s", mPathExternalMemory, mLogfilenameExternalMemory);
			File resultFile = new File(mLogfullfilenameExternalMemory);
			if(!resultFile.exists()){
				try {
					File dir = new File(mPathExternalMemory);
					dir.mkdirs();
					resultFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	
	private static String addCodeLine(String message){
		
		// Frame 0 is this method, frame 1 is the public wrapper (v, d, e and so on) and frame 2 is
		// its caller. This works only when addCodeLine is called directly from a wrapper.
		StackTraceElement [] temp = new Throwable().getStackTrace();
		
		int index = 2;
		
		int mLine = temp[index].getLineNumber();
		String mName = temp[index].getMethodName();
		String mPkg = temp[index].getFileName();
		
		String reVal = String.format(MSG_FORMAT, mPkg, mName, mLine, message);
		
		// The line is written to the file with its caller prefix, whether or not android.util.Log
		// accepts it.
		if(enableExternalMemory)
			printExternalMemory(reVal);
		
		return reVal;
		
	}
	
	/**
	 * Example: "Mms" becomes "mmsT/Mms".
	 */
	private static String addTag(String tag) {

		String reVal;
		
			reVal = String.format("mmsT/%s", tag);
		
		return reVal;
	}
	
	
    
    public static int v(String tag, String msg) {
    	if(LogOutputable){
    		return android.util.Log.v(addTag(tag), addCodeLine(msg));
    	}
    	return 0;
    }

  
    public static int v(String tag, String msg, Throwable tr) {
    	if(LogOutputable){
    		return android.util.Log.v(addTag(tag), addCodeLine(msg), tr);
    	}
    	return 0;
    }
    
 
    public static int d(String tag, String msg) {
    	if(LogOutputable){
    		return android.util.Log.d(addTag(tag), addCodeLine(msg));
    	}
    	return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
    	if(LogOutputable){
    		return android.util.Log.d(addTag(tag), addCodeLine(msg), tr);
    	}
    	return 0;
    }


    public static int i(String tag, String msg) {
    	if(LogOutputable){
    		return android.util.Log.i(addTag(tag), addCodeLine(msg));
    	}
    	return 0;
    }


    public static int i(String tag, String msg, Throwable tr) {
    	if(LogOutputable){
    		return android.util.Log.i(addTag(tag), addCodeLine(msg), tr);
    	}
    	return 0;
    }

   
    public static int w(String tag, String msg) {
    	if(LogOutputable){
    		return android.util.Log.w(addTag(tag), addCodeLine(msg));
    	}
    	return 0;
    }

    
    public static int w(String tag, String msg, Throwable tr) {
    	if(LogOutputable){
    		return android.util.Log.w(addTag(tag), addCodeLine(msg), tr);
    	}
    	return 0;
    }

 
    public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}


 
    /**
     * Has no message, so it skips addCodeLine, and nothing reaches the log file.
     */
    public static int w(String tag, Throwable tr) {
    	if(LogOutputable){
    		return android.util.Log.w(addTag(tag), tr);
    	}
    	return 0;
    }

   
    /**
     * Not gated by LogOutputable, so errors are logged in every build.
     */
    public static int e(String tag, String msg) {
		return android.util.Log.e(addTag(tag), addCodeLine(msg));
    }


   
    public static int e(String tag, String msg, Throwable tr) {
    	return android.util.Log.e(addTag(tag), addCodeLine(msg), tr);
    }

  
    /**
     * Goes to android.util.Log.w, not wtf. The message skips addCodeLine, so it has no caller
     * prefix and no file line.
     */
    public static int wtf(String tag, Throwable tr) {
    	return android.util.Log.w(addTag(tag), tr);
    }


    public static int wtf(String tag, String msg, Throwable tr) {
    	return android.util.Log.w(addTag(tag) , msg, tr);
    }


	public static String getStackTraceString(Throwable tr) {
    	return android.util.Log.getStackTraceString(tr);
    }


    
    public static int println(int priority, String tag, String msg) {
    	return android.util.Log.println(priority, addTag(tag), addCodeLine(msg));
    }
    
    // s already carries the code line prefix from addCodeLine
    private static synchronized void printExternalMemory(String s) {

		try {
			// Each file line is "yyyy.MM.dd-HH:mm:ss", a tab, the prefixed message and a newline.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss"); 
		   long currentTime = System.currentTimeMillis();
		   Date currentDate = new Date(currentTime);
		   // The file is opened in append mode for each line and closed in the finally block. The
		   // method is synchronized, so lines from different threads don't interleave.
		   FileOutputStream fos = new FileOutputStream(mLogfullfilenameExternalMemory, true);
		   try {
		   String outputString = String.format("%s\t%s\n", formatter.format(currentDate), s);

		   fos.write(outputString.getBytes());
		   } finally {
		   fos.close();
		   }

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
