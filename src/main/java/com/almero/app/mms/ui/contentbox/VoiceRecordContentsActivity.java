/*
 * Lists audio files from external MediaStore storage, filtered by MIME type and maximum size. It
 * plays one of them at a time through a bound playback service and lets the user check several
 * files to delete. init wires the list, adapter, content observer and storage receiver, and
 * startVoiceRecordContentsListQuery loads rows in the background. onQueryComplete swaps in the
 * cursor and reapplies any checks saved across recreation. Service callbacks arrive on a binder
 * thread and are posted to mHandler, so playback state and row highlighting change only on the
 * main thread. Deletion goes from the delete menu item through startChoiceMode and ModeCallback to
 * ProcDeleteRecordFiles, which pauses the observer, deletes the checked files and then queries
 * again.
 */
package com.almero.app.mms.ui.contentbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.mms.ContentType;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.ui.msgbox.DragMultiCheckListener;
import com.almero.app.mms.ui.msgbox.OnCheckedChangeListener;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgListPopupWindow;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself in init as the list's item click listener, so onItemClick below handles taps in
 * both normal and selection mode.
 */
public class VoiceRecordContentsActivity extends Activity implements AdapterView.OnItemClickListener{
    private static final String TAG = "VoiceRecordContentsActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private BackgroundQueryHandler mBackgroundQueryHandler;
    /**
     * Tags the list query so a newer request can cancel a pending one and onQueryComplete can tell
     * which result arrived.
     */
    private static final int VOICERECORD_LIST_QUERY_TOKEN = 10;
    /**
     * Kept as a constant so the delete item id can serve as a case label in onOptionsItemSelected.
     */
    private static final int OPTION_MENU_DELETE = R.id.menu_delete;

    /**
     * The list's own divider height and drawable, saved in init before choice mode replaces the
     * drawable, so onDestroyActionMode can put them back.
     */
    private int mListDividerHeight;
    private Drawable mListDividerDrawable;
    private Context mContext = null;
    private LinearLayout mLinearLayoutNoContent;
    private DragMultiCheckListener mMultiCheckListener;

