/*
 * Collects thread-level data from one cursor row: counts, snippets with their character sets,
 * type, error and attachment flags, the box type and the thread id. Every field is boxed and stays
 * null when the cursor lacks its column, so one class can serve queries with different
 * projections. The cursor constructor runs the superclass first and then reads its own columns,
 * ending with _id, which becomes the thread id. Only the character set, type, error and attachment
 * flag have setters; the other fields are fixed once built.
 */
package com.almero.app.mms.data.header;

import android.database.Cursor;
import android.provider.BaseColumns;

public class ThreadDataHeader extends CommonDataHeader {
	private Integer mMessageCount;
	private String mRecipientIds;
	private String mSnippet;
	private Integer mCharSet;
	private Integer mType;
	private Integer mError;
	private Integer mHasAttachment;
	
	/**
	 * The x_-prefixed columns, read into this group and the two groups around it, are separate
	 * from the plain message_count, snippet and snippet_cs columns above, and the code never
	 * merges them.
	 */
	private Integer mThreadMessageCount;
	private Integer mUnreadMessageCount;
	private Integer mRecycleMessageCount;
	private Long mThreadDate;
	private Integer mThreadRead;
	private String mThreadSnippet;
	private Integer mThreadCharSet;
	/**
	 * Read from x_msg_box, not msg_box, and returned by the getBoxType override.
	 */
	private Integer mBoxType;
	
	private Integer mDraftMessageCount;
	private Integer mRsvMessageCount;
	private Integer mFailedMessageCount;
	
	public ThreadDataHeader() {
		init();
	}
	
	public ThreadDataHeader(Cursor cursor) {
		super(cursor);
		init(cursor);
	}
	
	private void init() {
		mMessageCount = null;
		mRecipientIds = null;
		mSnippet = null;
		mCharSet = null;
		mType = null;
		mError = null;
		mHasAttachment = null;
		
		mThreadMessageCount = null;
		mRecycleMessageCount = null;
		mUnreadMessageCount = null;
		mThreadRead = null;
		mThreadDate = null;
		mThreadSnippet = null;
		mThreadCharSet = null;
		mBoxType = null;
		
		mDraftMessageCount = null;
		mRsvMessageCount = null;
		mFailedMessageCount = null;
	}
	
	/**
	 * A null cursor resets every field to null. Otherwise each column is found by name, so a
	 * missing or reordered column is handled; a negative index leaves that field null.
	 */
	private void init(Cursor cursor) {
		int mColumnIndex;
		if (cursor == null)
			init();
		else {
			mColumnIndex = cursor.getColumnIndex("message_count");
			if (mColumnIndex < 0)
				mMessageCount = null;
			else
				mMessageCount = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("recipient_ids");
			if (mColumnIndex < 0)
				mRecipientIds = null;
			else
				mRecipientIds = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("snippet");
			if (mColumnIndex < 0)
				mSnippet = null;
			else
				mSnippet = cursor.getString(mColumnIndex);
			
			// The snippet's character set comes from snippet_cs and is kept apart from
			// x_thread_snippet_cs, which goes with mThreadSnippet.
			mColumnIndex = cursor.getColumnIndex("snippet_cs");
			if (mColumnIndex < 0)
				mCharSet = null;
			else
				mCharSet = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("type");
			if (mColumnIndex < 0)
				mType = null;
			else
				mType = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("error");
			if (mColumnIndex < 0)
				mError = null;
			else
				mError = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("has_attachment");
			if (mColumnIndex < 0)
				mHasAttachment = null;
			else
				mHasAttachment = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_thread_message_count");
			if (mColumnIndex < 0)
				mThreadMessageCount = null;
			else
				mThreadMessageCount = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_unread_message_count");
			if (mColumnIndex < 0)
				mUnreadMessageCount = null;
			else
				mUnreadMessageCount = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_recycle_message_count");
			if (mColumnIndex < 0)
				mRecycleMessageCount = null;
			else
				mRecycleMessageCount = cursor.getInt(mColumnIndex);
			
			// The thread date is read as a long, unlike the int counts around it, so values beyond
			// the int range are kept.
			mColumnIndex = cursor.getColumnIndex("x_thread_date");
			if (mColumnIndex < 0)
				mThreadDate = null;
			else
				mThreadDate = cursor.getLong(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_thread_read");
			if (mColumnIndex < 0)
				mThreadRead = null;
			else
				mThreadRead = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_thread_snippet");
			if (mColumnIndex < 0)
				mThreadSnippet = null;
			else
				mThreadSnippet = cursor.getString(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_thread_snippet_cs");
			if (mColumnIndex < 0)
				mThreadCharSet = null;
			else
				mThreadCharSet = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_msg_box");
			if (mColumnIndex < 0)
				mBoxType = null;
			else
				mBoxType = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_draft_message_count");
			if (mColumnIndex < 0)
				mDraftMessageCount = null;
			else
				mDraftMessageCount = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_rsv_message_count");
			if (mColumnIndex < 0)
				mRsvMessageCount = null;
			else
				mRsvMessageCount = cursor.getInt(mColumnIndex);
			
			mColumnIndex = cursor.getColumnIndex("x_failed_message_count");
			if (mColumnIndex < 0)
				mFailedMessageCount = null;
			else
				mFailedMessageCount = cursor.getInt(mColumnIndex);
			
			// This runs after the superclass constructor, so the row's _id replaces any thread id
			// that constructor set. If the cursor has no _id column, the thread id is reset to
			// null even when the superclass had found one.
			mColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
			if (mColumnIndex < 0)
				mThreadId = null;
			else
				mThreadId = cursor.getLong(mColumnIndex);

		}
	}

	public Integer getMessageCount() {
		return mMessageCount;
	}

	public String getRecipientIds() {
		return mRecipientIds;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public Integer getCharSet() {
		return mCharSet;
	}
	
	/**
	 * Setters take primitives, so a field set here cannot go back to null except by building a new
	 * header.
	 */
	public void setCharSet(int charSet) {
		mCharSet = charSet;
	}

	public Integer getType() {
		return mType;
	}
	
	public void setType(int type) {
		mType = type;
	}

	public Integer getError() {
		return mError;
	}
	
	public void setError(int error) {
		mError = error;
	}

	public Integer getHasAttachment() {
		return mHasAttachment;
	}
	
	public void setHasAttachment(int hasAttachment) {
		mHasAttachment = hasAttachment;
	}

	public Integer getThreadMessageCount() {
		return mThreadMessageCount;
	}

	public Integer getUnreadMessageCount() {
		return mUnreadMessageCount;
	}

	public Integer getRecycleMessageCount() {
		return mRecycleMessageCount;
	}

	public Long getThreadDate() {
		return mThreadDate;
	}

	public Integer getThreadRead() {
		return mThreadRead;
	}

	public String getThreadSnippet() {
		return mThreadSnippet;
	}

	public Integer getThreadCharSet() {
		return mThreadCharSet;
	}

	/**
	 * Replaces the superclass box type with the x_msg_box value read in init(Cursor).
	 */
	@Override
	public Integer getBoxType() {
		return mBoxType;
	}

	public Integer getDraftMessageCount() {
		return mDraftMessageCount;
	}

	public Integer getRsvMessageCount() {
		return mRsvMessageCount;
	}

	public Integer getFailedMessageCount() {
		return mFailedMessageCount;
	}
}
