/*
 * Saves an MMS part to external storage. insertContentsToSdcard reads the part's MIME type and
 * name from its Uri, picks a unique base name, and copies the bytes into the mms directory. For
 * image, video, audio and ogg parts it then inserts a media store row, and it broadcasts a media
 * scan of the result. Media parts are checked for duplicate titles against the media store; vCard
 * and vCalendar parts get a generated FILE_ name checked against the files already in the
 * directory, and other types are not saved. One shared instance is kept per Context and is rebuilt
 * whenever a different Context is passed in.
 */
package com.almero.app.mms.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.FileExistException;
import com.almero.app.mms.MemoryException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentBoxPersister {
	private static final String TAG = "ContentBoxPersister";

	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	/**
	 * Status codes offered to callers; insertContentsToSdcard itself reports through its boolean
	 * result and its exceptions, not through these values.
	 */
	public static final int FILE_SAVE_OK = 1;
	
	public static final int FILE_SAVE_FAILED = -1;
	
	public static final int FILE_UNABLE_TO_SAVE = 2;
	
	public static final int OUT_OF_MEMORY = 3;
	
	public static final int NOT_AVAILABLE_SDCARD = 4;
	
	public static final int FILE_EXIST_CONTENT = 5;
	
    public static final int NOT_SELECTED_FILE_TO_SAVE = 6;
    
	/**
	 * Cap on a base name before "_" and a 17-digit yyyyMMddHHmmssSSS stamp are added on a clash,
	 * so a renamed base is at most 77 + 1 + 17 = 95 characters.
	 */
	private static final int MAX_NAME_LENGTH = 77;
	
	/**
	 * Character class that makeValidFileName replaces: backslash, slash, asterisk, question mark,
	 * colon, pipe, double quote and both angle brackets.
	 */
	private static final String ILLEGAL_EXP = "[\\\\/*?:|\"<>]";
	
	/**
	 * Shared instance, replaced by getContentsBoxPersister when it is called with a Context not
	 * equal to the one this instance holds.
	 */
	private static ContentBoxPersister _persister = null;
	
	private Context mContext = null;
	
	private ContentResolver mContentResolver = null;
	
	public static final String VALID_FILE_NAME_PREFIX = "FILE_";
	
	/**
	 * Directory that every saved attachment goes into; the external storage root is read once,
	 * when the class is initialised.
	 */
	public static final String ATTACH_FILE_PATH = Environment.getExternalStorageDirectory() + "/mms";
	
	public static final String RINGTONE_FILE_PATH = Environment.getExternalStorageDirectory() + "/media/audio/ringtones";
	
    /**
     * Reuse depends on Context equality, so callers passing the application Context, as
     * ContentsUtil does, keep getting the same instance, while any differing Context builds a new
     * one.
     */
    public static ContentBoxPersister getContentsBoxPersister(Context context){
        if(_persister == null || !context.equals(_persister.mContext)){
            _persister = new ContentBoxPersister(context);
        }
        return _persister;
    }
	
    /**
     * The resolver is taken once here and serves every query and insert of this instance.
     */
    private ContentBoxPersister(Context context){
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
	
	/**
	 * Returns true only when the bytes were copied and a Uri for the saved item was obtained.
	 * Returns false when the type is missing or unsupported, no name could be made, or the media
	 * store gave no Uri. A newly created file is deleted again if the copy throws, and
	 * FileExistException leaves the existing file untouched.
	 */
	public boolean insertContentsToSdcard(Uri contentsUri) throws MemoryException,FileExistException,IOException {
		boolean isSaveSuccess = false;
		
		String attachType = loadPartContentType(contentsUri);
		String attachContentId = getContentId(contentsUri);
		String attachFileName = null;
		Uri attachContentUri = null;
		
		// The result is not checked; if the directory cannot be made, createMediaFile fails below
		// and that surfaces as MemoryException.
		createMediaFileDir();
		
		if(attachType == null) {
			isSaveSuccess = false;
		}else{
			// Media parts are named from the part's own content id, cleaned of illegal characters,
			// and made unique against titles already in the matching media store table.
			if (attachType.startsWith("image/") || attachType.startsWith("video/") || attachType.startsWith("audio/") || attachType.equalsIgnoreCase("application/ogg")) {
				attachFileName = reNameDuplicateContent(getMediaUri(attachType), makeValidFileName(attachContentId));
			}else if(attachType.equalsIgnoreCase("text/x-vCard") || attachType.equalsIgnoreCase("text/x-v_card") 
					|| attachType.equalsIgnoreCase("text/x-vcard") || attachType.equalsIgnoreCase("text/x-vCalendar")) {
				// vCard and vCalendar parts ignore their content id for the name and get a
				// timestamped FILE_ name, checked against the files in the mms directory.
				attachFileName = reNameDuplicateContent(makeValidFileName());
			}
			
            // Types outside both groups leave the name null and so are never written.
            if (attachFileName == null) {
    			isSaveSuccess = false;
    		}else {
                // Undoes the quote doubling that reNameDuplicateContent applied for its SQL
                // selection, so the file name holds single quotes again.
                attachFileName = attachFileName.replaceAll("''","'");               
                
                String fileNameWithPath = new StringBuilder().append(ATTACH_FILE_PATH)
                        .append("/")
                        .append(attachFileName)
                        .toString();
                
                // The extension comes from the content id when the id has one, cleaned but keeping
                // its case: id "Photo.JPG" gives ".JPG". Otherwise it comes from the MIME type
                // through getExtension.
                if (attachContentId.contains(".")) {
                    fileNameWithPath = new StringBuilder().append(fileNameWithPath)
                            .append(makeValidFileName(attachContentId.substring(attachContentId.lastIndexOf("."),
                                            attachContentId.length())))
                            .toString();
                } else {
                    fileNameWithPath = new StringBuilder().append(fileNameWithPath)
                            .append(getExtension(attachType))
                            .toString();
                }
                
                try {
                    // createMediaFile throws FileExistException when the target already exists. A
                    // plain false from it, such as when createNewFile hits an IOException, is
                    // reported as MemoryException.
                    if (!createMediaFile(fileNameWithPath)) {
                        throw new MemoryException("Memory Error");
                    }
                } catch (FileExistException e) {
                    throw e;
                }
                
                // Any failure while copying deletes the just-created file, so no empty or partial
                // file is left under the chosen name.
                try {
                    attachContentUri = saveToSdcard(contentsUri, fileNameWithPath);
                } catch (FileNotFoundException e) {
                    new File(fileNameWithPath).delete();
                    throw e;
                } catch (IOException e) {
                    new File(fileNameWithPath).delete();
                    throw e;
                }
                
                // Only media types get a media store row; for vCard and vCalendar the file Uri
                // from saveToSdcard is the one that gets scanned.
                if(attachType.startsWith("image/") || attachType.startsWith("video/") || attachType.startsWith("audio/") || attachType.equals("application/ogg")) {
                    int width = 0;
                    int height = 0;
                    
                    // Width and height come from decoding the part's stream a second time; a null
                    // bitmap leaves both at 0.
                    if(attachType.startsWith("image/")){
                        InputStream input = null;
                        try {
                            input = mContext.getContentResolver().openInputStream(contentsUri);
                            Bitmap bm = BitmapFactory.decodeStream(input);
                            
                            if(bm != null){
                                width = bm.getWidth();
                                height = bm.getHeight(); 
                            }
                        } catch (IOException e) {
                            throw e;
                        } catch (OutOfMemoryError e) {
                            Toast.makeText(mContext, R.string.str_outofmemory, Toast.LENGTH_SHORT).show();
                            throw new IOException("IOException");
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                    
                    // The media store Uri replaces the file Uri, so a null from the insert makes
                    // the whole call return false even though the file is already written.
                    attachContentUri = addToMediaDatabase(attachType, attachFileName, fileNameWithPath, width, height);
                }
                
                if (attachContentUri == null) {
                    isSaveSuccess = false;
                }else{
                    // Requests a media scan of the result Uri before success is reported.
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, attachContentUri));
                    
                    isSaveSuccess = true;
                }
            }
		}
		
		return isSaveSuccess;
	}
	
	/**
	 * Parses the three characters at indexes 4 to 6 as an int, e.g. "ABCD123XY" gives 123. A
	 * string shorter than 7 characters throws StringIndexOutOfBoundsException, and non-digits
	 * throw NumberFormatException.
	 */
	public static int getCharge(String svn) {
        return Integer.parseInt(svn.substring(4,7));
    }
	
    /**
     * Decodes the stored "cl" value through EncodedStringValue. A null or empty column gives null,
     * so makeContentId can fall through to its next source.
     */
    private String getPartName(Cursor c, int index) {
        String name = null;
        if (!c.isNull(index)) {
            String cl = c.getString(index);
            if (!TextUtils.isEmpty(cl)) {
                EncodedStringValue v = new EncodedStringValue(0,
                        PduPersister.getBytes(cl));
                name = v.getString();
            }
        }
        
        return name;
    }
    
	/**
	 * The cursor must already sit on a row with the name, fn, cl and _id columns, or
	 * getColumnIndexOrThrow throws. The sources are tried in that order and the first non-null one
	 * wins.
	 */
	public String makeContentId(Cursor cursor) {
		String contentId = null;
		
		contentId = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		
		if (contentId == null) {
			contentId = cursor.getString(cursor
					.getColumnIndexOrThrow("fn"));
		}
		
		if (contentId == null) {
		    contentId = getPartName(cursor, cursor.getColumnIndexOrThrow("cl"));
		}
		
		// Last resort: the row id as lowercase hex, e.g. _id 255 gives "ff", so a row always
		// yields some id.
		if (contentId == null) {
			contentId = Long.toHexString(cursor.getInt(cursor
					.getColumnIndexOrThrow("_id")));
		}
		
		return contentId;
	}
	
	private boolean createMediaFileDir() {
		File attachFileDir = new File(ATTACH_FILE_PATH);
		
		if (attachFileDir.exists()) {
			return true;
		}else {
			return attachFileDir.mkdirs();
		}
	}
	
	/**
	 * Succeeds only by creating a new empty file. An existing path throws, and an IOException from
	 * createNewFile is logged and returned as false.
	 */
	private boolean createMediaFile(String fileName)throws FileExistException {
		boolean isCreateSuccess = false;
		
		File mediaFile = new File(fileName);
		
		if (mediaFile.exists()) {
			throw new FileExistException("File Exist Error");
		}
		
		try {
			isCreateSuccess = mediaFile.createNewFile();
		} catch (IOException e) {
			if(DEBUG) Log.e(TAG, "MediaFile" + e);
		}
		
		return isCreateSuccess;
	}
	
	/**
	 * Reads the part's "ct" column, its MIME type; a null here means insertContentsToSdcard saves
	 * nothing.
	 */
	private String loadPartContentType(Uri contentUri) {
		String contentType = null;
		
		contentType = MmsUtil.getMessageField(mContext, contentUri, "ct");
		
		return contentType; 
	}
	
	/**
	 * Copies the whole source in one channel transfer and returns the target's file Uri. The cast
	 * requires the provider to return a FileInputStream. Close failures are logged and swallowed,
	 * so only open and copy failures reach the caller.
	 */
	private Uri saveToSdcard(Uri contentUri, String fileNameWithPath) throws FileNotFoundException, IOException {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		FileChannel channelIn = null;
		FileChannel channelOut = null;
		Uri attachContentUri = null;
		
		try {
			fin = (FileInputStream) mContext.getContentResolver().openInputStream(contentUri);
			channelIn = fin.getChannel();
			fout = new FileOutputStream(new File(fileNameWithPath));
			channelOut = fout.getChannel();
			
			long size = channelIn.size();
			channelIn.transferTo(0, size, channelOut);			
		} catch (FileNotFoundException e) {
			if (DEBUG)
				Log.i(TAG, e.getMessage());			
			throw e;
		} catch (IOException e) {
			if (DEBUG)
				Log.i(TAG, e.getMessage());
			throw e;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					if (DEBUG)
						Log.i(TAG, e.getMessage());
				}
			}

			if (fout != null) {
				try {
					// Syncing before close pushes the written bytes to storage before the file is
					// scanned and indexed.
					sync(fout);
					fout.close();
				} catch (IOException e) {
					if (DEBUG)
						Log.i(TAG, e.getMessage());
				}
			}

			// Channels are closed after their streams; closing a channel that is already closed
			// has no effect.
			if (channelIn != null) {
				try {					
					channelIn.close();
				} catch (IOException e) {
					if (DEBUG)
						Log.i(TAG, e.getMessage());
				}
			}

			if (channelOut != null) {
				try {
					channelOut.close();
				} catch (IOException e) {
					if (DEBUG)
						Log.i(TAG, e.getMessage());
				}
			}
		}
		
		attachContentUri = Uri.fromFile(new File(fileNameWithPath));
		
		return attachContentUri;
	}
	
	/**
	 * Forces the stream's written data to the device. An IOException is logged and reported as
	 * false.
	 */
	private boolean sync(FileOutputStream fout) {

		try {
			if (fout != null) {				
				fout.getFD().sync();
			}
		} catch (IOException e) {
			if (DEBUG)
				Log.i(TAG, e.toString());

			return false;
		}

		return true;
	}
	
	/**
	 * Builds a media store row from the copied file's size and timestamps and the given
	 * dimensions, then inserts it into the image, video or audio table chosen by the type prefix.
	 * Any other type returns null without an insert.
	 */
	private Uri addToMediaDatabase(String attachType, String attachFileName, String fileNameWithPath, int fWidth, int fHeight) {
		Uri attachContentUri = null;
		Uri contentUri = null;
		ContentValues values = null;
		int size = 0;
		long date = 0L;
		long dateModified = 0L;
		String title = null;
		String displayName = null;
		String mimeType = null;
		int duration = 0;
		int width = 0;
		int height = 0;
		
		values = new ContentValues();
		File tempFile = new File(fileNameWithPath);
		
        // The length is stored as an int, so it is exact only for files under 2,147,483,647 bytes.
        size = (int) tempFile.length();
		// DATE_ADDED is the current time and DATE_MODIFIED the file's mtime, both later stored in
		// whole seconds: 5,999 ms becomes 5.
		date = System.currentTimeMillis();
		dateModified = tempFile.lastModified();
		displayName = new StringBuilder().append(attachFileName)
				.toString();
		
		// Display name is the base name plus the MIME-derived extension, e.g. "song" with
		// audio/mpeg gives "song.mp3". The renaming step has already stripped the extension.
		displayName = new StringBuilder().append(displayName)
				.append(getExtension(attachType))
				.toString();
		
		if (attachType.startsWith("image/")) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            
            // Both branches set the title to the base name, which reNameDuplicateContent has
            // already stripped of its extension.
            if (attachFileName.contains(".")) {
                title = attachFileName;
            } else {
                title = attachFileName;
            }
            
            mimeType = attachType;
            width = fWidth;
            height = fHeight;
            
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.SIZE, size);
            values.put(MediaStore.Images.Media.DATA, fileNameWithPath);
            values.put(MediaStore.Images.Media.DATE_ADDED, (int) (date / 1000));
            values.put(MediaStore.Images.Media.DATE_MODIFIED, (int) (dateModified / 1000));
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.WIDTH, width);
            values.put(MediaStore.Images.Media.HEIGHT, height);            
        
        } else if (attachType.startsWith("video/")) {
            // Duration comes from preparing the saved file with MediaPlayer and is 0 if the file
            // cannot be prepared.
            duration = getDuration(fileNameWithPath);
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            
            if (attachFileName.contains(".")) {
                title = attachFileName;
            } else {
                title = attachFileName;
            }
            
            mimeType = attachType;
            
            values.put(MediaStore.Video.VideoColumns.TITLE, title);
            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);
            values.put(MediaStore.Video.VideoColumns.SIZE, size);
            values.put(MediaStore.Video.VideoColumns.DATA, fileNameWithPath);
            values.put(MediaStore.Video.VideoColumns.DATE_ADDED, (int) (date / 1000));
            values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, (int) (dateModified / 1000));
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
        
        } else if(attachType.startsWith("audio/") || attachType.equals("application/ogg")) {
            duration = getDuration(fileNameWithPath);
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            
            if (attachFileName.contains(".")) {
                title = attachFileName;
            } else {
                title = attachFileName;
            }
            
            mimeType = attachType;
            
            values.put(MediaStore.Audio.AudioColumns.TITLE, title);
            values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            values.put(MediaStore.Audio.AudioColumns.SIZE, size);
            values.put(MediaStore.Audio.AudioColumns.DATA, fileNameWithPath);
            values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (date / 1000));
            values.put(MediaStore.Audio.AudioColumns.DATE_MODIFIED, (int) (dateModified / 1000));
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mimeType);
            // IS_MUSIC set to 1 lists the saved clip among music tracks.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        
        } else {
            return null;
        }
		
		try {
			// contentUri is non-null here, because every other type returned early.
			attachContentUri = SqliteWrapper.insert(mContext, mContentResolver, contentUri, values);
		} catch (IllegalArgumentException e) {
			// The media store takes no file path (_data) from an app targeting API 29 or later:
			// the file stays saved, and its own Uri is scanned as a vCard's is.
			attachContentUri = Uri.fromFile(new File(fileNameWithPath));
		}
		
		if (attachContentUri == null) {
			attachContentUri = null;
		}
		
		return attachContentUri;
	}
	
	/**
	 * Prepares a MediaPlayer on the file path and returns its duration in milliseconds, or 0 when
	 * any caught exception occurs. Clearing the reference after release keeps the finally block
	 * from releasing a second time.
	 */
	private int getDuration(String mediaFilePath){
		int playTimeMilliSec = 0;
	    MediaPlayer mediaPlayer = new MediaPlayer();
	    
	    try {
	        mediaPlayer.setDataSource(mediaFilePath);
	        mediaPlayer.prepare();
	        playTimeMilliSec = mediaPlayer.getDuration();
	        mediaPlayer.release();
	        mediaPlayer = null;
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }catch (SecurityException e) {
	    	e.printStackTrace();
	    } finally {
	        if (mediaPlayer != null) {
	            mediaPlayer.release();
	        }
	    }
	    
	    return playTimeMilliSec;
	}
	
	/**
	 * Chooses the external media store table for the type prefix, with application/ogg counted as
	 * audio. Anything else gives null, which makes reNameDuplicateContent return null.
	 */
	private Uri getMediaUri(String contentType) {
	    Uri mediaUri = null;
	    
		if (contentType.startsWith("image/")) {
		    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}else if (contentType.startsWith("video/")) {
		    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}else if (contentType.startsWith("audio/") || contentType.equalsIgnoreCase("application/ogg")) {
		    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}else {
	        mediaUri = null;
		}
		
		return mediaUri;
	}
	
	/**
	 * Strips the last extension, doubles single quotes for the SQL literal, and looks for a row in
	 * contentUri whose title equals the base. If none is found, the base is returned. If one
	 * exists, the base is cut to MAX_NAME_LENGTH and gets "_" plus the 17-digit stamp. So
	 * "cat.png", with a "cat" image already stored, becomes "cat_" followed by the stamp.
	 */
	private String reNameDuplicateContent(Uri contentUri, String attachFileName) {
		String retValName = null;
		StringBuilder nameBuilder = null;
		
		if (contentUri == null) {
			retValName = null;
		}else {
		    
			nameBuilder = new StringBuilder();
			if (attachFileName != null) {
				if(attachFileName.contains(".")){
					nameBuilder.append(attachFileName.substring(0, attachFileName.lastIndexOf(".")));
				}else {
					nameBuilder.append(attachFileName);
				}
				
				// 전체 이름
				retValName = nameBuilder.toString();
				
				// 더블 쿼테이션('')을 허용하기 위해
				retValName = retValName.replaceAll("'","''");
				
				nameBuilder = new StringBuilder();
				nameBuilder.append(retValName);
				
	            String query_key = "";
	            // Segment 1 of the table Uri names the media kind; for external/images/media it is
	            // "images".
	            String testPath = contentUri.getPathSegments().get(1);
	            
	            if(testPath.equals("images")) {
	                query_key = "title";
	                
	                StringBuilder selectionBuilder = new StringBuilder();
                    selectionBuilder.append(query_key);
                    selectionBuilder.append(" = ");
                    selectionBuilder.append("'");
                    selectionBuilder.append(nameBuilder);
                    selectionBuilder.append("'");
                    query_key = selectionBuilder.toString();
	                
	            }else if(testPath.equals("video")) {
	                query_key = "title";
	                
	                StringBuilder selectionBuilder = new StringBuilder();
                    selectionBuilder.append(query_key);
                    selectionBuilder.append(" = ");
                    selectionBuilder.append("'");
                    selectionBuilder.append(nameBuilder);
                    selectionBuilder.append("'");
                    query_key = selectionBuilder.toString();
	                
	            }else if(testPath.equals("audio")) {
	                query_key = "title";
	                
	                StringBuilder selectionBuilder = new StringBuilder();
                    selectionBuilder.append(query_key);
                    selectionBuilder.append(" = ");
                    selectionBuilder.append("'");
                    selectionBuilder.append(nameBuilder);
                    selectionBuilder.append("'");
                    query_key = selectionBuilder.toString();
                }
	            
	            // Only _id is fetched; whether any row comes back decides if the title is free.
	            Cursor contentCursor = SqliteWrapper.query(mContext, mContentResolver, contentUri, 
                        new String[] { BaseColumns._ID }, query_key, null, null);
	            
	            if (contentCursor == null) {
                    retValName = nameBuilder.toString();
                } else {                    
                    if (contentCursor.getCount() == 0) {
                        contentCursor.close();
                        retValName = nameBuilder.toString();
                    } else {
                        contentCursor.close();
                        
	                    // Truncation happens only on a clash; a long name with no clash is
	                    // returned at full length.
	                    if (nameBuilder.toString().length() > MAX_NAME_LENGTH) {
	                        retValName  = nameBuilder.toString().substring(0, MAX_NAME_LENGTH);
	                        nameBuilder = new StringBuilder();
	                        nameBuilder.append(retValName);
	                    }
	                    
	                    nameBuilder.append("_");
                        SimpleDateFormat dataFormate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        Date currDate = new Date(System.currentTimeMillis());
                        nameBuilder.append(dataFormate.format(currDate));
	                    
	                    retValName = nameBuilder.toString();
                    }
                }
			} else {
				// With no input name, the result is an empty string rather than null.
				retValName = nameBuilder.toString();
			}
		}
		
		return retValName;
	}
	
	/**
	 * Replaces each character matched by ILLEGAL_EXP with "_", e.g. "a:b?.jpg" becomes "a_b_.jpg".
	 * The find only skips the replace when nothing matches.
	 */
	private String makeValidFileName(String fileName) {
		
		Pattern illegalFileName = Pattern.compile(ILLEGAL_EXP);
		Matcher match = illegalFileName.matcher(fileName);
		
		if(match.find()) {
			fileName = fileName.replaceAll(ILLEGAL_EXP, "_");
		}
		
		return fileName;
	}
	
	private String makeValidFileName() {
		
		// ex)FILE_20130527091716755
		SimpleDateFormat dataFormate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date currDate = new Date(System.currentTimeMillis());
		
		return VALID_FILE_NAME_PREFIX + dataFormate.format(currDate);
	}
	
	/**
	 * Compares the name exactly against every entry in the mms directory, then drops the last
	 * extension. On a match, the base is cut to MAX_NAME_LENGTH and stamped as in the media
	 * version. A missing or unreadable directory counts as no match.
	 */
	private String reNameDuplicateContent(String fileName) {
		String retValName = null;
		boolean isDuplicate = false;
		StringBuilder nameBuilder = null;
		
		if (fileName == null) {
			retValName = null;
		}else {
			File attachFileDir = new File(ATTACH_FILE_PATH);
			File[] fileLists = attachFileDir.listFiles();
			if (fileLists != null) {
				for (File file : fileLists) {
					String curFile = file.toString();
					// Keeps only the text after the last "/", which is the entry's own name.
					String curFileName = curFile.substring(curFile.lastIndexOf("/") + 1,curFile.length());
					
					if(fileName.equals(curFileName)) {
						isDuplicate = true;
					}
				}
			}
			
			nameBuilder = new StringBuilder();
			if (fileName != null) {
				if(fileName.contains(".")){
					nameBuilder.append(fileName.substring(0, fileName.lastIndexOf(".")));
				}else {
					nameBuilder.append(fileName);
				}
			}
			
			if (isDuplicate) {
				if (nameBuilder.toString().length() > MAX_NAME_LENGTH) {
					retValName  = nameBuilder.toString().substring(0, MAX_NAME_LENGTH);
					nameBuilder = new StringBuilder();
					nameBuilder.append(retValName);
				}
				
				nameBuilder.append("_");
                SimpleDateFormat dataFormate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Date currDate = new Date(System.currentTimeMillis());
                nameBuilder.append(dataFormate.format(currDate));
				
				retValName = nameBuilder.toString();
				
			}else {
				retValName = nameBuilder.toString();
			}
		}
		
		return retValName;
	}
	
	/**
	 * Queries the part's Uri and derives an id from its first row only; returns null when the
	 * query fails or finds no rows.
	 */
	public String getContentId(Uri contentUri) {
		String contentId = null;
		Cursor cursor = null;		
		
		cursor = SqliteWrapper.query(mContext, mContentResolver, contentUri,
                new String[] { "cl", "name", "fn", BaseColumns._ID }, null, null, null);
		
		if (cursor == null) {
			contentId = null;
		}else {			
			if (cursor.getCount() == 0) {
				cursor.close();
			}else {
				// From the initial position before the first row, moveToNext lands on that first
				// row.
				cursor.moveToNext();
				
				contentId = makeContentId(cursor);
				
				cursor.close();				
			}
		}
		
		return contentId;
	}
		
	/**
	 * Maps the MIME type through MimeTypeMap to an extension with a leading dot. A lookup giving
	 * "jpeg" becomes ".jpg" and one giving "3gpp" becomes ".3gp".
	 */
	private String getExtension(String type) {
		StringBuilder typeBuilder = new StringBuilder();
		typeBuilder.append(".");
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		
		if ("jpeg".equals(extension)) {
			extension = "jpg";
		}
		
		if ("3gpp".equals(extension)) {
			extension = "3gp";
		}
		
		typeBuilder.append(extension);
		
		return typeBuilder.toString();
	}
}
