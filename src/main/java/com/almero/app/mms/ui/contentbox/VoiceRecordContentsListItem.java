/*
 * A list row view for one voice recording, showing a play or pause icon, title, size, creation
 * time, duration and an attach button. Binding chooses the icon by comparing the row's media id
 * with the current play id. In delete mode it shows a checkbox whose state is read from and
 * written to an external listener, keyed by cursor position. The attach button returns the
 * recording's media URI as the result of the hosting Activity and closes it, so the context must
 * be an Activity. A duration stored as a negative number is loaded later through the shared
 * VoiceRecordDurationLoader.
 */
package com.almero.app.mms.ui.contentbox;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.contentbox.VoiceRecordContentsActivity.Mode;
import com.almero.app.mms.ui.msgbox.OnCheckedChangeListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VoiceRecordContentsListItem extends LinearLayout {
    private View mCheckBoxLayout;
    private CheckBox mCheckBox;
    private ImageView mPlayButton;
    private ImageView mStopButton;
    private TextView mTitle;
    private TextView mSize;
    private TextView mCreateTime;
    private TextView mDuration;
    private ImageView mAttachButton;

    private Context mContext;
    private VoiceRecordContentsItem mItem;

    public VoiceRecordContentsListItem(Context context) {
        super(context);
        mContext = context;
    }

    public VoiceRecordContentsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public VoiceRecordContentsListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPlayButton = (ImageView) findViewById(R.id.play_icon);
        mStopButton = (ImageView) findViewById(R.id.stop_icon);
        mAttachButton = (ImageView) findViewById(R.id.record_attach);
        mTitle = (TextView) findViewById(R.id.record_title);
        mSize = (TextView) findViewById(R.id.record_size);
        mCreateTime = (TextView) findViewById(R.id.record_createTime);
        mDuration = (TextView) findViewById(R.id.record_duration);
        mCheckBox = (CheckBox) findViewById(R.id.record_checkbox);
        mCheckBoxLayout = findViewById(R.id.record_checkbox_layout);
    }

    /**
     * VoiceRecordContentsListchildView is the row's cursor position, and it is used as the
     * checkbox key. mCheckedChangeListener must be non-null in delete mode, because it is called
     * without a check.
     */
    public void bindVoiceRecordContentsList(ViewGroup parent, VoiceRecordContentsItem vItem, long playItemPosition, final Mode mode,
            final int VoiceRecordContentsListchildView, final VoiceRecordDurationLoader asyncVoiceRecordDurationLoader, final OnCheckedChangeListener mCheckedChangeListener) {
        mItem = vItem;
        boolean currFlag = false;
        // The play id is cast to int before it is compared with the row's int id.
        if (mItem.getId() == (int) playItemPosition) {
            currFlag = true;
        }
        mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.message_list_btn_play));
        mStopButton.setImageDrawable(getResources().getDrawable(R.drawable.message_list_btn_pause));

        if (currFlag) {
            mPlayButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.VISIBLE);
        } else {
            mPlayButton.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.GONE);
        }

        // Normal mode hides and unchecks the checkbox so a reused row view does not keep a stale
        // selection.
        if (mode == Mode.ACTION_NORMAL) {
            mAttachButton.setVisibility(View.VISIBLE);
            mCheckBox.setVisibility(View.GONE);
            mCheckBox.setChecked(false);
            if (mCheckBoxLayout != null)
                mCheckBoxLayout.setVisibility(View.GONE);

            mPlayButton.setEnabled(true);
            mStopButton.setEnabled(true);
        } else if (mode == Mode.ACTION_DELETE) {
            mAttachButton.setVisibility(View.GONE);
            mCheckBox.setVisibility(View.VISIBLE);
            // The position is stored on the checkbox so the key listener reads the current row,
            // not a value captured when an earlier row was bound.
            mCheckBox.setTag(VoiceRecordContentsListchildView);
            mCheckBox.setChecked(mCheckedChangeListener.isCheckedPosition(VoiceRecordContentsListchildView));
            if (mCheckBoxLayout != null)
                mCheckBoxLayout.setVisibility(View.VISIBLE);

            mCheckBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;

                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // the enter key is always consumed here
                        ret = true;
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (mCheckedChangeListener != null) {
                                int position = (Integer) mCheckBox.getTag();
                                mCheckedChangeListener.onCheckedChanged(position, !mCheckedChangeListener.isCheckedPosition(position));
                            }
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            v.setPressed(true);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // Toggles the selection on key release but returns false, which leaves the
                        // event to the view's own key handling.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            int position = (Integer) mCheckBox.getTag();
                            mCheckedChangeListener.onCheckedChanged(position, !mCheckedChangeListener.isCheckedPosition(position));
                        }
                        break;
                    default:
                        break;
                    }
                    return ret;
                }
            });
            // Playback controls are disabled while rows are being selected for deletion.
            mPlayButton.setEnabled(false);
            mStopButton.setEnabled(false);
        }

        mTitle.setText(mItem.getTitle());
        mSize.setText(getSize(mItem.getSize()));
        // DATE_ADDED is in seconds. Multiplying by 1000L keeps the product a long; for example
        // 1700000000 * 1000 would overflow an int.
        mCreateTime.setText(getCreateTime(mItem.getCreateTime() * 1000L));

        // The row's content URI is built from the external audio table and its id; the duration
        // logic is in setRecordDurtion.
        setRecordDurtion(mDuration, ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, mItem.getId()), mItem.getDuration(), parent, asyncVoiceRecordDurationLoader);
        mAttachButton.setImageDrawable(getResources().getDrawable(R.drawable.message_list_btn_icon));
        mAttachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, mItem.getId()));
                ((Activity)mContext).setResult(Activity.RESULT_OK, intent);
                ((Activity)mContext).finish();
            }
        });
    }

    /**
     * The two values passed to the format are whole minutes and the remaining seconds. When both
     * are zero, the seconds value becomes 1, so a short clip shows one second. For example, 65500
     * ms gives 1 and 5, and 800 ms gives 0 and 1.
     */
    public static String getDurationString(Context context, int vDurationObj) {
        String durationFormat = context.getString(R.string.timer_format);

        return String.format(durationFormat,
                vDurationObj / 1000 / 60,
                (vDurationObj / 1000 / 60 == 0 && vDurationObj / 1000 % 60 == 0) ? 1 : vDurationObj / 1000 % 60);
    }

    private String getCreateTime(long lDate) {
        Calendar lCalInstance = Calendar.getInstance();
        lCalInstance.setTimeInMillis(lDate);
        // Formats in the default time zone and locale with a fixed pattern.
        SimpleDateFormat lformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return lformat.format(lCalInstance.getTime());
    }

    private String getSize(int size) {
        StringBuilder builder = new StringBuilder();

        // Integer division truncates to whole kilobytes, and anything under 1024 bytes shows as
        // 1KB; for example, 5000 gives 4KB and 500 gives 1KB.
        builder.append(Integer.toString(size / 1024 == 0 ? 1 : size / 1024));
        builder.append("KB");

        return builder.toString();
    }

    /**
     * A duration of 0 shows "Unknown". A positive duration is shown with 500 ms added so it rounds
     * to the nearest second; for example, 1499 becomes 1999 and shows 1 second, and 1500 becomes
     * 2000 and shows 2. A negative duration keeps "00:00" and asks the loader to fetch it, with
     * the URI stored as the view's tag.
     */
    private void setRecordDurtion(TextView vTextView, Uri vUri, int vDurationObj, ViewGroup vparent, VoiceRecordDurationLoader asyncVoiceRecordDurationLoader) {
        if (vUri != null) {
            vTextView.setTag(vUri);
            vTextView.setText("00:00");
            if (vDurationObj == 0) {
                vTextView.setText("Unknown");
            } else if (vDurationObj > 0) {
                vTextView.setText(getDurationString(mContext, vDurationObj + 500));
            } else {
                asyncVoiceRecordDurationLoader.voiceRecordDurationInfoLoad(vUri, vparent);
            }
        }
    }
}
