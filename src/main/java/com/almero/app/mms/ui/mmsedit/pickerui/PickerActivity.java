/*
 * Abstract picker screen that loads the MMS message at the intent's data URI, lists its media
 * parts and returns the ids the user checks. onCreate reads the URI, builds the header and the
 * subclass adapter from createAdapter, then posts a load message. The handler shows a progress
 * dialog, and a worker thread builds the slideshow and strips unsupported media. The worker then
 * posts a completion message, which closes the dialog and hands the slideshow to the adapter. The
 * confirm button returns the adapter's selection list in the result intent.
 */
package com.almero.app.mms.ui.mmsedit.pickerui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.ConfirmButtonEF78;
import com.almero.app.mms.ui.mmsedit.AttachSupportedContent;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.Log;
import com.almero.widget.RR;

import java.util.ArrayList;

public abstract class PickerActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * tag
	 */
	protected static final String TAG = "PickerActivity";
	/**
	 * debug mode
	 */
	protected final static boolean DEBUG = FeatureConfig.isLoggable();
	/**
	 * asynch dealing thread messages
	 */
	private final int EVENT_ASYNC_TRICK_LOAD_CURSOR   = 1;
	private final int EVENT_ASYNC_TRICK_LOAD_COMPLETE = 2;
	
	/**
	 * load dialog
	 */
	private ProgressDialog mProgDlog;
	
	/**
	 * slideshow model
	 */
	private SlideshowModel mSlideshow = null;
	
	/**
	 * uri
	 */
	protected Uri mMsgUri = null;
	
	/**
	 * listview
	 */
	private ListView mExListView = null;
	
	/**
	 * data adapter for this listview
	 */
	protected PartPickerAdapter mAdapter = null;
	
	/**
	 * destroyed or not
	 */
	private boolean mFinishedActivity = false;
	
	/**
	 * used to specify the types of checkbox
	 */
	private int mCheckType = EXTRA_CHECKTYPE_PDUPART;
	public final static int EXTRA_CHECKTYPE_PDUPART = 0;
	public final static int EXTRA_CHECKTYPE_SLIDE   = 1;
	/**
	 * intent key for get mCheckType
	 */
	public static final String INTENT_EXTRA_CHECKTYPE = "check_type";
	/**
	 * intent key for send the selection list
	 */
	public static final String INTENT_EXTRA_SELECT_LIST = "select_list";
	
	/**
	 * Closes any dialog already showing first, so mProgDlog only ever holds the one on screen.
	 */
	public void showProgDlgMsg(int titleId, int bodyId) {
		closeProgDlogMsg();
		mProgDlog = MessageProgressPopup.showProgressPopup( this, titleId, bodyId);
	}
	
	public void closeProgDlogMsg() {
		if(null != mProgDlog) {
			mProgDlog.dismiss();
			mProgDlog = null;
		}
	}
	
	private TextView mSelectTextView;
	
	/**
	 * Created in a field initializer as the activity is built, so it runs on the main thread; the
	 * worker thread uses it to pass control back to the UI.
	 */
	private final Handler mAsyncTrick = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Once onDestroy has run, both messages are dropped, so a load finishing late touches
			// no dialog or adapter; the worker thread itself still runs to the end.
			if (mFinishedActivity)
				return;
			switch (msg.what) {
			case EVENT_ASYNC_TRICK_LOAD_CURSOR:
				showProgDlgMsg(R.string.str_ready, R.string.str_ready_message);
				
				new Thread(new Runnable() {
					public void run() {
						QueryCursor();
						// Called from inside the handler's own anonymous class, so this posts to
						// mAsyncTrick and the completion step runs on the main thread.
						sendEmptyMessage(EVENT_ASYNC_TRICK_LOAD_COMPLETE);
					}
				}).start();
				break;
			case EVENT_ASYNC_TRICK_LOAD_COMPLETE:
				closeProgDlogMsg();
				setAdapter();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RR.Init(this);
		setContentView(R.layout.attached_file_lv_main);
		handleIntent();
		InitXExListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before the dialog is closed, so a completion message queued meanwhile is ignored
		// rather than reopening work on a dead activity.
		mFinishedActivity = true;
		closeProgDlogMsg();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rst = false;

        // Consumes only the first Back press and starts tracking it, so onKeyUp can tell a real
        // press from a long or cancelled one.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
        	event.startTracking();
        	rst = true;
		} else {
			rst = super.onKeyDown(keyCode, event);
		}
        
    	return rst;
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_OK but without the selection extra; only the confirm button
		// attaches the list.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() ) {
			setResult( RESULT_OK );
			finish();
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	private ViewGroup mActionBarCustomView;
	
	protected static final int MENU_ALL_CHECK   = 1000;
	protected static final int MENU_ALL_RELEASE = 1001;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Unlike Back, Home finishes without calling setResult, so the caller gets the
			// platform default cancelled result.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void InitXExListView() {
		// The header is built first because it wires the confirm button to mActionBarListener,
		// which reads mAdapter.
		initHeader();
		
		mExListView = (ListView) findViewById(R.id.attach_listview);
		mAdapter = createAdapter();

		mExListView.setAdapter(mAdapter);
		mExListView.setItemsCanFocus(true);

		mExListView.setOnItemClickListener(this);
		
		// The adapter is attached while still empty. The load is posted instead of called
		// directly, so it starts only after onCreate returns and the message queue reaches it.
		mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_TRICK_LOAD_CURSOR);
		
	}
	
	protected abstract PartPickerAdapter createAdapter();
	
	private ConfirmButtonEF78 mConfirmButton;
	private void initHeader(){
		NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
		actionBar.setActionbar();
		actionBar.setTitle(getString(R.string.str_select));
		
		mConfirmButton = new ConfirmButtonEF78(findViewById(R.id.bottom_delete_layout));
		mConfirmButton.setConfirmClickListener(mActionBarListener);
		
		Animation mConfirmButtonVisibleAnimation;
		mConfirmButtonVisibleAnimation = AnimationUtils.loadAnimation(this, R.anim.pt_slide_in_down);
		mConfirmButton.startAnimation(mConfirmButtonVisibleAnimation);
		
	}
	
	private void removeInvalidMedia(SlideshowModel slideshow) {
		if (slideshow == null) {
			return;
		}
		// remove unsupported media and drop slides left empty
		for (int i = slideshow.size() - 1; i >= 0; i--) {
			SlideModel slide = slideshow.get(i);
			for (int j = slide.size() - 1; j >= 0; j--) {
				MediaModel media = slide.get(j);
				try {
					AttachSupportedContent.checkSupportedMedia(this, media);
				} catch (ContentRestrictionException e) { 
					e.printStackTrace();
					// Both a content restriction and an MMS format error remove the part the same
					// way.
					slide.remove(media);
				} catch (MmsException e) {
					e.printStackTrace();
					// unsupport : unknow format
					slide.remove(media);
				}
			}
			
			// A slide left with no supported media is removed, so slide indices seen by the
			// adapter count only the remaining slides.
			if ( slide.size() == 0 ) {
				slideshow.remove(slide);
			}
		}
	}
	
	private void QueryCursor() {
		try {
			mSlideshow = SlideshowModel.createFromMessageUri(getApplicationContext(), mMsgUri);
		} catch (MmsException e) {
			e.printStackTrace();
		}
		
		// get valid file list
		removeInvalidMedia(mSlideshow);
	}
	
	private void setAdapter() {
		mAdapter.setSlideshowModel(mSlideshow);
	}	
	
	private void handleIntent() {
		Intent i = getIntent();
		Bundle extra = i.getExtras();
		
		mMsgUri = i.getData();
		// Missing key falls back to EXTRA_CHECKTYPE_PDUPART.
		mCheckType = extra.getInt(INTENT_EXTRA_CHECKTYPE, EXTRA_CHECKTYPE_PDUPART);
		if (DEBUG) {
			log("mMsgUri : " + mMsgUri);
			log("mCheckType : " + mCheckType);
		}
	}

	
	/**
	 * callback for all child item click
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		if(view != null) {
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.Func_checkbox);
			// A disabled checkbox, such as a part the adapter blocks, ignores row clicks.
			if (checkbox != null && true == checkbox.isEnabled()) { 
				checkbox.setChecked( !checkbox.isChecked() );
			}
		}
	}
	
	private View.OnClickListener mActionBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendResultIntent();
		}
	};
	
	private void sendResultIntent () {
		// Reuses the launching intent, so the result carries its original data and extras plus the
		// selection list of media src ids.
		Intent intent = getIntent();
		ArrayList<String> idList = mAdapter.getSelectList();
		
		intent.putStringArrayListExtra(INTENT_EXTRA_SELECT_LIST, idList);
		setResult(Activity.RESULT_OK, intent);
	    finish();
	}
	
	/**
	 * Prefixes each message with the thread id and a method name.
	 */
	protected static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        
        StackTraceElement[] stack = current.getStackTrace();
        // Takes the name from a fixed depth of the current stack, so calling log through another
        // helper would change which method is named.
        String methodName = stack[3].getMethodName();
        
        String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);
        Log.d(TAG, logbuffer);
    }
	
}
