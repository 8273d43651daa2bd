/*
 * Binds a cursor of MediaStore audio rows to inflated list row views. For each row it copies the
 * needed columns into a VoiceRecordContentsItem and passes that to the row together with the play
 * id, the list mode, the cursor position, a shared duration loader and the checkbox listener. The
 * play id, mode and listener are stored fields, so changes made through the setters appear only
 * when rows are bound again. destroy must be called to shut down the duration loader.
 */
package com.almero.app.mms.ui.contentbox;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.contentbox.VoiceRecordContentsActivity.Mode;
import com.almero.app.mms.ui.msgbox.OnCheckedChangeListener;

public class VoiceRecordContentsListAdapter extends CursorAdapter {
    private Context mContext;
    private VoiceRecordDurationLoader asyncVoiceRecordDurationLoader = null;
    private LayoutInflater mInflater = null;
    private ViewGroup mParent;
    private long mPlayItem = -1;
    private Mode mMode = Mode.ACTION_NORMAL;
    private OnCheckedChangeListener mCheckedChangeListener = null;
    
    public VoiceRecordContentsListAdapter(Context context, ListView listView, Cursor c) {
        // Passing true asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        asyncVoiceRecordDurationLoader = new VoiceRecordDurationLoader(context);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Remembers the last parent given to newView; every bound row later passes it to the
        // duration loader.
        mParent = parent;
        return mInflater.inflate(R.layout.voicerecord_contents_listrow, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows that are not VoiceRecordContentsListItem views are left unbound.
        if (view instanceof VoiceRecordContentsListItem) {
            VoiceRecordContentsItem mVOiceRecordContentsItem = null;
            // getColumnIndexOrThrow throws if a column is missing, so the cursor's projection must
            // include _ID, SIZE, TITLE, DATE_ADDED, DURATION and MIME_TYPE.
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media._ID));
            int _size = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media.SIZE));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.TITLE));
            int date_added = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media.DATE_ADDED));
            int duration = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media.DURATION));
            String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE));
            mVOiceRecordContentsItem = new VoiceRecordContentsItem(_id, _size, title, date_added, duration, mime_type);

            ((VoiceRecordContentsListItem) view).bindVoiceRecordContentsList(mParent, mVOiceRecordContentsItem, mPlayItem, mMode, cursor.getPosition(), asyncVoiceRecordDurationLoader, mCheckedChangeListener);

            // In normal mode any touch listener left on a reused row view is cleared.
            if (mMode == Mode.ACTION_NORMAL) {
                ((VoiceRecordContentsListItem)view).setOnTouchListener(null);
            } else if (mMode == Mode.ACTION_DELETE) {
            }
        }
    }

    public void setCheckBoxListener(OnCheckedChangeListener checkedChangeListener) {
        mCheckedChangeListener = checkedChangeListener;
    }

    public long getPlayItem() {
        return mPlayItem;
    }

    /**
     * The value is compared with each row's media id, after a cast to int, to decide which row
     * shows the pause icon; the default is -1.
     */
    public void setPlayItem(long pos) {
        mPlayItem = pos;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }
    
    /**
     * Shuts down the shared duration loader; the adapter should not bind rows after this.
     */
    public void destroy() {
        if (asyncVoiceRecordDurationLoader != null) {
            asyncVoiceRecordDurationLoader.destroy();
        }
    }
}
