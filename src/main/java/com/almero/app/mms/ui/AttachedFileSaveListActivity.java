/*
 * Shows one message's saveable parts as a checkable list and copies the checked ones to external
 * storage. onCreate reads the message Uri, leaving at once if there is none, then queries the
 * message's part rows into the adapter. Checked rows are kept as list positions in
 * mCheckedPositions, which also sets whether the confirm button is enabled. On confirm,
 * saveCheckedParts turns the positions back into part Uris through the adapter's cursor and passes
 * them one at a time to ContentBoxPersister; showResult maps the result code to a toast, and only
 * full success closes the screen with RESULT_OK. getMessageUri, getTitleResId and the two
 * selection methods are the points a subclass overrides to list a different set of parts.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.almero.app.mms.FileExistException;
import com.almero.app.mms.MemoryException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.msgbox.OnCheckedChangeListener;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Lists the parts of one MMS ("msg_uri" extra) that can be saved to the memory card (images,
 * video, audio, vCards, vCalendars), with a checkbox each; confirm copies the checked parts out
 * through ContentBoxPersister.
 */
public class AttachedFileSaveListActivity extends Activity implements OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "AttachedFileSaveListActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String EXTRA_MSG_URI = "msg_uri";

    /** The part columns the adapter and ContentBoxPersister.makeContentId read. */
    static final String[] PART_PROJECTION = {
        "_id", "mid", "ct", "name", "fn", "cl"
    };

    /**
     * Image, video and audio are matched by type prefix with LIKE; four more exact types are
     * compared lower-cased against MEDIA_SELECTION_ARGS in the same order as the placeholders.
     */
    private static final String MEDIA_SELECTION = "(ct LIKE 'image/%' OR ct LIKE 'video/%'"
            + " OR ct LIKE 'audio/%' OR LOWER(ct) IN (?, ?, ?, ?))";
    private static final String[] MEDIA_SELECTION_ARGS = {
        "application/ogg", "text/x-vcard", "text/x-v_card", "text/x-vcalendar"
    };

    private Uri mMsgUri;
    private ListView mListView;
    private AttachedFileSaveListAdapter mAdapter;
    private ConfirmButtonEF78 mConfirmButton;
    /**
     * Positions are kept sorted, so the saves run in list order whatever order the rows were
     * checked in.
     */
    private final TreeSet<Integer> mCheckedPositions = new TreeSet<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attached_file_lv_main);

        mMsgUri = getMessageUri();
        if (DEBUG) Log.d(TAG, "message: " + mMsgUri);
        // Without a message there are no parts to query, so the screen closes before the list or
        // the button is set up.
        if (mMsgUri == null) {
            finish();
            return;
        }

        NomalActionBar actionBar = new NomalActionBar((Activity) this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getString(getTitleResId()));

        mListView = (ListView) findViewById(R.id.attach_listview);
        mAdapter = new AttachedFileSaveListAdapter(this, mListView, queryParts()) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // The row takes the touch, so a tap anywhere on it goes through onItemClick.
                CheckBox check = (CheckBox) view.findViewById(R.id.attach_checkbox);
                check.setFocusable(false);
                check.setClickable(false);
            }
        };
        mAdapter.setCheckBoxListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Wraps the bottom layout, and its confirm action starts the save.
        mConfirmButton = new ConfirmButtonEF78(findViewById(R.id.bottom_delete_layout));
        mConfirmButton.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result = saveCheckedParts();
                showResult(result);
                // On failure the screen stays open so the user can change the choice; the toast
                // gives the reason.
                if (result == ContentBoxPersister.FILE_SAVE_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // Starts disabled, because nothing is checked yet.
        updateConfirmButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdapter is null when onCreate stopped early for lack of a message Uri.
        if (mAdapter != null) {
            // Swapping in a null cursor closes the part cursor before the adapter is torn down.
            mAdapter.changeCursor(null);
            mAdapter.destroy();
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

    /** The message whose parts are listed. */
    protected Uri getMessageUri() {
        return (Uri) getIntent().getParcelableExtra(EXTRA_MSG_URI);
    }

    protected int getTitleResId() {
        return R.string.str_save_attached_file;
    }

    /** Which parts of the message are listed, with getPartSelectionArgs. */
    protected String getPartSelection() {
        return MEDIA_SELECTION;
    }

    protected String[] getPartSelectionArgs() {
        return MEDIA_SELECTION_ARGS;
    }

    private Cursor queryParts() {
        // The part rows live under the message Uri's "part" path; they are sorted by seq, with _id
        // breaking ties.
        Uri partsUri = Uri.withAppendedPath(mMsgUri, "part");
        return SqliteWrapper.query(this, getContentResolver(), partsUri, PART_PROJECTION,
                getPartSelection(), getPartSelectionArgs(), "seq ASC, _id ASC");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the row flips its state through the same path as the checkbox listener.
        onCheckedChanged(position, !isCheckedPosition(position));
    }

    @Override
    public void onCheckedChanged(int position, boolean checked) {
        if (checked) {
            mCheckedPositions.add(position);
        } else {
            mCheckedPositions.remove(position);
        }
        // Redraws the rows so they show the new check state.
        mAdapter.notifyDataSetChanged();
        updateConfirmButton();
    }

    @Override
    public boolean isCheckedPosition(int position) {
        return mCheckedPositions.contains(position);
    }

    private void updateConfirmButton() {
        mConfirmButton.setConfirmEnabled(!mCheckedPositions.isEmpty());
    }

    /** The part Uris of the checked rows, in list order. */
    ArrayList<Uri> getCheckedPartUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Cursor cursor = mAdapter.getCursor();
        if (cursor == null) {
            return uris;
        }
        for (int position : mCheckedPositions) {
            if (cursor.moveToPosition(position)) {
                uris.add(Uri.parse("content://mms/part/"
                        + cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
            }
        }
        return uris;
    }

    /**
     * Saves every checked part; the first failure stops and is returned as one of
     * ContentBoxPersister's result codes.
     */
    int saveCheckedParts() {
        ArrayList<Uri> uris = getCheckedPartUris();
        if (uris.isEmpty()) {
            return ContentBoxPersister.NOT_SELECTED_FILE_TO_SAVE;
        }
        // External storage must be mounted before any part is tried.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return ContentBoxPersister.NOT_AVAILABLE_SDCARD;
        }
        ContentBoxPersister persister =
                ContentBoxPersister.getContentsBoxPersister(getApplicationContext());
        for (Uri uri : uris) {
            try {
                // Parts copied before a failure stay saved; the remaining parts are not tried.
                if (!persister.insertContentsToSdcard(uri)) {
                    return ContentBoxPersister.FILE_SAVE_FAILED;
                }
            } catch (MemoryException e) {
                return ContentBoxPersister.OUT_OF_MEMORY;
            } catch (FileExistException e) {
                return ContentBoxPersister.FILE_EXIST_CONTENT;
            } catch (IOException e) {
                Log.e(TAG, "cannot save " + uri + ": " + e);
                return ContentBoxPersister.FILE_SAVE_FAILED;
            }
        }
        return ContentBoxPersister.FILE_SAVE_OK;
    }

    private void showResult(int result) {
        int resId;
        // Any code not listed, including FILE_SAVE_FAILED, shows the general failure text.
        switch (result) {
            case ContentBoxPersister.FILE_SAVE_OK:
                resId = R.string.str_popup_msg_saved;
                break;
            case ContentBoxPersister.NOT_SELECTED_FILE_TO_SAVE:
                resId = R.string.str_not_selected_file;
                break;
            case ContentBoxPersister.NOT_AVAILABLE_SDCARD:
                resId = R.string.insert_sd_card;
                break;
            case ContentBoxPersister.OUT_OF_MEMORY:
                resId = R.string.contenxt_box_full;
                break;
            case ContentBoxPersister.FILE_EXIST_CONTENT:
                resId = R.string.str_popup_msg_fail_to_already_saved;
                break;
            default:
                resId = R.string.str_popup_msg_fail_to_save;
                break;
        }
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
