/*
 * Debug helpers for the MMS transaction code: they dump HTTP headers and PDU bytes to timestamped
 * text files under a "transaction" folder, time named steps, and turn MMS retrieve and HTTP status
 * codes into transaction result text and status values. A context must be passed to init first,
 * since the dump path and the shared context used by retrieveRequest and deletePendingMessages
 * come from it. Raw dumps not named as header dumps are parsed again into a companion
 * "_AfterParsing" file. File output only happens while Log.LogOutputable is set; the status
 * mappers log their inputs every time.
 */
package com.almero.app.mms.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.TelephonyExtend;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.PduPersisterEx;
import com.google.android.mms.util.SqliteWrapper;
import com.almero.app.mms.R;
import com.almero.app.mms.transaction.analysis.AnalyPduParser;
import com.almero.app.mms.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.CharArrayBuffer;

public class transConfig {

	private static final String TAG = "transConfig";
	private static final boolean LOCAL_LOGV = true;
	private static final boolean DEBUG = false;

	public static final boolean LOCAL_LOGV_UTIL = LOCAL_LOGV;
	public static final boolean LOCAL_LOGV_OBSERVER = LOCAL_LOGV;
	public static final boolean LOCAL_LOGV_OBSERVABLE = LOCAL_LOGV;

	/**
	 * Static state set by init and read by the dump, retrieve and delete helpers; it stays null
	 * until init runs.
	 */
	private static Context mContext = null;
	private static String mPackageName= null;
	private static String mPath = null;	// ex) /mnt/sdcard/transaction
	private final static String mTranAnalyfilename = "tranTimeResult.txt";
	private static int mCount = 0;
	
	static private final String transAndroidVersion = "4.0.4";
															 		
	public static void init(Context context) {
		Log.v(TAG, context.toString());
		mPackageName = context.getPackageName();
		mContext = context;
		// The elaspedtime class builds this same path itself, so timing logs do not depend on init
		// having run.
		mPath = Log.mPathExternalMemory + "/transaction";
	}

	/**
	 * Adds Host, Connection and User-Agent only when they are absent so the dump shows the headers
	 * as sent, then removes just those keys, leaving the caller's message as it was.
	 */
	static public synchronized void write2InterMemory(String filename, HttpMessage message, HttpHost targethost) {		
		if (Log.LogOutputable && message != null) {
			ArrayList<String> addHeaderkeys = new ArrayList<String>();
			if (targethost != null && !message.containsHeader("Host")) {
				message.addHeader("Host", targethost.toHostString());
				addHeaderkeys.add("Host");
			}
			
			if (!message.containsHeader("Connection")) {
				message.addHeader("Connection", "Keep-Alive");
				addHeaderkeys.add("Connection");
			}
			
			if (!message.containsHeader("User-Agent")) {
				// The agent comes from the message's HTTP params; if none is set, no User-Agent
				// line is dumped.
				String useragent = HttpProtocolParams.getUserAgent(message.getParams());
				if (useragent != null) {
					message.addHeader("User-Agent", useragent);
					addHeaderkeys.add("User-Agent");
				}
			}
			
			write2InterMemory(filename, getHttpHeader(message));
			
			// drop the headers that were only added for logging
			for (String removeHeader : addHeaderkeys) {
				message.removeHeaders(removeHeader);
			}
		}
	}
	
