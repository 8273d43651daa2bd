/*
 * Defines the MIME type string for BMP images as a shared constant.
 */
package com.almero.app.mms.pdu;

public class ExtendContentType {
	 /**
     * bmp
     */
	public static final String IMAGE_BMP = "image/bmp";
}
