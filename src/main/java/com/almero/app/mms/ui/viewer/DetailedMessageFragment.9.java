package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.transaction.MmsTransactionProgressReceiver;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MsgButtonItem;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.IncomingResponse;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.Toast;
import java.util.Observer;

public class DetailedMessageFragment  extends Fragment implements SlideViewInterface,
																	DetailedMessageInterface,
																	View.OnClickListener,
																	Observer {

	private static final boolean DEBUG = FeatureConfig.isLoggable();

	private Activity mActivity;

	public MmsController mMmsController;

	//for Pinch Zoom 
	private int m_nScaleValue  = FontLevel.getFontSizeLevel()*4;
	
	public interface OnViewCreatedListener{
		abstract public void onViewCreated(Fragment f, int visibility);
	}

    protected class ProcSendReadConfirmInKTSms extends 	AsyncTask<Void, Void, Boolean>{
    	private Context mContext = null;
    	private Uri mUri;
    	private int mProtocol;
    	private int mReadConfirmId;
    	private String mBody;
    	
    	public ProcSendReadConfirmInKTSms(Context context, Uri uri, int protocol, int readConfirmId, String body){
    		mContext = context;
    		mUri = uri;
    		mProtocol = protocol;
    		mReadConfirmId = readConfirmId;
    		mBody = body;
    	}

		@Override
		protected void onPreExecute() {}

		@Override 
		protected Boolean doInBackground(Void... params) {
			Boolean result;
			IncomingResponse res = IncomingResponse.getManager(mContext);
			// The row is updated only after the response was added. The result is true only if at
			// least one row changed.
			if (res.addResponse(mProtocol, mReadConfirmId, mBody)) {
				ContentValues values = new ContentValues();
				values.put("x_send_read_confirm", Integer.valueOf(0));
				
				if( SqliteWrapper.update(mContext,
			     	mContext.getContentResolver(), mUri, values, null, null) > 0 ){
					result = true;
				}
				else result = false;
			}
			else result = false;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean retValue) {
			// Runs whatever doInBackground returned.
			setReadConfirm(0);
		}
    }
	
	public boolean mIsSimpleMode = false;
	
	public class MmsController {
		private boolean isSMSOnly;
		
		private MmsControlViewHolder mViewHolder ;
				
		public class MmsControlViewHolder{
			public LinearLayout mProgressLayout;
			public ProgressBar mProgress;
			public Button mButtonForProgress;
		}
		
		public MmsController(View v) {
			// The holder is reused from the view's tag, and its views and listener are looked up
			// again on every construction.
			mViewHolder = (MmsControlViewHolder)v.getTag();
			
			if (mViewHolder == null) {
				mViewHolder = new MmsControlViewHolder();
				v.setTag(mViewHolder);
			}
			
			mViewHolder.mProgressLayout = (LinearLayout)v.findViewById(R.id.download_layout);
			mViewHolder.mProgress = (ProgressBar)v.findViewById(R.id.download_progress);
			mViewHolder.mButtonForProgress = (Button)v.findViewById(R.id.btn_download_action);
			
			mViewHolder.mButtonForProgress.setOnClickListener(mButtonForProgressListener);
		}
		
		public void bind(boolean smsonly){
			isSMSOnly = smsonly;
			if (MessageUtils.isPullMessage(getSubMsgType())) {
				int progress = MmsTransactionProgressReceiver.getProgress(getUri());
				int boxtype = getBoxType();
				if ((progress == -101 || boxtype == 5)) {
					showDownloadButtonIfNeed();
				} else if (progress > 0) {
					setProgressLayout(progress, R.string.str_cancel);
				}else {
					if (DEBUG) Log.e("DetailedMessageFragment", "[MQS ADD] hide - bind");
					hideProgressLayout();
				}
			} else if (getMsgType().equalsIgnoreCase("sms")) {
				hideProgressLayout();
			} 
		} 
		
		public void hideProgressLayout() {
			setButton(null);
			mViewHolder.mProgressLayout.setVisibility(View.GONE);
		}
		
		public void showDownloadButtonIfNeed() {
			if( MessageUtils.isPullMessage(getSubMsgType())) {
				mViewHolder.mProgressLayout.setVisibility(View.VISIBLE);
				setButton(R.string.str_viewer_str_download_msg);
				mViewHolder.mProgress.setVisibility(View.GONE);	
			}			
		}
		
		public void setProgressLayout(Integer progress,	Integer buttonText) {
			mViewHolder.mProgressLayout.setVisibility(View.VISIBLE);
			
			// In SMS-only mode the button is made inert and the bar is not updated.
			if (isSMSOnly) {
				mViewHolder.mButtonForProgress.setOnClickListener(null);
				mViewHolder.mButtonForProgress.setEnabled(false);
				mViewHolder.mButtonForProgress.setFocusable(false);
			} else {
				// A null progress leaves the button as it is; -100..0 hides it, and above 0 or
				// -101 shows it with buttonText.
				if( progress != null && (-100 <= progress) && (progress <= 0)){
					setButton(null);
				}
				else if ( progress != null && progress > 0){
					setButton(buttonText);
				}
				else if( progress != null && (progress == -101)){
					setButton(buttonText);
				}
				setProgress(progress);
				
				mViewHolder.mProgressLayout.invalidate();
			}			
		}

		public void setProgress(Integer progress){
			if( progress == null ){
				mViewHolder.mProgress.setVisibility(View.GONE);
			}
			else if(progress > 0 ) {
				mViewHolder.mProgress.setVisibility(View.VISIBLE);
				mViewHolder.mProgress.setIndeterminate(false);
				int pre = mViewHolder.mProgress.getProgress();
				// The bar is redrawn only for jumps of 10 or more, and values of 0 or less never
				// touch it.
				if (Math.abs(progress-pre) >= 10){
					mViewHolder.mProgress.setProgress(progress);
				}
			} 
		}
		
		/**
		 * The argument is a string resource id for the label, and null hides and disables the
		 * button.
		 */
		public void setButton(Integer progress){
			
			if( progress == null ){
				mViewHolder.mButtonForProgress.setOnClickListener(null);
				mViewHolder.mButtonForProgress.setVisibility(View.GONE);
				mViewHolder.mButtonForProgress.setEnabled(false);
				mViewHolder.mButtonForProgress.setFocusable(false);
			}
			else {
				mViewHolder.mButtonForProgress.setOnClickListener(mButtonForProgressListener);
				mViewHolder.mButtonForProgress.setText( progress);
				mViewHolder.mButtonForProgress.setVisibility(View.VISIBLE);
				mViewHolder.mButtonForProgress.setEnabled(true);
				mViewHolder.mButtonForProgress.setFocusable(true);
			}
			
		}
			
		public View.OnClickListener mButtonForProgressListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				final int progress = MmsTransactionProgressReceiver.getProgress(getUri());
				
		        if( MessageUtils.isPullMessage(getSubMsgType())) {
		    		if( progress == -101 ){ // Download
		    			if(MemoryUtil.isLowMemory()){
		    				MessageUtils.showManageMemoryDialog(mActivity, R.string.lms_rcv_error_memody_title,
		    						R.string.str_memory_full_retrieve);
		    				return;
		    			}else if( (FeatureConfig.isKTVendor() ||FeatureConfig.isLGVendor())
									&& isExpired() )
		            	{
		            		if(FeatureConfig.isLGVendor()) {
		            			Toast.makeText(mActivity, 
		            					R.string.lms_rcv_error_expire_lgu,
		            					0).show();
		            		}else {
		            			Toast.makeText(mActivity, 
		            					R.string.lms_rcv_error_expire,
		            					0).show();
		            		}
		            		
		            		// Only for KT is the expired message also deleted after the toast.
		            		if (FeatureConfig.isKTVendor()){
		            			PduPersister p = PduPersister.getPduPersister( mActivity);
		        				p.delete(getUri());
		            		}
		            		return;
		            	} 
		    			else if( FeatureConfig.isSKTVendor() && DownloadManager.isRoaming()){
		    				downloadConfirminRoaming();
		    				return;
		            	} 
		    			else if( FeatureConfig.isLGModel() && SystemHelpers.isCurrentOutbound() && !InvokeClassPreload.getDataRoamingEnabled()) {
		            			Intent intent = new Intent("com.almero.mms.action.MMS_NOTI");
		            			intent.putExtra("type", 5);
		            			mActivity.sendBroadcast(intent);
		            			return;
		            	} else {
		    				MessageUtils.downloadPullMessage(mActivity, getUri());	
	    					// A progress of 0 hides the button and leaves the bar unchanged until
	    					// the first positive progress arrives.
	    					mMmsController.setProgressLayout(0,null);
	    					return;
						}
		    		} else if (progress > 0){ // Cancel
		    			MessageUtils.downloadStopPullMessage(mActivity, getUri());
		    		}
		    	}	            	
		        
		        if (DEBUG) {Log.e("DetailedMessageFragment", "[MQS ADD] hide - onclick");}
		        MmsController.this.hideProgressLayout();
		    }
		};
	}

	private class ButtonClickListener implements MsgButtonItem.OnBtnClickListener {

		private long EventTime = 0 ;
		
		@Override
		public void onClick(MsgButtonItem btnItem) {
			long CurrentTime = System.currentTimeMillis();
			long diffTime = CurrentTime - EventTime;
			
			// ignore clicks that follow the previous one within 600 ms
			if( diffTime <= 0 || diffTime >= 600 ){
				EventTime = CurrentTime;
			} else {
				return;
			}
					
			switch(btnItem.getMode()) {
				case 3:
					if (getMsgType() == null)
						break;
					if (getMsgType().equalsIgnoreCase("mms"))
						startComposeMessageActivity("reply",getUri());
					else {
						Intent intent = new Intent(mActivity, ComposeMessageActivity.class);
						intent.putExtra("address", getAddress());
						mActivity.startActivityForResult(intent,9902);
					}
					break;
				case 4:
				case 6:
					btnSend();
					break;
				case 12:
					Intent chatIntent = new Intent(mActivity, ChattingList.class);
					chatIntent.setData(Conversation.getUri(getThreadId()));
					chatIntent.putExtra("prompt_delivery", true);
					chatIntent.putExtra("isResend", false);
					chatIntent.putExtra("isSms", getMsgType().equalsIgnoreCase("sms"));
					chatIntent.putExtra("msg_uri", getUri());
				       
					mActivity.startActivity(chatIntent);
					// In single-pane mode this viewer closes once the next screen starts.
					if (!isDualPane()) mActivity.finish();
					break;
				case 13:
					Intent resendIntent = new Intent(mActivity, ChattingList.class);
					resendIntent.setData(Conversation.getUri(getThreadId()));
					resendIntent.putExtra("prompt_delivery", true);
					resendIntent.putExtra("isResend", true);
					resendIntent.putExtra("isSms", getMsgType().equalsIgnoreCase("sms"));
					resendIntent.putExtra("msg_uri", getUri());
				       
					mActivity.startActivity(resendIntent);
					if (!isDualPane()) mActivity.finish();
					break;
				case 14:
					startComposeMessageActivity("draft_message",getUri());
					if (!isDualPane()) mActivity.finish();
					break;
			}
		}
	}

	//for Pinch Zoom 
	private class SimpleOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mIsSimpleMode)
				return true;

			float mPrivCurSpan = Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan());
			float mGap = 20;
			float mSpeed = mPrivCurSpan/detector.getTimeDelta();

			// Only fast pinches count: the span change per ms of time delta, times 100, must
			// exceed 20, i.e. more than 0.2 per ms. A zero delta with a nonzero span change gives
			// infinity and passes; with no span change it gives NaN and fails.
			if ( 100f*mSpeed > mGap ){
				if (detector.getScaleFactor() > 1) {
					if ( m_nScaleValue < 19 ){
						// Zoom-in moves the font level only when m_nScaleValue crosses a multiple
						// of 4, so four accepted steps are needed per level. For example, 8 (level
						// 2) steps through 9, 10 and 11 with no change, and 12 gives level 3. At
						// the cap of 19 the counter stops and every further step tries the level
						// directly.
						int oldIndex = m_nScaleValue / 4;
						m_nScaleValue++;

						int setIndex = m_nScaleValue / 4;

						if ( oldIndex == setIndex)
							return true;
					}

					int currentLevel = FontLevel.getFontSizeLevel();
					if (currentLevel < 4) {
						FontLevel.setFontSizeLevel(++currentLevel);
						setTextSize(FontLevel.mFontSizeTable[currentLevel]);
					}
				} else { 
					if ( m_nScaleValue > 0 ){
						// Zoom-out mirrors zoom-in: 12 steps to 11 (index 2) and drops a level at
						// once, then 10, 9 and 8 change nothing. At 0 every step tries the level
						// directly, and level 0 is the floor.
						int oldIndex = m_nScaleValue / 4;
						m_nScaleValue--;

						int setIndex = m_nScaleValue / 4;

						if ( oldIndex == setIndex)
							return true;
					}

					int currentLevel = FontLevel.getFontSizeLevel();
					if (currentLevel > 0) {
						FontLevel.setFontSizeLevel(--currentLevel);
						setTextSize(FontLevel.mFontSizeTable[currentLevel]);
					}
				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
	}
	
}