	/**
	 * Writes content to a new file named with a yyyyMMddHHmmss prefix, e.g. filename "send"
	 * becomes "<timestamp>-send.txt", so calls in different seconds never share a file.
	 */
	static public synchronized void write2InterMemory(String filename, byte[] content) {
		
		if (Log.LogOutputable && content != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			String fn = formatter.format(System.currentTimeMillis()) + "-" + filename;
			File resultFile = new File(mPath , fn + ".txt");
			
			// Creating the folder and file here is best effort; a failure is printed and the
			// stream open below may then throw, which is also caught.
			if (!resultFile.exists()) {
				try {
					File dirs = new File(mPath);
					dirs.mkdirs();
					resultFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// Append mode, so two calls in the same second with the same name add to one file.
				FileOutputStream fos = new FileOutputStream(mPath + "/" + fn + ".txt", true);
				fos.write(content);
				fos.close();
				// Header dumps are plain text and are not fed to the PDU parser; any other dump is
				// parsed by its base name fn.
				if (!filename.contains("httpheader")) {
					write2InterMemoryAfterParsing(fn);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Reads "<filename>.txt" under the dump path, which must already exist from write2InterMemory,
	 * and appends the parser's text to "<filename>_AfterParsing.txt".
	 */
	static public synchronized void write2InterMemoryAfterParsing(String filename) {
		
		if(Log.LogOutputable) {
		
			StringBuilder area = new StringBuilder();
			File file = new File(mPath, filename + ".txt");
			AnalyPduParser parser = new AnalyPduParser(file, area);
	        try {
	        	// A false result writes nothing, but if parse throws, whatever text it had put
	        	// into area is still written below.
	        	if (!parser.parse()) {
	        		return;
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				FileOutputStream fos = new FileOutputStream(mPath + "/" + filename + "_AfterParsing.txt", true);
				fos.write(area.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Builds the request or status line, then one line per header, joined by newlines, as bytes in
	 * the platform charset.
	 */
	static private byte[] getHttpHeader(HttpMessage message) {
		
		BasicLineFormatter lineFormatter = new BasicLineFormatter();
        StringBuffer strbuffer = new StringBuffer();
		// BasicLineFormatter clears and refills this one buffer on each format call, so each
		// result is copied into strbuffer before the next call.
		CharArrayBuffer lineBuf = new CharArrayBuffer(128);
		
		if (message instanceof HttpRequest) {
			HttpRequest hr = (HttpRequest)message;
			CharArrayBuffer buffer = lineFormatter.formatRequestLine(lineBuf, hr.getRequestLine()); 
			strbuffer = strbuffer.append(buffer.toString());
		} else if (message instanceof HttpResponse) {
			HttpResponse hr = (HttpResponse)message;
			CharArrayBuffer buffer = lineFormatter.formatStatusLine(lineBuf, hr.getStatusLine());
			strbuffer = strbuffer.append(buffer.toString());
		}
		
        Iterator it = message.headerIterator();
        while (it.hasNext()) {
            Header header = (Header)it.next();
            strbuffer = strbuffer.append("\n");
            CharArrayBuffer buffer = lineFormatter.formatHeader(lineBuf, header);
            strbuffer = strbuffer.append(buffer.toString());
        }
        lineBuf.clear();
        return strbuffer.append(lineBuf).toString().getBytes();
	}
	
	
	public static Uri change2BasicUri(Uri uri) {
		
		if (uri != null) {
			List<String> list = uri.getPathSegments();
			if (uri.getAuthority().equals("mms") && list.size() >= 2) {
				// The last segment must be numeric or Long.valueOf throws NumberFormatException.
				uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, Long.valueOf(uri.getLastPathSegment()));
			}
		}
		return uri;
	}
	
	
	/**
	 * Times one named step at a time: setStartTime records a label and start time, and a
	 * setFinshTime call with the same label appends one tab-separated line to
	 * "<uri>_<label>_elaspedtime.log".
	 */
	public static class elaspedtime {
		
		private long mStartTime;
		private long mFinshTime;
		private String mMsg;
		private String mUri;
		/**
		 * Static, so it is shared by every instance and holds the last segment of the most recent
		 * non-null URI.
		 */
		private static String mPreviousUri = null;
		
		public elaspedtime (Uri uri) {
			if (uri != null ) {
				mUri = uri.getLastPathSegment();
				mPreviousUri = mUri;
			} else {
				// fall back to the last known message
				mUri = mPreviousUri;
			}
		}

		/**
		 * A later call overwrites the pending label and start time, so only the newest started
		 * step can be finished.
		 */
		synchronized public void setStartTime(String msg) {
			
			if (Log.LogOutputable) {
				Log.d(TAG, msg);
				mMsg = msg;
				mStartTime = System.currentTimeMillis();	
			}
		}
		
		synchronized public void setFinshTime(String msg) {
			setFinshTime(msg, -1);
		}

		
		/**
		 * A bytelength of zero or less writes question marks in place of the size and rate
		 * columns.
		 */
		synchronized public void setFinshTime(String msg, long bytelength) {
			
			if (Log.LogOutputable) {
				Log.d(TAG, msg);
				// A label that does not match, or a step not started, is ignored, so an unmatched
				// finish writes nothing.
				if (mMsg != null && mMsg.equals(msg) && mStartTime > 0L) {

					mFinshTime = System.currentTimeMillis();
					String path = Log.mPathExternalMemory + "/transaction";
					File resultFile = new File(path, mUri + "_" + mMsg + "_elaspedtime"+".log");
					if (!resultFile.exists()) {
						try {
							File dirs = new File(path);
							dirs.mkdirs();
							resultFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					try {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
						FileOutputStream fos = new FileOutputStream(resultFile, true);
						String outputString = formatter.format(mStartTime) + "\t" + "" 
								+ mCount + "msgs" + "\t"
								+ mMsg + "\t" + Long.toString(mFinshTime - mStartTime) + "\t" + "milsec\t";
						if (bytelength > 0) {
							outputString += Long.toString(bytelength) + "\t" + "bytes\t";
							// Bits per millisecond equals kilobits per second: 50000 bytes in 400
							// ms gives 400000 / 400 = 1000.000 kbps, and 1.000 mbps after dividing
							// by 1000.
							outputString += String.format("%.3f", Long.valueOf(8*bytelength).floatValue()/Long.valueOf(mFinshTime - mStartTime).floatValue()) + "\t" + "kbps\t";
							outputString += String.format("%.3f", Long.valueOf(8*bytelength).floatValue()/Long.valueOf(mFinshTime - mStartTime).floatValue()/(float)1000) + "\t" + "mbps\n";
						} else {
							outputString += "?" + "?" + "?" + "?" + "\t" + "bytes\t";
							outputString += "?" + "?" + "?" + "?" + "\t" + "kbps\t";
							outputString += "?" + "?" + "?" + "?" + "\t" + "mbps\n";
						}
						fos.write(outputString.getBytes());
						fos.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Reset even after a write error, so a second finish with the same label
						// writes nothing until setStartTime runs again.
						mStartTime = 0;
						mFinshTime = 0;
						mMsg = null;
					}
				}
			}
		}
	}	/*	elaspedtime 클래스 종료		*/

	/**
	 * Sends a cancel action with the message URI to TransactionService through the caller's
	 * context.
	 */
	public static void stopRequest(Context context, Uri msgUri)
	{
		Intent intent = new Intent(context, TransactionService.class);
		intent.setAction("android.intent.action.ACTION_DELIVERY_CANCEL");
		intent.putExtra("uri", msgUri.toString());
		context.startService(intent);
	}
	
	/**
	 * Starts a retrieve transaction that files into the inbox by default, or the spam box when the
	 * stored box type is 101; the service is started through the context set by init, not the one
	 * passed in.
	 */
	public static void retrieveRequest(Context context, Uri msgUri)
	{
		Intent intent = new Intent(mContext, TransactionService.class);
		intent.putExtra("uri", msgUri.toString());
		intent.putExtra("type", Transaction.RETRIEVE_TRANSACTION);
		intent.putExtra("box_type_uri", Telephony.Mms.Inbox.CONTENT_URI.toString());
		
        try {
        	PduPersister persister = PduPersister.getPduPersister(context);
			GenericPdu pdu = persister.load(msgUri);
			// If load or this lookup throws MmsException, the inbox default is kept and the
			// request still goes out.
			final int type = PduPersisterEx.getMessageBoxType(context, msgUri);
			// 101: message stored in the spam box
			if (type == 101) {
				intent.putExtra("box_type_uri", TelephonyExtend.MmsExtend.Spam.CONTENT_URI.toString());
			}
		} catch (MmsException e) {
			e.printStackTrace();
		}

        // Progress is reset to zero before the service starts so any progress shown for this
        // message begins from empty.
        MmsTransactionProgressReceiver.setProgress(msgUri, 0);
		mContext.startService(intent);
	}
	
	/**
	 * Deletes pending-message rows whose protocol is mms and whose message id is the URI's last
	 * segment, returning the row count from SqliteWrapper.
	 */
	public static int deletePendingMessages(Uri uri)
	{
		Uri.Builder uriBuilder = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
		uriBuilder.appendQueryParameter("protocol", "mms");
		uriBuilder.appendQueryParameter("message", uri.getLastPathSegment());
		return SqliteWrapper.delete(mContext, mContext.getContentResolver(),
				uriBuilder.build(), null, null);
	}
	
    /**
     * Returns a new status only for the listed retrieve error codes and sets the matching error
     * text on trans when it is non-null; trans may be null.
     */
    public static int processofRetrieveStatus(Context context, Transaction trans, int status, int retr_st)
    {
    	int reVal = status;
		// 0xC0 to 0xC2 give STATUS_INDETERMINATE with the 500 text, 0xE0 to 0xE3 give
		// STATUS_UNRECOGNIZED with the 410 text, and
		// any other value returns status unchanged.
		switch (retr_st) {
		case PduHeaders.RETRIEVE_STATUS_ERROR_TRANSIENT_FAILURE:
		case PduHeaders.RETRIEVE_STATUS_ERROR_TRANSIENT_MESSAGE_NOT_FOUND:
		case PduHeaders.RETRIEVE_STATUS_ERROR_TRANSIENT_NETWORK_PROBLEM:
			if (trans != null) {
				trans.setResult(context.getString(R.string.http_error_500));
			}
			reVal = PduHeaders.STATUS_INDETERMINATE;
			break;
		case PduHeaders.RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE:
		case PduHeaders.RETRIEVE_STATUS_ERROR_PERMANENT_SERVICE_DENIED:
		case PduHeaders.RETRIEVE_STATUS_ERROR_PERMANENT_MESSAGE_NOT_FOUND:
		case PduHeaders.RETRIEVE_STATUS_ERROR_PERMANENT_CONTENT_UNSUPPORTED:
			if (trans != null) {
				trans.setResult(context.getString(R.string.http_error_410));
			}
			reVal = PduHeaders.STATUS_UNRECOGNIZED;
			break;
		}

		if (trans == null) Log.v(TAG, "trans\t= null");
		else Log.v(TAG, "trans\t= " + trans.toString());
		Log.v(TAG, "status\t\t= " + status);
		Log.v(TAG, "retr_st\t\t= " + retr_st);
		Log.v(TAG, "reVal\t\t= " + reVal);
		return reVal;
    }
    
	/**
	 * Maps the HTTP status code of response to a status and result text, and sets text only when
	 * trans is non-null.
	 */
	public static int processofHttpStatus(Context context, Transaction trans, int status, HttpResponse response)
	{
		int reVal = status;
		if (response != null) {
			int hscode = response.getStatusLine().getStatusCode();
			// 200 and unlisted codes keep status, but unlisted ones still set the 500 text. 404
			// and 410 give STATUS_UNRECOGNIZED. A null response returns status untouched.
			switch (hscode) {
			case HttpStatus.SC_OK:
				break;
			case HttpStatus.SC_NOT_FOUND:
				reVal = PduHeaders.STATUS_UNRECOGNIZED;
				if (trans != null) {
					trans.setResult(context.getString(R.string.http_error_404));
				}
				break;
			case HttpStatus.SC_GONE:
				reVal = PduHeaders.STATUS_UNRECOGNIZED;
				if (trans != null) {
					trans.setResult(context.getString(R.string.http_error_410));
				}
				break;
			// Any code other than 200, 404 and 410, e.g. 503, sets the 500 text but leaves reVal
			// equal to status.
			default:
				if (trans != null) {
					trans.setResult(context.getString(R.string.http_error_500));
				}
				break;
			}
		}
		
		if (trans == null) Log.v(TAG, "trans\t= null");
		else Log.v(TAG, "trans\t= " + trans.toString());
		Log.v(TAG, "status\t\t= " + status);
		if (response == null) Log.v(TAG, "response\t= null");
		else Log.v(TAG, "response\t= " + response.toString());
		Log.v(TAG, "reVal\t\t= " + reVal);
		return reVal;
	}
}
