/*
 * Measures free bytes on the data partition and external storage, and compares them with fixed
 * thresholds. These are 104857600 bytes for MMS, 1048576 bytes for saving to the database, 10
 * percent of total data capacity for device storage, and 1E06 bytes for the SD card. The
 * low-memory checks are the negations of the availability checks.
 */
package com.almero.app.mms.util;

import android.os.Environment;
import android.os.StatFs;

import com.almero.app.mms.ui.TestMenuActivity;

import java.io.File;

public class MemoryUtil {

    private static String TAG = "MemoryUtil";
	private static final int LOWMEMTHRESHOLD = 104857600;	
    public static final int DB_SAVE_ERROR_LOWMEMORY = 1048576;    
	private static final int STORAGELOWMEMTHRESHOLD = 10;
	
	public static long getMemoryAvailable() {		
		File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    
	    // When the test menu flag is set, it reports 0 bytes, so every isAvailable call with a
	    // non-negative size returns false.
	    if(true == TestMenuActivity.getTestMemFull())
	    	return 0;
	    else
	    	return availableBlocks * blockSize;	
	}
	
	/**
	 * Uses strict less-than, so a size equal to the free space counts as not available.
	 */
	public static boolean isAvailable(long size) {
		return size < getMemoryAvailable();
	}
	
	public static boolean isMmsAvailable() {
		return isAvailable(LOWMEMTHRESHOLD);
	}

	public static boolean isLowMemory() {
		return !isMmsAvailable();
	}

	public static boolean isInvalidMemory() {
		return !isAvailable(DB_SAVE_ERROR_LOWMEMORY);		
	}
		
	
	public static boolean isDeviceStorageMemAvailable() {		
	
		File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    
	    // Divides before multiplying. Example: 1000 blocks of 4096 bytes give 40960, and times 10
	    // gives 409600, which is 10 percent of the total.
	    long TotalMemory = (long)stat.getBlockCount() * (long)stat.getBlockSize()/100;
	    long AvalilableMemory = STORAGELOWMEMTHRESHOLD * TotalMemory;

		return isAvailable(AvalilableMemory);
	}
	
	public static boolean isDeviceStorageLowMemory() {
		return !isDeviceStorageMemAvailable();
	}
	
	public static long getSdCardMemoryAvailable() {		
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return  blockSize * availableBlocks;	
	}
	
	public static boolean CheckSdCardMemorySize() {
		long availableMemorySize = getSdCardMemoryAvailable();
		double MaxPercentRecord =  1E06;
		boolean returnval = false;
		
		// Needs strictly more than 1000000 free bytes.
		if (availableMemorySize > MaxPercentRecord)
			returnval = true;
		else
			returnval = false;
		
		return returnval;
	}
	
}
