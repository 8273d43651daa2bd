/*
 * Keeps a fixed table of named video resolutions. When the class loads, it builds the supported
 * list from a semicolon-separated list of those names that MmsConfig supplies.
 * checkSupportVideoResolution tests a width and height against that list in either orientation,
 * and getSupportResolutionType hands out a copy of the list.
 */
package com.almero.app.mms.pdu;

import android.text.TextUtils;

import com.almero.app.mms.config.MmsConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class ResolutionType {

	public static final Resolution RESOLUTION_QQVGA 	= 	new Resolution(160, 120);
	public static final Resolution RESOLUTION_QCIF 		= 	new Resolution(176, 144);
	public static final Resolution RESOLUTION_QCIF_PLUS =	new Resolution(176, 200);
	public static final Resolution RESOLUTION_VGA 		= 	new Resolution(640, 480);
	public static final Resolution RESOLUTION_CIF 		= 	new Resolution(352, 288);
	public static final Resolution RESOLUTION_QVGA 		= 	new Resolution(320, 240);
	public static final Resolution RESOLUTION_SXGA 		= 	new Resolution(1280, 1024);
	public static final Resolution RESOLUTION_SXGA_PLUS	=	new Resolution(1400, 1050);
	public static final Resolution RESOLUTION_UXGA 		=	new Resolution(1600, 1200);
	public static final Resolution RESOLUTION_UWXGA 	=	new Resolution(1920, 1200);
	
	private static final ArrayList<Resolution> mSupportVideoResolution 	= 	new ArrayList<Resolution>();
	/**
	 * The keys are the exact, case-sensitive tokens that the configuration string may use; "qvga"
	 * would not match "QVGA".
	 */
	private static final HashMap<String, Resolution> mVideoResolutionMap = 	new HashMap<String, Resolution>();
	
	static {
		// configure resolution map. 
		mVideoResolutionMap.put("QQVGA", 	RESOLUTION_QQVGA);
		mVideoResolutionMap.put("QCIF", 	RESOLUTION_QCIF);
		mVideoResolutionMap.put("QCIF+", 	RESOLUTION_QCIF_PLUS);
		mVideoResolutionMap.put("VGA", 		RESOLUTION_VGA);
		mVideoResolutionMap.put("CIF", 		RESOLUTION_CIF);
		mVideoResolutionMap.put("QVGA", 	RESOLUTION_QVGA);
		mVideoResolutionMap.put("SXGA", 	RESOLUTION_SXGA);
		mVideoResolutionMap.put("SXGA+", 	RESOLUTION_SXGA_PLUS);
		mVideoResolutionMap.put("UXGA", 	RESOLUTION_UXGA);
		mVideoResolutionMap.put("UWXGA", 	RESOLUTION_UWXGA);
		
		// get static resolution data from configure.
		String data = MmsConfig.getSupportVideoResolution();
		
		// A null or empty configuration leaves the supported list empty, so every resolution check
		// returns false.
		if (!TextUtils.isEmpty(data)) {
			// Tokens are not trimmed and unknown ones are skipped, e.g. "QVGA;CIF;XYZ" gives
			// [320x240, 352x288] and "QVGA; CIF" gives only [320x240]. Repeated tokens are added
			// repeatedly.
			for (String type : data.split(";")) {
				if(mVideoResolutionMap.containsKey(type)) {
				    
					mSupportVideoResolution.add(mVideoResolutionMap.get(type));
				}
			}
		}
	}
	
	public static ArrayList<Resolution> getSupportResolutionType() {
		// The clone is shallow: the list is new, but the Resolution objects are the shared
		// constants, whose setters would change them for every caller.
		return (ArrayList<Resolution>)mSupportVideoResolution.clone();
	}

	/**
	 * Scans linearly and stops at the first match; the swapped comparison lets a portrait size
	 * such as (240, 320) match QVGA.
	 */
	public static boolean checkSupportVideoResolution(int w, int h) {
		boolean result = false;
		
		for (Resolution type : mSupportVideoResolution) {

			//Check and compare the width or height with stored video resolution. 
			if (h == type.getHeigt() && w == type.getWidth()
					|| (w == type.getHeigt() && h == type.getWidth())) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * A mutable width/height pair; the public constants above are instances of it.
	 */
	public static class Resolution {
		private int mWidth;
		private int mHeigt;
		
		public Resolution (int w, int h) {
			mWidth = w;
			mHeigt = h;
		}

		public int getWidth() {
			return mWidth;
		}

		public void setWidth(int width) {
			mWidth = width;
		}

		public int getHeigt() {
			return mHeigt;
		}

		public void setHeigt(int heigt) {
			mHeigt = heigt;
		}
	}
}
