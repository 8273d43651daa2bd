/*
 * Settings screen where the user picks a speech-bubble style and a chat background and sees a live
 * preview of both. Each choice is written through SettingEnvPersister, then the static
 * ChattingStyle instance is refreshed with updateStyle() before the subtitles, the sample bubble
 * and the window background are redrawn. Every setContentView call, including those made on
 * rotation and on dual-window changes, leads to onContentChanged, which finds the views again,
 * rewires their listeners and repaints. A custom background comes from an external crop activity
 * that writes into a private temp file, and that file is renamed into place only when the crop
 * returns RESULT_OK.
 */
package com.almero.app.mms.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.widget.StyleSettingDescribeView;
import com.almero.app.mms.util.ChattingStyle;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChattingMessageStyle extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	private static final boolean DEBUG =  FeatureConfig.isLoggable();
	private static final String TAG = "ChattingMessageStyle";

	private static final int ITEM_GALLERY  = 0;

	private StyleSettingDescribeView mSpeechBubbleValue;
	private StyleSettingDescribeView mDeco_background;

	private LinearLayout mSamleLayout;
	ArrayList<String> mSpeechBubbleStyItem;
	private Context mContext;
	protected static final int BASIC_CHATTING_STY_0 = 0;
	protected static final int BASIC_CHATTING_STY_1 = 1;
	protected static final int BASIC_CHATTING_STY_2 = 2;
	protected static final int BASIC_CHATTING_STY_3 = 3;
	protected static final int BASIC_CHATTING_STY_4 = 4;
	protected static final int TOTAL_BASIC_CHATTING_STY = 5;

	protected static final int BOXTYPE_INBOX = 1;
	protected static final int BOXTYPE_OUTBOX = 4;

	int mBGImageInBox;
	int mBGImageOutBox;

	/**
	 * Request code that lets onActivityResult recognise the crop result.
	 */
	public static final int REQUEST_FROM_CHATSTY = 19;

	/**
	 * The final background and the temp file the crop writes into both live in app-private storage
	 * and are resolved with getFileStreamPath.
	 */
	private static final String BG_IMG_FILE = "mms_bg_img.jpg";
	private static final String BG_IMG_FILE_TEMP = "mms_bg_img_temp.jpg";
	private static final String FILE_PROVIDER_AUTHORITY = "com.almero.app.mms.files";
	/**
	 * Holds the content URI handed to the crop app while a crop is pending; after a successful
	 * crop it is replaced by a file URI of the final image.
	 */
	private Uri mUri;
	private static final int SET_OR_CHANGE_LOCK_METHOD_REQUEST = 123;

	/**
	 * Static, so every instance shares it; onCreate assigns it from ChattingStyle.getInstance.
	 */
	private static ChattingStyle mStyle;

	/**
	 * True while the crop activity is running; onBackPressed ignores Back in that state, and
	 * onActivityResult clears it.
	 */
	private boolean mIsWait = false;

	/**
	 * Only one of the two choice dialogs is tracked at a time; asking for either one while a
	 * dialog is showing does nothing.
	 */
	private AlertDialog mPopupList = null;
	/**
	 * Exists only between onAttachedToWindow and onDetachedFromWindow, so every use checks it for
	 * null.
	 */
	DualWindowDetector mDualDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;

		mStyle = ChattingStyle.getInstance(mContext);
		// The style is refreshed before any view is built, so the first preview reflects the
		// persisted settings.
		mStyle.updateStyle();
		String[] chat_sty_list = getApplicationContext().getResources().getStringArray(R.array.chetting_style);

        mSpeechBubbleStyItem = new ArrayList<String>();

        for(int i = 0; i<chat_sty_list.length; i++){
        	mSpeechBubbleStyItem.add(new String(chat_sty_list[i]));
        }

	    // setContentView triggers onContentChanged, which builds and wires the rest of the screen.
	    setContentView(R.layout.chatting_style);
	    mIsWait = false;

	}

	private void onChangeBackgroundImg(){

		mBGImageInBox = mStyle.getReceivedBubbleRes();
		mBGImageOutBox = mStyle.getOutgoingBubbleRes();

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Persists the flag first, so the following updateStyle reads the new value.
		SettingEnvPersister.setChattingStySort(isChecked);
		mStyle.updateStyle();
	}

	@Override
	public void onClick(View v) {


		}

	private void onSelectChatStyBgImg(){
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		int height, width;

		Display display = getWindowManager().getDefaultDisplay();
		Configuration config =getResources().getConfiguration();

		// Width and height swap in landscape so the crop keeps a portrait shape; for a 1920x1080
		// landscape display, height = 1920*2/3 = 1280 and width = 1080*2/3 = 720, the same as for
		// 1080x1920 in portrait.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			height = (display.getWidth()*2)/3;
			width = (display.getHeight()*2)/3;
		}
		else {
			width = (display.getWidth()*2)/3;
			height = (display.getHeight()*2)/3;
		}
		FileOutputStream outputStream = null;
		if (DEBUG) Log.d(TAG, "onSelectChatStyBgImg() height="+height+" width="+width);
		try {
			// MODE_PRIVATE creates or truncates the temp file, so a real file exists for
			// FileProvider to map.
			outputStream = getApplicationContext().openFileOutput(BG_IMG_FILE_TEMP, MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// If the temp file cannot be opened, no crop is started and the user gets no feedback.
		if(outputStream == null){
			if (DEBUG) Log.e(TAG, "onActivityResult() mFile Null");
		}else{
			try {
				outputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// The crop app can't write to this app's private files; it writes through a content URI
			// that the intent grants it.
			mUri = FileProvider.getUriForFile(getApplicationContext(), FILE_PROVIDER_AUTHORITY,
					getApplicationContext().getFileStreamPath(BG_IMG_FILE_TEMP));

			intent.setPackage("com.android.gallery3d");
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			// Aspect and output use the same values, so the result is exactly two thirds of the
			// screen in each dimension, for example 720x1280.
			intent.putExtra("aspectX", width);
			intent.putExtra("aspectY", height);
			intent.putExtra("scale", true);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("noFaceDetection", true);
			// The image comes back only through the output URI, not inside the result Intent.
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat",(Bitmap.CompressFormat.JPEG).toString());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
			// The URI is also placed in ClipData because the write-grant flag applies to the
			// Intent's data and ClipData URIs, not to extras.
			intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, mUri));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			try {
				// Set before launching so Back is ignored from the start; it is reset if no
				// activity can handle the intent.
				mIsWait = true;
				startActivityForResult(intent, REQUEST_FROM_CHATSTY);
			}
			catch (ActivityNotFoundException e) {
				mIsWait = false;
				Toast.makeText(getApplicationContext(), R.string.str_missing_app,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		// Releases what the view tree holds before the activity is torn down.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();

		if(mPopupList!=null){
			mPopupList.dismiss();
			mPopupList = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for any request code, because any result means the launched screen has closed.
		mIsWait = false;
		switch (requestCode) {
		case REQUEST_FROM_CHATSTY:
		{
			if(resultCode == RESULT_OK){
				// Index 0 in the background list is the custom-image entry, and it is persisted
				// only here, after a confirmed crop.
				SettingEnvPersister.setBubbleBackgroundStyle(0);
				mStyle.updateStyle();
				updateScreen();
				File mTempFile = getApplicationContext().getFileStreamPath(BG_IMG_FILE_TEMP);
				File mCurFile = getApplicationContext().getFileStreamPath(BG_IMG_FILE);
				// The previous background is replaced only at this point, so a cancelled crop
				// leaves the old image file untouched.
				mTempFile.renameTo(mCurFile);
				mUri = Uri.fromFile(getApplicationContext().getFileStreamPath(BG_IMG_FILE));
				// Stored as a file URI string, which the next updateStyle call below picks up.
				SettingEnvPersister.setChattingStyBackgroundUri(mUri.toString());
				mStyle.updateStyle();
				mStyle.clearBgImgDrawable();
				setUserBGImage();
			}else{
				// Crop was not confirmed, restore the known value
				setUserBGImage();
				break;
			}
		}

		// The RESULT_OK branch has no break, so it falls through and also passes the result to
		// super; the other branch breaks first.
		default:
				super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Needs mSamleLayout, so it may run only after allocValueOfView has filled it; it replaces the
	 * preview contents with a freshly inflated bubble for the current style and sets the window
	 * background from the style's sample drawable.
	 */
	private void setUserBGImage() {
		mStyle.clearBgImgDrawable();
		Drawable d = mStyle.getSampleBgImgDrawable(0);

		LayoutInflater mInflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) mInflater.inflate(mStyle.getSampleMessageBubbleStyle(), null);

		mSamleLayout.removeAllViews();
		mSamleLayout.addView(linearLayout);

	     Window window = getWindow();

	      if (window != null) {

	          window.setBackgroundDrawable(d);
	      }
	}

	private void popupPatternSettingListDialog(){
		// A dialog that is still showing blocks a new one; a stale dismissed one is released
		// before building.
		if(mPopupList!=null){
			if(mPopupList.isShowing()){
				return;
			}else{
				mPopupList.dismiss();
				mPopupList = null;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.str_sel_bg_image);

		CharSequence[] item = getApplicationContext().getResources().getStringArray(R.array.popup_menu_pattern_setting);

		// The persisted index preselects its row, so the order of the resource array must match
		// the stored indices.
		builder.setSingleChoiceItems(item, SettingEnvPersister.getBubbleBackgroundStyle(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item==0){
					// Choosing the custom image persists nothing yet; the crop flow saves index 0
					// only on success.
					onSelectChatStyBgImg();
				}else{
					SettingEnvPersister.setBubbleBackgroundStyle(item);
					mStyle.updateStyle();
					updateScreen();
					setUserBGImage();
				}

				dialog.dismiss();
			}
		});

		builder.setNegativeButton(
				getApplicationContext().getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				});

		mPopupList = builder.create();
		mPopupList.show();
	}

	private void popupSpeechBubbleStyleDialog(){

		if(mPopupList!=null){
			if(mPopupList.isShowing()){
				return;
			}else{
				mPopupList.dismiss();
				mPopupList = null;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.str_speech_bubble_style);
		CharSequence[] item = getApplicationContext().getResources().getStringArray(R.array.chetting_style);

		builder.setSingleChoiceItems(item, SettingEnvPersister.getSpeechBubbleStyle(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Unlike the background dialog, every row here is persisted immediately.
				SettingEnvPersister.setSpeechBubbleStyle(item);
				mStyle.updateStyle();
				updateScreen();
				setUserBGImage();

				dialog.dismiss();
			}
		});

		builder.setNegativeButton(
				getApplicationContext().getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				});

		mPopupList = builder.create();
		mPopupList.show();
	}

	/******************************
	 * Orientation changed        *
	 *****************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape in dual-window mode uses the alternate layout; every other case uses the
		// standard one.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& DualWindowUtils.isDualWindow(this)) {
			setContentView(R.layout.chatting_style_dual_portrait);
		} else {
			setContentView(R.layout.chatting_style);
		}
		// The layout was just chosen from the new configuration, so any deferred dual-window
		// change is dropped.
		if(mDualDetector!=null) mDualDetector.clearPending();

	};

	@Override
	public void onContentChanged(){
		super.onContentChanged();
		Log.e(TAG, "");
		// Order matters: views must be found before listeners are attached, and updateScreen
		// inside assignBtnClickListener needs both views to be set.
		allocValueOfView();
		assignBtnClickListener();
		// allocValueOfView already added one sample bubble; this clears and re-adds it, so the
		// preview never holds two.
		setUserBGImage();
		onChangeBackgroundImg();
	}

	@Override
	protected void onPostResume(){
		super.onPostResume();
		// Applies a dual-window change that arrived while the activity was not resumed.
		if(mDualDetector!=null) mDualDetector.executePendingState();
	}
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		super.onWindowAttributesChanged(attrs);
		if(mDualDetector!=null) mDualDetector.onWindowAttributesChanged(attrs);
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDualDetector = null;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new detector is created on each attachment and reports changes to mDualCallback.
		mDualDetector = new DualWindowDetector(TAG) {
			@Override
			public Callback getCallback() {
				return mDualCallback;
			}
		};
	}
	/******************************
	 * END                        *
	 *****************************/

    DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {
		@Override
		public void onDualWindowStateChanged(boolean dual) {
			// Layout is swapped only while resumed and not mid-configuration-change; otherwise the
			// change is marked pending and applied later from onPostResume.
			if(ChattingMessageStyle.this.isResumed()) {
				if(!isChangingConfigurations()) {
					Configuration config = getResources().getConfiguration();
					if (DEBUG) Log.e(TAG, "dual=" + dual + " config=" + config);
					if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && dual) {
						setContentView(R.layout.chatting_style_dual_portrait);
					} else {
						setContentView(R.layout.chatting_style);
					}
				}
			} else {
				if(mDualDetector!=null) mDualDetector.setPending();
			}
		}
	};

	private void allocValueOfView(){

		mSamleLayout = (LinearLayout) findViewById(R.id.item_layout);

		LayoutInflater mInflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) mInflater.inflate(mStyle.getSampleMessageBubbleStyle(), null);
		mSamleLayout.addView(linearLayout);

		mDeco_background 		= (StyleSettingDescribeView) findViewById(R.id.decorate_background);
		mSpeechBubbleValue 		= (StyleSettingDescribeView) findViewById(R.id.speech_bubble_style);
	}

	private void assignBtnClickListener() {

		mDeco_background.setDescibeView(getString(R.string.str_sel_bg_image),
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popupPatternSettingListDialog();
				}
			});

		mSpeechBubbleValue.setDescibeView(getString(R.string.str_speech_bubble_style),
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popupSpeechBubbleStyleDialog();
				}
			});


		updateScreen();
	}

	/**
	 * Both stored indices are used directly as array indices, so each must lie within its resource
	 * array; the null checks let this run before the views exist.
	 */
	private void updateScreen() {

		//Decorate view
		if(mDeco_background != null) {
			int idx = SettingEnvPersister.getBubbleBackgroundStyle();
	        String[] bubble_background_sty_list = getApplicationContext().getResources().getStringArray(R.array.popup_menu_pattern_setting);
			mDeco_background.setSubText(bubble_background_sty_list[idx]);
			// The thumbnail uses the same index as the subtitle, so both always show the same
			// background choice.
			mDeco_background.setDescibeImgView(mStyle.getThumbnailPatternStyleRes(idx), null);
		}
		if(mSpeechBubbleValue != null) {
	        String[] speech_bubble_sty_list = getApplicationContext().getResources().getStringArray(R.array.chetting_style);
	        int idx = SettingEnvPersister.getSpeechBubbleStyle();
			mSpeechBubbleValue.setSubText(speech_bubble_sty_list[idx]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;

		switch (item.getItemId()) {
		case android.R.id.home:	// ActionBar Back button
			finish();
			rv = true;
			break;

		default:
			rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}

	@Override
	public File getSharedPrefsFile(String name) {
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed while a crop is pending, so the activity is not finished before its
		// result arrives.
		if(true!=mIsWait){
			super.onBackPressed();
		}
	}
}