    private VoiceRecordContentsListView mVoiceRecordContentsList;
    private VoiceRecordContentsListAdapter mCursorAdapter = null;
    /**
     * Columns fetched for each audio row by the list query; the resulting cursor is handed to the
     * adapter in onQueryComplete.
     */
    private final String[] mediaSoundProjection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                                                   MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TITLE,
                                                   MediaStore.Audio.Media.DURATION,MediaStore.MediaColumns.MIME_TYPE,
                                                   MediaStore.Audio.Media.DATE_ADDED};

    private ContentObserver mObserver = null;
    private BroadcastReceiver mSDCardMountEventReceiver = null;

    /**
     * Dismissed and cleared in onStop whenever it is set.
     */
    private AlertDialog     dialog = null;
    private TextView mSelectTextView = null;

    /**
     * Current list mode; set to ACTION_DELETE while the selection action bar is open, and also
     * restored from saved state so restorePosition can reopen selection.
     */
    private Mode mActionMode = Mode.ACTION_NORMAL;
    private ActionMode mChoiceActionMode;

    private IVoicePlaybackService mService = null;
    /**
     * Id of the row highlighted when audio focus was lost; ABANDON_FOCUS stores it here and
     * REQUEST_FOCUS highlights it again.
     */
    private long playItem;
    /**
     * Uri passed to the most recent voicePlaying call; startNewPlayer opens this field rather than
     * its own argument.
     */
    private Uri mSelectedUri = null;
    /**
     * Checked positions read from saved state; held until the first query completes, because the
     * list has no rows before then, and cleared once applied.
     */
    private ArrayList<Integer> mCheckedListPositions = null;
    private ProgressDialog mDeleteDlog = null;

    private static final String LIST_MODE_KEY = "list_mode_key";
    private static final String LIST_CHECKED_KEY = "list_checked_key";
    /**
     * Message codes that mCallback posts to mHandler, one per service callback.
     */
    private static final int PLAY_COMPLETE = 0;
    private static final int REQUEST_FOCUS = 1;
    private static final int ABANDON_FOCUS = 2;

    /**
     * Language at creation time; onConfigurationChanged compares against it so localized titles
     * are rebuilt only when the language actually changes.
     */
    private String m_SettingLanguageString = null;
    
    private VoicePlayUtils.ServiceToken mToken;
    /**
     * On connect, wraps the binder in the service interface and registers mCallback so playback
     * events reach this activity; on disconnect mService becomes null, which is why every use
     * checks for null first.
     */
    private ServiceConnection osc = new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, IBinder obj) {
                mService = IVoicePlaybackService.Stub.asInterface(obj);
                try {
                    mService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            public void onServiceDisconnected(ComponentName classname) {
                mService = null;
            }
    };

    /**
     * These methods run on a binder thread, so each one only posts a message and leaves all
     * service calls and view updates to mHandler on the main thread.
     */
    private IVoicePlaybackServiceCallback mCallback = new IVoicePlaybackServiceCallback.Stub(){
        @Override
        public void onPlayCompleted() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = PLAY_COMPLETE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onRequestAudioFocus() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = REQUEST_FOCUS;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onAbandonAudioFocus() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = ABANDON_FOCUS;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can touch views.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Playback reached its end: stop, give up focus and clear the highlight, since -1
                // matches no row id.
                case PLAY_COMPLETE:
                    try {
                        if (mService == null) {
                            // A break inside the try leaves the whole switch, so the adapter and
                            // list are not updated once the service is gone.
                            break;
                        }
                        mService.stop();
                        mService.abandonAudioFocus();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCursorAdapter.setPlayItem(-1);
                    mVoiceRecordContentsList.invalidateViews();
                    break;
                // Focus regained: resume if paused, then re-highlight the row remembered in
                // playItem by ABANDON_FOCUS.
                case REQUEST_FOCUS:
                    try {
                        if (mService == null) {
                            break;
                        }
                        if (!mService.isPlaying()) mService.play();
                        mService.requestAudioFocus();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCursorAdapter.setPlayItem(playItem);
                    mVoiceRecordContentsList.invalidateViews();
                    break;
                // Focus lost: pause rather than stop so the same file can resume, and remember the
                // highlighted row before clearing it.
                case ABANDON_FOCUS:
                    try {
                        if (mService == null) {
                            break;
                        }
                        if (mService.isPlaying()) mService.pause();
                        mService.abandonAudioFocus();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    playItem = mCursorAdapter.getPlayItem();
                    mCursorAdapter.setPlayItem(-1);
                    mVoiceRecordContentsList.invalidateViews();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.voicerecord_contents_main);
        if (!isFinishing()) {
            init();

            if (savedInstanceState != null) {
                mCheckedListPositions = savedInstanceState.getIntegerArrayList(LIST_CHECKED_KEY);
                int mode = savedInstanceState.getInt(LIST_MODE_KEY, 0);
                // The saved value is Mode.value; any value above 0 means the selection mode was
                // open (ACTION_DELETE is 1).
                if(mode>0) {
                    mActionMode=Mode.ACTION_DELETE;
                }
            }
            // Started after mCheckedListPositions and mActionMode are restored, so restorePosition
            // in onQueryComplete sees them.
            startVoiceRecordContentsListQuery();
            initHeader();
            m_SettingLanguageString = getResources().getConfiguration().locale.getLanguage();
        }
    }

    private void initHeader() {
        NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getResources().getString(R.string.str_attach_music));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.showContentsState(mCursorAdapter.getCursor());
        }
        
        String SettingLanguageString = newConfig.locale.getLanguage();
        if (!m_SettingLanguageString.equals(SettingLanguageString)) {
            m_SettingLanguageString = SettingLanguageString;
            initHeader();
            setMultiCheckTitle();
            closeContextMenu();
            invalidateOptionsMenu();
        }        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
        if (mCursorAdapter != null) {
            if (mCursorAdapter.getCursor() != null) mCursorAdapter.getCursor().close();
            mCursorAdapter.destroy();
        }
        mCursorAdapter.setCheckBoxListener(null);

        unregisterObserver();
        unRegisterExternalStorageListener();
        mListDividerDrawable = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mService != null) {
                if (mService.isPlaying()) {
                    mService.pause();
                    mService.abandonAudioFocus();
                    mCursorAdapter.setPlayItem(-1);
                    mVoiceRecordContentsList.invalidateViews();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if ( keyCode == KeyEvent.KEYCODE_BACK
            && (keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
               event.startTracking();
               result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()){
            if (mCursorAdapter.getMode() != Mode.ACTION_NORMAL) {
                mCursorAdapter.setMode(Mode.ACTION_NORMAL);
                finishChoiceMode();
                mVoiceRecordContentsList.invalidateViews();
                return true;
            } else {
                try {
                    if (mService != null) {
                        if (mService.isPlaying()) {
                            stopPlaying();
                            mService.abandonAudioFocus();
                        }
                    } else {
                        VoiceRecordContentsActivity.this.finish();
                        return true;
                    }
                    VoiceRecordContentsActivity.this.finish();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                allItemRelease();
                mCursorAdapter.setMode(Mode.ACTION_NORMAL);
                finish();
                break;
            case OPTION_MENU_DELETE:
                try {
                    if (mService != null) {
                        if (mService.isPlaying()) stopPlaying();
                        mService.abandonAudioFocus();
                    } else {
                        break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mCursorAdapter.setPlayItem(-1);
                allItemRelease();
                mCursorAdapter.setMode(Mode.ACTION_DELETE);
                startChoiceMode(Mode.ACTION_DELETE);
                mVoiceRecordContentsList.invalidateViews();
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mCursorAdapter.getMode() == Mode.ACTION_NORMAL) {
            TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
            if(tmgr.getCallState()!=TelephonyManager.CALL_STATE_IDLE) {
                Toast.makeText(this, getString(R.string.error_play_line_busy), Toast.LENGTH_SHORT).show();
                return;
            }
            // Drops any choice mode so a playback tap leaves no checked state behind.
            if (mVoiceRecordContentsList.getChoiceMode() != AbsListView.CHOICE_MODE_NONE)
                mVoiceRecordContentsList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            if (voicePlaying(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))){
                if (mCursorAdapter.getPlayItem() != id) {
                    mCursorAdapter.setPlayItem(id);
                } else {
                    mCursorAdapter.setPlayItem(-1);
                }
            } else
                mCursorAdapter.setPlayItem(-1);
        } else {
            setMultiCheckTitle();
        }
        mVoiceRecordContentsList.invalidateViews();
    }
    
    /**
     * Drives the selection action bar, whose custom view shows the checked count and a popup
     * offering check all or release all; the delete action appears only when something is checked.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private View mMultiSelectActionBarView;
        private View mAccountSpinner;
        private MsgListPopupWindow mPopup;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.voice_check_mode_menu, menu);
            // Hidden at first; onPrepareActionMode shows it once at least one row is checked.
            menu.findItem(R.id.delete).setVisible(false);

            // Inflated once per callback instance and reused if the action mode is created again
            // with the same callback.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = (ViewGroup)LayoutInflater.from(VoiceRecordContentsActivity.this)
                        .inflate(R.layout.action_bar_custom_view, (ViewGroup) getWindow().getDecorView(), false);
            }

            mode.setCustomView(mMultiSelectActionBarView);

            mSelectTextView =
                (TextView)mMultiSelectActionBarView.findViewById(R.id.spinner_title);
            // A shadow radius of 0 removes any shadow layer from the title text.
            mSelectTextView.setShadowLayer(0, 0, 1, 0xFFFFFF);
            
            mAccountSpinner = mMultiSelectActionBarView.findViewById(R.id.title_layout);
            
            final MsgListPopupWindow popup = new MsgListPopupWindow(VoiceRecordContentsActivity.this,
                                                                    mAccountSpinner);
                                                                    
            mPopup = popup;
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popup.dismiss();
                    // The popup holds one entry at a time (set in onClick below), so choosing the
                    // release entry clears all checks and choosing the other entry checks all.
                    if (position == popup.getAdapter().getPosition(getString(R.string.str_check_release)) ) {
                        allItemRelease();
                    } else {
                        allItemCheck();
                    }
                    setMultiCheckTitle();
                }
            });
            
            popup.setAdapter();
            
            mAccountSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayAdapter<String> adapter = popup.getAdapter();
                    int checkedCount = mVoiceRecordContentsList.getCheckedItemCount();
                    // The entry is chosen each time the title is tapped. Example: with 3 rows all
                    // checked, the popup offers release; with 2 of 3 checked, it offers check all.
                    if (checkedCount==mCursorAdapter.getCursor().getCount()) {
                        adapter.clear();
                        adapter.add(getString(R.string.str_check_release));
                    } else {
                        adapter.clear();
                        adapter.add(getString(R.string.str_check_all));
                    }
                    // The popup opens only while the selection mode is active.
                    if (mActionMode.isChoiceMode()) {
                        popup.show();
                    }
                }
            });
            // Starts every selection session with no checks and in multiple-choice mode, with long
            // presses disabled.
            mVoiceRecordContentsList.clearChoices();

            mVoiceRecordContentsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mVoiceRecordContentsList.setOnItemLongClickListener(null);
            
            setMultiCheckTitle();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if(mPopup != null) mPopup.dismiss();

            mChoiceActionMode = null;
            mActionMode = Mode.ACTION_NORMAL;
            mCursorAdapter.setMode(mActionMode);
            mVoiceRecordContentsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mVoiceRecordContentsList.setDivider(mListDividerDrawable);
            mVoiceRecordContentsList.setDividerHeight(mListDividerHeight);
            allItemRelease();

            mVoiceRecordContentsList.setOnTouchListener(null);
            invalidateOptionsMenu();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (mMultiSelectActionBarView == null) {
                ViewGroup v =
                    (ViewGroup)LayoutInflater.from(VoiceRecordContentsActivity.this)
                    .inflate(R.layout.action_bar_custom_view, null);

                mode.setCustomView(v);
            }

            int checkedCount = mVoiceRecordContentsList.getCheckedItemCount();

            final boolean hasCheckedItems = checkedCount != 0;

            // Relies on mSelectTextView having been set in onCreateActionMode.
            mSelectTextView.setText(getString(R.string.str_list_multi_title, checkedCount));

            switch (mActionMode) {
                case ACTION_NORMAL:
                    break;
                case ACTION_DELETE:
                    menu.findItem(R.id.delete).setVisible(
                        hasCheckedItems);
                    break;
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    new ProcDeleteRecordFiles().execute();
                    break;
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            if(mVoiceRecordContentsList.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
                if(mVoiceRecordContentsList.getCheckedItemPositions() != null){
                    SparseBooleanArray checkArray=mVoiceRecordContentsList.getCheckedItemPositions();
                    int count=checkArray.size();
                    ArrayList<Integer> checked = new ArrayList<Integer>();
                    for (int index = 0; index < count; index++) {
                        if (checkArray.valueAt(index)) {
                            int key = checkArray.keyAt(index);
                            checked.add(key);
                        }
                    }
                    outState.putIntegerArrayList(LIST_CHECKED_KEY, checked);
                    outState.putInt(LIST_MODE_KEY, mActionMode.value);
                }
            } else {
                // Outside multiple-choice mode no saved positions are kept.
                mCheckedListPositions=null;
            }
        }
    }

    /**
     * When the service is not connected, binds and keeps the token; if binding gave no token, the
     * screen cannot play audio and finishes.
     */
    private void bindService() {
        if (mService == null) {
            mToken = VoicePlayUtils.bindToService(this, osc);
        }
        if (mToken == null) {
            this.finish();
        }
    }

    /**
     * Unbinds through the token, then unregisters mCallback on the interface still held, then
     * drops the reference so later calls see null.
     */
    private void unbindService() {
        VoicePlayUtils.unbindFromService(mToken);
        try {
            if (mService != null) {
                mService.unregisterCallback(mCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mService = null;
    }

    /**
     * Called after every query; acts only once because it clears mCheckedListPositions. Positions
     * past the current row count are skipped. Example: saved [0, 7] with 5 rows checks only row 0.
     */
    private void restorePosition() {
        if (mCheckedListPositions != null && mActionMode.isChoiceMode()) {
            mCursorAdapter.setMode(Mode.ACTION_DELETE);
            startChoiceMode(Mode.ACTION_DELETE);
            if (mVoiceRecordContentsList.getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE)
                mVoiceRecordContentsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            Iterator<Integer> iter = mCheckedListPositions.iterator();
            if(mVoiceRecordContentsList.getAdapter() != null) {
                int totalCount=mVoiceRecordContentsList.getAdapter().getCount();
                while (iter.hasNext()) {
                    int pos = iter.next();
                    if (pos < totalCount) mVoiceRecordContentsList.setItemChecked(pos, true);
                }
            }
            mCheckedListPositions = null;
            setMultiCheckTitle();
            invalidateOptionsMenu();
        }
    }

    /**
     * Clears every check and redraws the visible rows.
     */
    private void allItemRelease() {
        mVoiceRecordContentsList.clearChoices();

        mVoiceRecordContentsList.invalidateViews();
    }

    /**
     * Clears first, then checks positions 0 to count-1, with count taken from the adapter's
     * cursor. The list must be in multiple-choice mode or setItemChecked would not keep several
     * checks.
     */
    private void allItemCheck() {
        allItemRelease();
        if (mVoiceRecordContentsList.getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE)
            mVoiceRecordContentsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        int count = mCursorAdapter.getCursor().getCount();
        for (int index = 0; index < count; index++) {
            mVoiceRecordContentsList.setItemChecked(index, true);
        }

        mVoiceRecordContentsList.invalidateViews();
    }

    /**
     * The adapter starts with a null cursor and receives rows in onQueryComplete. The divider is
     * read here before choice mode can replace it, and the observer and storage receiver
     * registered here are released in onDestroy.
     */
    private void init() {
        mContext = this;
        mLinearLayoutNoContent = (LinearLayout)findViewById(R.id.layout_no_content);

        mVoiceRecordContentsList = (VoiceRecordContentsListView)findViewById(R.id.record_contentslist);
        mVoiceRecordContentsList.setOnItemClickListener(this);

        mListDividerDrawable = mVoiceRecordContentsList.getDivider();
        mListDividerHeight = mVoiceRecordContentsList.getDividerHeight();
        mVoiceRecordContentsList.setFooterDividersEnabled(true);

        mCursorAdapter = new VoiceRecordContentsListAdapter(this, mVoiceRecordContentsList, null);
        mVoiceRecordContentsList.setAdapter(mCursorAdapter);
        mVoiceRecordContentsList.setItemsCanFocus(true);
        mCursorAdapter.setCheckBoxListener(mCheckedChangeListener);

        mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());

        registerObserver();
        registerExternalStorageListener();
    }

    /**
     * Cancels a pending query with the same token so only the latest result is applied; rows come
     * newest-modified first.
     */
    private void startVoiceRecordContentsListQuery() {
        mBackgroundQueryHandler.cancelOperation(VOICERECORD_LIST_QUERY_TOKEN);
        mBackgroundQueryHandler.startQuery(VOICERECORD_LIST_QUERY_TOKEN, null,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mediaSoundProjection, makeSelection()
                , null, // selection args
                MediaStore.Audio.Media.DATE_MODIFIED + " DESC ");
    }

    /**
     * Created on the main thread in init, so onQueryComplete runs there and may update views
     * directly.
     */
    private class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            switch (token) {
                case VOICERECORD_LIST_QUERY_TOKEN:
                    // Updates the empty-content view, clears the highlight because the row set may
                    // have changed, swaps in the new cursor, and only then restores saved checks,
                    // since they need the rows.
                    if (mCursorAdapter != null) {
                        showContentsState(cursor);
                        mCursorAdapter.setPlayItem(-1);
                        mCursorAdapter.changeCursor(cursor);
                        restorePosition();
                        invalidateOptionsMenu();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any change at or below the external audio uri (descendants included) triggers a new query;
     * the observer's Handler is created on the calling thread, so onChange runs there.
     */
    private void registerObserver() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                startVoiceRecordContentsListQuery();
            }
        });
    }

    private void unregisterObserver() {
        if (mObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Registers once; when external storage is ejected, unmounted or shared, shows an error and
     * finishes, since the listed files can no longer be reached.
     */
    private void registerExternalStorageListener() {
        if (mSDCardMountEventReceiver == null) {
            mSDCardMountEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                            action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                            action.equals(Intent.ACTION_MEDIA_SHARED)) {
                            Toast.makeText(mContext, getString(R.string.error_sdcard_access),
                                           Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();

            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file uri as data, and a filter without a data scheme would
            // not match them.
            iFilter.addDataScheme("file");

            registerReceiver(mSDCardMountEventReceiver, iFilter);
        }
    }

    private void unRegisterExternalStorageListener() {
        if (mSDCardMountEventReceiver != null) {
            unregisterReceiver(mSDCardMountEventReceiver);
            mSDCardMountEventReceiver = null;
        }
    }

    /**
     * Toggles playback for a uri and returns whether audio is playing afterwards. With no current
     * path, or a different path, it starts the new file. With the same path it stops if playing,
     * or restarts if not. Focus is requested when playback starts and abandoned when it does not.
     */
    private boolean voicePlaying(Uri mUri) {
        boolean isPlaying = false;
        if (mService == null) return false;
        // Must be set before startNewPlayer, which reads this field.
        mSelectedUri = mUri;
        try {
            if (mService.getPath() == null) {
                mService.requestAudioFocus();
                if (!(isPlaying = startNewPlayer(mUri))) {
                    mService.abandonAudioFocus();
                } else {
                    mService.requestAudioFocus();
                }
            } else  if (!mUri.toString().equals(mService.getPath())) {
                if (!(isPlaying = startNewPlayer(mUri))) {
                    mService.abandonAudioFocus();
                } else {
                    mService.requestAudioFocus();
                }
            } else {
                if (mService.isPlaying()) {
                    stopPlaying();
                    mService.abandonAudioFocus();
                    isPlaying = false;
                } else {
                    if (!(isPlaying = startNewPlayer(mUri))) {
                        mService.abandonAudioFocus();
                    } else {
                        mService.requestAudioFocus();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Stops any current playback, opens the uri held in mSelectedUri, plays, and reports whether
     * the service then says it is playing. Any exception is logged under DEBUG and yields false.
     */
    private boolean startNewPlayer(Uri mUri) {
        boolean result = false;
        if (mService != null) {
            if (mSelectedUri == null || mSelectedUri.toString().length() <= 0) {
                return false;
            }
            String mFilePath = mSelectedUri.toString();
            try {
                mService.stop();    
                mService.openFile(mFilePath);
                mService.play();
                result = mService.isPlaying();
            } catch (Exception ex) {
                if (DEBUG) Log.d(TAG, "couldn't start playback: " + ex);
            }
        }
        return result;
    }

    private void stopPlaying() {
        try {
            if (mService != null) {
                mService.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row's file path, deletes the file first and the MediaStore row only after that
     * succeeds, so a failed file delete leaves the row listed. It returns false when the row is
     * missing or the file cannot be deleted.
     */
    private boolean deleteRecordfile(long id) {
        boolean isSuccess = false;

        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        Cursor cur = SqliteWrapper.query(this,getContentResolver(), uri, new String[]{MediaStore.Audio.Media.DATA},null,null,null);
        if (cur == null || cur.getCount() == 0) {
            if (cur != null) cur.close();
        } else {
            cur.moveToNext();
            File file = new File(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA)));

            if (file.delete() == true) {
                isSuccess = true;
                int count = SqliteWrapper.delete(this, getContentResolver(), uri, null, null);
                if (count < 0) isSuccess = false;
                cur.close();
            } else {
                isSuccess = false;
                cur.close();
            }
        }
        return isSuccess;
    }

    /**
     * A null cursor leaves the empty-content view as it was.
     */
    private void showContentsState(Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() <= 0) mLinearLayoutNoContent.setVisibility(View.VISIBLE);
            else mLinearLayoutNoContent.setVisibility(View.GONE);
        }
    }

    /**
     * The observer is unregistered for the whole run so each row delete does not start a new query
     * mid-loop; afterwards it is registered again and one query reloads the list.
     */
    private class ProcDeleteRecordFiles extends AsyncTask<Void, Void, Boolean> {
        public ProcDeleteRecordFiles() {}

        @Override
        protected void onPreExecute()    {
            unregisterObserver();
            showDeletingRecordFiles(true);
        }

        @Override
        protected Boolean doInBackground(Void... Unused)    {
            int count = mVoiceRecordContentsList.getCheckedItemCount();
            // Checked ids come from the adapter and are treated by deleteRecordfile as MediaStore
            // audio ids.
            long[] positions = mVoiceRecordContentsList.getCheckedItemIds();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (deleteRecordfile(positions[i]) == false) {
                        CharSequence text = getString(R.string.record_file_delete_fail);
                        Toast.makeText(VoiceRecordContentsActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The result is ignored by onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean retValue)    {
            allItemRelease();
            mCursorAdapter.setMode(Mode.ACTION_NORMAL);
            finishChoiceMode();
            invalidateOptionsMenu();
            showDeletingRecordFiles(false);
            registerObserver();
            startVoiceRecordContentsListQuery();
        }
    }

    /**
     * Sets mActionMode before startActionMode because the callback reads it while creating and
     * preparing the bar. The drag listener is built once and reused, and the choice-mode divider
     * replaces the saved one.
     */
    private void startChoiceMode(Mode option_menu) {
        mActionMode = option_menu;

        mChoiceActionMode = startActionMode(new ModeCallback());

        if (mMultiCheckListener==null) {
            mMultiCheckListener = new DragMultiCheckListener(mContext,mVoiceRecordContentsList,mCheckedChangeListener);
        }
        mVoiceRecordContentsList.setOnTouchListener(mMultiCheckListener);
        mVoiceRecordContentsList.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_dark));
        mVoiceRecordContentsList.setDividerHeight(mListDividerHeight);
    }

    /**
     * The numeric value is what onSaveInstanceState stores and onCreate reads back.
     */
    public enum Mode {
        ACTION_NORMAL (0),
        ACTION_DELETE (1);

        int value = 0;
        Mode(int value) {
            this.value = value;
        }

        /**
         * Any value other than ACTION_NORMAL's counts as a choice mode.
         */
        public boolean isChoiceMode(){
            return value != ACTION_NORMAL.value;
        }
    }

    /**
     * Ending the action mode leads to ModeCallback.onDestroyActionMode, which does the reset work.
     */
    private void finishChoiceMode() {
        if (mChoiceActionMode != null) {
            mChoiceActionMode.finish();
        }
    }

    /**
     * Invalidating leads to onPrepareActionMode, which updates the count and delete visibility;
     * outside selection mode this does nothing.
     */
    private void setMultiCheckTitle() {
        if(mChoiceActionMode != null) {
            mChoiceActionMode.invalidate();
        }
    }

    /**
     * Always dismisses an existing popup first, so at most one progress popup is open at a time.
     */
    private void showDeletingRecordFiles(boolean isShow) {
        if (mDeleteDlog != null) mDeleteDlog.dismiss();

        mDeleteDlog = null;
        if (isShow==true) {
            mDeleteDlog = MessageProgressPopup.showProgressPopup(mContext, 26);
        }
    }

    /**
     * Shared by the adapter's checkboxes and the drag listener so both write checks into the
     * list's own check state and refresh the title.
     */
    private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(int position, boolean checked) {
            mVoiceRecordContentsList.setItemChecked(position, checked);
            setMultiCheckTitle();
        }

        @Override
        public boolean isCheckedPosition(int position) {
            SparseBooleanArray mArray = mVoiceRecordContentsList.getCheckedItemPositions();
            // indexOfKey is negative for a position never checked, giving false; otherwise the
            // stored value is returned, which is false after an uncheck.
            return (mArray.indexOfKey(position) < 0) ? false : mArray.valueAt(mArray.indexOfKey(position));
        }
    };
    
    /**
     * Builds a selection of the form (( mime_type = 'a' OR mime_type = 'b') AND (_size < max )).
     * Example: types a and b with a maximum of 300 give " (( mime_type = 'a' OR mime_type = 'b')
     * AND (_size < 300 )) ". With no types, the query gets an empty selection.
     */
    private String makeSelection() {
        String [] mAduioContentList = null;
        
        StringBuilder mBuffer = new StringBuilder();
        
        // Picks where the allowed types come from: the audio type list for these vendor flags,
        // otherwise a configured string.
        if (FeatureConfig.isSKTVendor() || FeatureConfig.isLGVendor()) {
            ArrayList<String> MimeList = ContentType.getAudioTypes();
            if (MimeList != null && MimeList.size() > 0) {
                mBuffer.append(" (( ");
                for(int i = 0; i < MimeList.size(); i++) {
                    mBuffer.append(MediaStore.MediaColumns.MIME_TYPE);
                    mBuffer.append(" = ");
                    mBuffer.append("'");
                    mBuffer.append(MimeList.get(i));
                    mBuffer.append("'");
                    if (i < MimeList.size() - 1) {
                        mBuffer.append(" OR ");
                    }
                }
                mBuffer.append(") AND (");
                mBuffer.append(MediaStore.MediaColumns.SIZE);
                mBuffer.append(" < ");
                mBuffer.append(MmsConfig.getMaxMediaSize());
                mBuffer.append(" )) ");
            }
        } else {
            if (MmsConfig.geteXAttachableMimeType() != null) {
                // The configured string is split on semicolons; for example "x;y" yields two
                // types, each becoming one OR term.
                mAduioContentList = MmsConfig.geteXAttachableMimeType().split(";");
            }
            if (mAduioContentList != null && mAduioContentList.length > 0) {
                mBuffer.append(" (( ");
                for(int i = 0; i < mAduioContentList.length; i++) {
                    mBuffer.append(MediaStore.MediaColumns.MIME_TYPE);
                    mBuffer.append(" = ");
                    mBuffer.append("'");
                    mBuffer.append(mAduioContentList[i]);
                    mBuffer.append("'");
                    if (i < mAduioContentList.length - 1) {
                        mBuffer.append(" OR ");
                    }
                }
                mBuffer.append(") AND (");
                mBuffer.append(MediaStore.MediaColumns.SIZE);
                mBuffer.append(" < ");
                mBuffer.append(MmsConfig.getMaxMediaSize());
                mBuffer.append(" )) ");
            }
        }
        return mBuffer.toString();
    }
}
