/*
 * Resolves one part Uri from the intent, sets the title from the part's content id, and decodes
 * the image scaled to the screen's pixel size. Any failure shows a toast and finishes. onDestroy
 * detaches and recycles the one bitmap this activity owns.
 */
package com.almero.app.mms.ui.contentbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ImageView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.IOException;

/**
 * Shows one image part of a message (the intent's part Uri, or the part whose row id is the
 * "content_id" extra) fitted to the screen, titled with the part's content id.
 */
public class CameraContentsViewActivity extends Activity {
    private static final String TAG = "CameraContentsViewActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String EXTRA_CONTENT_ID = "content_id";

    private ImageView mImageView;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_contents_view);
        mImageView = (ImageView) findViewById(R.id.camera_contents_image);

        Uri partUri = getIntent().getData();
        if (partUri == null) {
            // A missing extra gives -1, which fails the check below and ends the activity.
            long partId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1L);
            if (partId >= 0) {
                partUri = Uri.parse("content://mms/part/" + partId);
            }
        }
        if (DEBUG) Log.d(TAG, "part: " + partUri);
        if (partUri == null) {
            finish();
            return;
        }

        String contentId = ContentBoxPersister.getContentsBoxPersister(getApplicationContext())
                .getContentId(partUri);
        // Without a content id the title stays the default.
        if (contentId != null) {
            setTitle(contentId);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        try {
            // The display size in pixels is the box the decoded bitmap must fit inside.
            mBitmap = new ImageUtil(this).resizeImageInside(partUri, dm.widthPixels, dm.heightPixels);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + partUri + ": " + e);
            mBitmap = null;
        }
        if (mBitmap == null) {
            Toast.makeText(this, R.string.camera_contents_cannot_show, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mImageView.setImageBitmap(mBitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view drops the bitmap before it is recycled; mBitmap is null when onCreate finished
        // early.
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
