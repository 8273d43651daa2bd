/*
 * Loads the message's slideshow once in onCreate and finishes at once when it is missing or empty.
 * Playback runs on one delayed handler message: showSlide draws a slide and schedules that
 * message, and the handler calls showSlide for the next slide or stops play. mPlaying and mResumed
 * both gate scheduling, so the slides advance only while the activity is in the foreground and not
 * paused by the user. Each slide replaces and recycles the previous slide's bitmap.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

/**
 * Plays the slideshow of a saved MMS (the intent's data Uri): each slide's image and text shown
 * for the slide's duration, then the next, stopping on the last. Prev, pause/play and next step
 * through it by hand. "slideshow_type" "slide_preview" marks a preview of a message being
 * written.
 */
public class SlideshowActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SlideshowActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String EXTRA_SLIDESHOW_TYPE = "slideshow_type";
    public static final String TYPE_SLIDE_PREVIEW = "slide_preview";

    private static final int MSG_NEXT_SLIDE = 1;

    private SlideshowModel mSlideshow;
    /**
     * Stays -1 until the first slide is shown; scheduleNext checks for it so no timer starts
     * before there is a slide.
     */
    private int mCurrent = -1;
    private boolean mPlaying;
    /**
     * onCreate's showSlide(0) runs before onResume while this is still false, so the first timer
     * is started by onResume and not by onCreate.
     */
    private boolean mResumed;

    private TextView mPageView;
    private ImageView mImageView;
    private TextView mTextView;
    private Button mPauseButton;
    private Bitmap mBitmap;

    /**
     * Each MSG_NEXT_SLIDE moves one slide on; on the last slide it stops play, and setPlaying's
     * own scheduleNext then returns early because mPlaying is false.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NEXT_SLIDE) {
                if (mCurrent + 1 < mSlideshow.size()) {
                    showSlide(mCurrent + 1);
                } else {
                    setPlaying(false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri msgUri = getIntent().getData();
        if (DEBUG) Log.d(TAG, "slideshow: " + msgUri);
        try {
            // A missing data Uri leaves the model null, which takes the toast-and-finish path
            // below.
            mSlideshow = (msgUri == null) ? null : SlideshowModel.createFromMessageUri(this, msgUri);
        } catch (MmsException e) {
            Log.e(TAG, "Cannot load the slideshow of " + msgUri + ": " + e);
            mSlideshow = null;
        }
        // Finishes before the layout is set, so the view fields stay null only on this path, where
        // no other method runs.
        if (mSlideshow == null || mSlideshow.size() == 0) {
            Toast.makeText(this, R.string.slideshow_cannot_play, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.slideshow);
        boolean preview = TYPE_SLIDE_PREVIEW.equals(getIntent().getStringExtra(EXTRA_SLIDESHOW_TYPE));
        setTitle(preview ? R.string.slideshow_preview_title : R.string.str_slideshow);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPageView = (TextView) findViewById(R.id.page);
        mImageView = (ImageView) findViewById(R.id.slide_image);
        mTextView = (TextView) findViewById(R.id.slide_text);
        mPauseButton = (Button) findViewById(R.id.pause);
        mPauseButton.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);

        // Set before showSlide so the button reads pause, though the timer itself waits for
        // onResume.
        mPlaying = true;
        showSlide(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        scheduleNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // Dropping the pending step keeps the show from advancing while hidden; onResume schedules
        // again with the current slide's full duration, so a paused slide restarts its time.
        mHandler.removeMessages(MSG_NEXT_SLIDE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_NEXT_SLIDE);
        releaseBitmap();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.prev) {
            if (mCurrent > 0) {
                showSlide(mCurrent - 1);
            }
        } else if (id == R.id.next) {
            if (mCurrent + 1 < mSlideshow.size()) {
                showSlide(mCurrent + 1);
            }
        } else if (id == R.id.pause) {
            if (mPlaying) {
                setPlaying(false);
            } else {
                // Play on the last slide starts over.
                if (mCurrent + 1 >= mSlideshow.size()) {
                    mPlaying = true;
                    showSlide(0);
                }
                setPlaying(true);
            }
        }
    }

    boolean isPlaying() {
        return mPlaying;
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        mPauseButton.setText(playing ? R.string.slideshow_pause : R.string.slideshow_play);
        // Removing before scheduling keeps at most one step pending, and every call gives the
        // current slide its whole duration again.
        mHandler.removeMessages(MSG_NEXT_SLIDE);
        scheduleNext();
    }

    /** Shows one slide and, while playing, times the step to the next one. */
    private void showSlide(int index) {
        mCurrent = index;
        SlideModel slide = mSlideshow.get(index);

        mPageView.setText(getString(R.string.slideshow_page, index + 1, mSlideshow.size()));

        // The view lets go of the old bitmap before releaseBitmap recycles it, so it never draws a
        // recycled bitmap.
        mImageView.setImageDrawable(null);
        // Runs even when the new slide has no image, so an image from the slide before is not
        // kept.
        releaseBitmap();
        if (slide.hasImage()) {
            mBitmap = slide.getImage().getBitmap();
        }
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
            mImageView.setVisibility(View.VISIBLE);
        } else {
            mImageView.setVisibility(View.GONE);
        }

        if (slide.hasText()) {
            mTextView.setText(slide.getText().getText());
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setText(null);
            mTextView.setVisibility(View.GONE);
        }

        if (mPauseButton != null) {
            mPauseButton.setText(mPlaying ? R.string.slideshow_pause : R.string.slideshow_play);
        }
        // A manual prev or next while playing restarts the timer for the slide now shown.
        mHandler.removeMessages(MSG_NEXT_SLIDE);
        scheduleNext();
    }

    private void scheduleNext() {
        if (!mPlaying || !mResumed || mCurrent < 0) {
            return;
        }
        // The last slide stays for its duration too, then play stops on it.
        mHandler.sendEmptyMessageDelayed(MSG_NEXT_SLIDE, getDuration(mCurrent));
    }

    private int getDuration(int index) {
        // The delay is in milliseconds; a duration of 0 or less takes the configured minimum times
        // 1000, so a minimum of 2 gives a 2000 ms slide.
        int duration = mSlideshow.get(index).getDuration();
        // A slide that carries no duration of its own lasts the shortest slide time.
        return (duration > 0) ? duration : MmsConfig.getMinimumSlideElementDuration() * 1000;
    }

    private void releaseBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
