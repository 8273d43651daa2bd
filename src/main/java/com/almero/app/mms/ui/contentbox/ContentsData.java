/*
 * Builds a position-indexed list of media attachments, each with a Uri, title, byte size and type
 * category, and carries it between components as a Parcelable. The Context/Uri constructor chooses
 * its path from the Uri authority. For "mms" it resolves a part to its message, loads that message
 * into a slideshow, and records every image, video or audio item in slide order. For "media" it
 * records one MediaStore item at position 0. Positions key the Uri and title maps, while the size
 * and type maps are keyed by the content Uri. After clear() the maps are null and every getter
 * falls back to null or 0.
 */
package com.almero.app.mms.ui.contentbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Part;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.util.ContentBoxPersister;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class ContentsData implements Parcelable {
	public static final String CONTENT_DATA = "content_data";
	public static final String CONTENT_POSITION = "content_position";
	/**
	 * mSize counts the positions handed out, mCurPosition is the position of the item the list was
	 * opened on, and mStorageAble is 0 until a storage check or the media path sets it.
	 */
	private int mSize;
	private int mCurPosition;
	private int mStorageAble;
	/**
	 * Message Uri string; only set on the "mms" path.
	 */
	private String mUri;
	private HashMap<Integer, Uri> mContentList;
	private HashMap<Uri, Integer> mContentSizeList;
	private HashMap<Uri, Integer> mContentTypeList;
	private HashMap<Integer, String> mTitleList;
	/**
	 * Time in milliseconds, converted from the seconds stored in the provider.
	 */
	private long mDate;
	private ContentBoxPersister mCbpersister;

	/**
	 * Categories produced by getContentType(String); 0 is also what getContentType(Uri) returns
	 * for an unknown Uri.
	 */
	public static final int NOT_SUPORTTED_CONTENTS = 0;
	public static final int IMAGES_CONTENTS = 1;
	public static final int ANIMATED_IMAGES_CONTENTS = 2;
	public static final int VIDEO_CONTENTS = 3;
	public static final int AUDIO_CONTENTS = 4;

	/**
	 * STORAGE_ABLE is chosen only for messages in the inbox; every other box, and every media
	 * item, gets NOTSTORAGE_ABLE.
	 */
	public static final int STORAGE_ABLE = 1; // inbox
	public static final int NOTSTORAGE_ABLE = 2;

	/**
	 * Used by CREATOR, which then overwrites every field from the parcel.
	 */
	ContentsData() {
		mSize = 0;
		mCurPosition = 0;
		mStorageAble = 0;
		mUri = null;
		mContentList = new HashMap<Integer, Uri>();
		mContentSizeList = new HashMap<Uri, Integer>();
		mContentTypeList = new HashMap<Uri, Integer>();
		mTitleList = new HashMap<Integer, String>();
		mDate = 0;
	}

	/**
	 * The maps start null here and are allocated only once a query returns rows. If the authority
	 * is neither "mms" nor "media", all fields keep their defaults and the getters return null or
	 * 0. The persister is set only on the "mms" path, which is the only path that calls
	 * makeContentsListFromPart.
	 */
	ContentsData(Context ctx, Uri uri) {
		if (uri.getAuthority().equals("mms")) {
			mCbpersister = ContentBoxPersister
					.getContentsBoxPersister(ctx.getApplicationContext());
			makeContentsListFromMsg(ctx, uri);
			// mUri stays null when the part query returned no row, and the storage flag then stays
			// 0.
			if (mUri != null)
				checkStorageable(ctx, Uri.parse(mUri));
		} else if (uri.getAuthority().equals("media")) {
			makeContentsListFromMedia(ctx, uri);
			mStorageAble = NOTSTORAGE_ABLE;
		}
	}

	public static final Parcelable.Creator<ContentsData> CREATOR = new Creator<ContentsData>() {
		@Override
		public ContentsData[] newArray(int size) {
			return new ContentsData[size];
		}

		@Override
		public ContentsData createFromParcel(Parcel source) {
			ContentsData mContentData = new ContentsData();
			// Fields must be read in exactly the order writeToParcel writes them.
			mContentData.mSize = source.readInt();
			mContentData.mCurPosition = source.readInt();
			mContentData.mStorageAble = source.readInt();
			mContentData.mUri = source.readString();
			mContentData.mContentList = source.readHashMap(null);
			mContentData.mContentSizeList = source.readHashMap(null);
			mContentData.mContentTypeList = source.readHashMap(null);
			mContentData.mTitleList = source.readHashMap(null);
			mContentData.mDate = source.readLong();
			return mContentData;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSize);
		dest.writeInt(mCurPosition);
		dest.writeInt(mStorageAble);
		dest.writeString(mUri);
		dest.writeMap(mContentList);
		dest.writeMap(mContentSizeList);
		dest.writeMap(mContentTypeList);
		dest.writeMap(mTitleList);
		dest.writeLong(mDate);
	}

	public int getSize() {
		return mSize;
	}

	public int getCurPosition() {
		return mCurPosition;
	}

	public int isStorageAble() {
		return mStorageAble;
	}

	public String getMmsUri() {
		return mUri;
	}

	public long getDate() {
		return mDate;
	}

	/**
	 * Returns null for a position that has no entry or after clear().
	 */
	public Uri getContentUri(int position) {
		if(mContentList != null) {
			if(mContentList.containsKey(new Integer(position)))
				return mContentList.get(new Integer(position));
		}
			return null;
	}

	public String getTitle(int position) {
		if(mTitleList != null) {
			if(mTitleList.containsKey(new Integer(position)))
				return mTitleList.get(new Integer(position));
		}
		return null;
	}

	/**
	 * A result of 0 means either an unknown Uri or a size that could not be measured.
	 */
	public int getContentSize(Uri uri) {
		if(mContentSizeList != null) {
			if(mContentSizeList.containsKey(uri)) {
				return mContentSizeList.get(uri);
			}
		}
		return 0;
	}

	public int getContentType(Uri uri) {
		if(mContentTypeList != null) {
			if(mContentTypeList.containsKey(uri)) {
				return mContentTypeList.get(uri);
			}
		}
		return 0;
	}

	public void clear() {
		if(mContentList != null) {
			mContentList.clear();
			mContentList = null;
		}

		if(mContentSizeList != null) {
			mContentSizeList.clear();
			mContentSizeList = null;
		}

		if(mContentTypeList != null) {
			mContentTypeList.clear();
			mContentTypeList = null;
		}

		if(mTitleList != null) {
			mTitleList.clear();
			mTitleList = null;
		}
	}

	private void checkStorageable(Context ctx, Uri uri) {
        // Only the first row's msg_box is read; a null or empty cursor leaves mStorageAble
        // unchanged.
        Cursor mCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, new String[] {"msg_box"}, null, null, null);

		if (mCursor == null)
			return;

		if (mCursor.getCount() == 0) {
			mCursor.close();
			return;
		}

		mCursor.moveToNext();

		int msgbox = mCursor.getInt(mCursor.getColumnIndexOrThrow("msg_box"));

		if(msgbox == Mms.MESSAGE_BOX_INBOX) {
			mStorageAble= STORAGE_ABLE;
		} else {
			mStorageAble = NOTSTORAGE_ABLE;
		}

		mCursor.close();
	}

	private void makeContentsListFromMsg(Context ctx, Uri uri) {
		Cursor mCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, new String[] { Mms._ID, Part.MSG_ID},null, null, null);

		if (mCursor == null)
			return;

		if (mCursor.getCount() == 0) {
			mCursor.close();
			return;
		}

		mCursor.moveToNext();

		int pid = mCursor.getInt(mCursor.getColumnIndexOrThrow(Part._ID));
		int mid = mCursor.getInt(mCursor.getColumnIndexOrThrow(Part.MSG_ID));

		mCursor.close();

		Uri mMsguri = Uri.parse("content://mms/" + mid);

		mUri = mMsguri.toString();

		mCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), Uri.parse("content://mms/"+ mid), new String[] { Mms.DATE }, null, null, null);

		if (mCursor == null)
			return;

		if (mCursor.getCount() == 0) {
			mCursor.close();
			return;
		}

		mCursor.moveToNext();

		// For example, a stored value of 120 seconds becomes 120000 milliseconds.
		mDate = mCursor.getLong(0) * 1000; // sec -> msec

		mCursor.close();

		GenericPdu pdu;
		SlideshowModel mSlideshow;

		try {
			PduPersister p = PduPersister.getPduPersister(ctx);
			pdu = p.load(mMsguri);
			MultimediaMessagePdu msg = (MultimediaMessagePdu) pdu;
			mSlideshow = SlideshowModel.createFromPduBody(ctx, msg.getBody());

			// The maps are allocated only when the slideshow has at least one slide; otherwise
			// they stay as they were.
			if (mSlideshow.size() > 0) {
				if (mContentList == null)
					mContentList = new HashMap<Integer, Uri>();
				if (mTitleList == null)
					mTitleList = new HashMap<Integer, String>();

				if (mContentSizeList == null)
					mContentSizeList = new HashMap<Uri, Integer>();

				if (mContentTypeList == null)
					mContentTypeList = new HashMap<Uri, Integer>();
			}

			for (Iterator<SlideModel> i = mSlideshow.iterator(); i.hasNext();) {
				SlideModel slide = i.next();
				for (Iterator<MediaModel> j = slide.iterator(); j.hasNext();) {
					MediaModel media = j.next();
					if (media.isImage() || media.isVideo() || media.isAudio()) {
						// mSize is passed as the position before it is incremented, so positions
						// run 0, 1, 2 in slide order. The increment also happens when the part
						// query finds no row, and that position then has no entry.
						makeContentsListFromPart(ctx, media.getUri(), pid, mSize);
						mSize++;
					}
				}
			}
		} catch (MmsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The selection restricts the query to parts that have stored data and are not vCard or
	 * vCalendar. The title drops everything from the last dot onward, so "clip.v2.mp4" becomes
	 * "clip.v2".
	 */
	private void makeContentsListFromPart(Context ctx, Uri uri, int pid, int position) {
		Cursor mCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(),
				uri, new String[] { Part._ID, Part.NAME, Part.FILENAME,
						Part.CONTENT_LOCATION, Part.CONTENT_TYPE }, makeSelection(), null, null);
		if (mCursor == null)
			return;

		if (mCursor.getCount() == 0) {
			mCursor.close();
			return;
		}

		mCursor.moveToNext();

		int _id = mCursor.getInt(mCursor.getColumnIndexOrThrow(Part._ID));
		String ctype = mCursor.getString(mCursor
				.getColumnIndexOrThrow(Part.CONTENT_TYPE));

		String name = mCbpersister.makeContentId(mCursor);

		// This marks the position of the part whose Uri built this object, so a viewer can start
		// on it.
		if (pid == _id)
			mCurPosition = position;

		mContentList.put(new Integer(position), uri);

		mContentSizeList.put(uri, new Integer(getMediaSize(ctx, uri)));

		mContentTypeList.put(uri, new Integer(getContentType(ctype)));

		if(name.contains(".")){
			mTitleList.put(new Integer(position), name.substring(0, name.lastIndexOf(".")));
		}else{
			mTitleList.put(new Integer(position), name);
		}

		mCursor.close();
	}

	/**
	 * Reads only the first row. When the SIZE column reports 0, the size is measured from the
	 * stream instead. date_modified is in seconds, so it is scaled to milliseconds.
	 */
	private void makeContentsListFromMedia(Context ctx, Uri uri) {
		Cursor mCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, new String[] { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, "date_modified", "mime_type" }, null, null, null);

		if (mCursor == null)
			return;

		if (mCursor.getCount() == 0) {
			mCursor.close();
			return;
		}

		if (mContentList == null)
			mContentList = new HashMap<Integer, Uri>();

		if (mTitleList == null)
			mTitleList = new HashMap<Integer, String>();

		if (mContentSizeList == null)
			mContentSizeList = new HashMap<Uri, Integer>();

		if (mContentTypeList == null)
			mContentTypeList = new HashMap<Uri, Integer>();

		mCursor.moveToNext();

		String name = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));

		int size = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));

		String ctype = mCursor.getString(mCursor.getColumnIndexOrThrow("mime_type"));

		mCurPosition = 0;

		// Boxed keys compare by value, so this autoboxed 0 matches the new Integer(position)
		// lookups in the getters.
		mContentList.put(mCurPosition, uri);

		mTitleList.put(mCurPosition, name);

		mContentSizeList.put(uri,(size == 0)? getMediaSize(ctx,uri) : size);

		mContentTypeList.put(uri, getContentType(ctype));

		mDate = mCursor.getLong(mCursor.getColumnIndexOrThrow("date_modified")) * 1000; // sec -> msec

		mSize++;

		mCursor.close();
	}

    /**
     * InputStream.available() is only an estimate of the bytes readable without blocking, so the
     * result can be below the real size. A null Uri or any open or read failure yields 0.
     */
    private int getMediaSize(Context ctx, Uri uri) {
        int inSize = 0;
        InputStream mIs = null;

        if (uri != null) {
            try {
                mIs = ctx.getContentResolver().openInputStream(uri);
                if (mIs != null)
                    inSize = mIs.available();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (mIs != null)
                    try {
                        mIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return inSize;
    }

	/**
	 * The image and video prefix checks are case-sensitive, and only "application/ogg" is compared
	 * ignoring case. For example, "image/gif" gives 2, "image/png" gives 1, "video/3gpp" gives 3,
	 * "APPLICATION/OGG" gives 4, and "text/plain" gives 0.
	 */
	private int getContentType(String ctype) {

		int retVal = NOT_SUPORTTED_CONTENTS;
		if( ctype.startsWith("image/") ) {
			if(ctype.equals("image/gif")) {
				retVal = ANIMATED_IMAGES_CONTENTS;
			} else {
				retVal = IMAGES_CONTENTS;
			}
		} else if( ctype.startsWith("video/") ) {
			retVal = VIDEO_CONTENTS;
		} else if( ctype.startsWith("audio/") || ctype.equalsIgnoreCase("application/ogg") ) {
			retVal = AUDIO_CONTENTS;
		}

		return retVal;
	}

	/**
	 * Builds a WHERE clause requiring a non-null data column and a content type that differs from
	 * each of the four vCard and vCalendar spellings. Each comparison is an exact, case-sensitive
	 * string match.
	 */
	private String makeSelection() {
		StringBuilder mBuffer = new StringBuilder();
		mBuffer.append(" ( ");
		{
			mBuffer.append(Part._DATA);
			mBuffer.append(" is not null ");
		}
		mBuffer.append(" ) ");
		mBuffer.append(" AND ");
		mBuffer.append(" ( ");
		{
			mBuffer.append(Part.CONTENT_TYPE);
			mBuffer.append(" != ");
			mBuffer.append("'");
			mBuffer.append("text/x-vCard");
			mBuffer.append("'");
			mBuffer.append(" AND ");
			mBuffer.append(Part.CONTENT_TYPE);
			mBuffer.append(" != ");
			mBuffer.append("'");
			mBuffer.append("text/x-v_card");
			mBuffer.append("'");
			mBuffer.append(" AND ");
			mBuffer.append(Part.CONTENT_TYPE);
			mBuffer.append(" != ");
			mBuffer.append("'");
			mBuffer.append("text/x-vcard");
			mBuffer.append("'");
			mBuffer.append(" AND ");
			mBuffer.append(Part.CONTENT_TYPE);
			mBuffer.append(" != ");
			mBuffer.append("'");
			mBuffer.append("text/x-vCalendar");
			mBuffer.append("'");
		}
		mBuffer.append(" ) ");
		return mBuffer.toString();
	}
}
