/*
 * Holds the fields of one audio media row: id, size, title, creation time, duration and MIME type.
 * The list adapter builds one per bound row, and the list item reads it to fill its views.
 */
package com.almero.app.mms.ui.contentbox;

public class VoiceRecordContentsItem {
    private int mId;
    private int mCreateTime;
    private int mDuration;
    private int mSize;
    private String mTitle;
    private String mMimeType;

    /**
     * The constructor takes its arguments in a different order from the fields. dateAdd is in
     * seconds, which the list item turns into milliseconds, and duration is in milliseconds.
     */
    public VoiceRecordContentsItem(int id, int size, String title, int dateAdd, int duration, String mimeType) {
        this.mId = id;
        this.mSize = size;
        this.mTitle = title;
        this.mCreateTime = dateAdd;
        this.mDuration = duration;
        this.mMimeType = mimeType;
    }

    public int getId() {
        return mId;
    }

    public int getSize() {
        return mSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getCreateTime() {
        return mCreateTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
