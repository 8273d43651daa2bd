/*
 * Holds the display data for one row of a message list, built from a cursor row whose type is
 * "sms", "mms" or "calllog". The constructor reads the common columns and then fills the fields
 * for that type. SMS, call-log and MMS notification rows are complete at once. Any other MMS
 * starts a background PDU load, and its callback fills the slideshow, attachment type and text,
 * then notifies the registered PduLoadedCallbacks. asyncLoading is a blocking alternative that
 * loads the PDU directly and runs a thumbnail presenter, which calls back into this object through
 * the SlideViewInterface methods. isInvalid decides whether a reused item still matches a fresh
 * list header, and the isDim methods decide which actions a checked item allows, mostly from the
 * derived mBoxType.
 */
package com.almero.app.mms.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.GenericPduEx;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.MmsApp;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.ChattingStyle;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.cache.ItemLoadedCallback;
import com.almero.app.mms.util.cache.ItemLoadedFuture;
import com.almero.app.mms.util.cache.PduLoaderManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all the information necessary to bind a view in
 * the message list.
 */

public class MessageItem implements SlideViewInterface {
	 private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static String TAG = "MessageItem";

    /**
     * isInvalid compares both the id and the type with a new header, so an item is reused only for
     * the same row of the same kind.
     */
    final long mMsgId;
    final String mType;
    int mMessageType;
    /**
     * Read from the extended sub-type column; it drives SMS text formatting and the dim rules for
     * pull messages and non-forwardable sub types.
     */
    public int mMessageSubType;
    /**
     * mBoxId is the provider's raw box, mExtBoxType the extra box column, and mBoxType the value
     * setBoxType derives from both; most state checks use mBoxType.
     */
    int mBoxId;
    public int mExtBoxType;
    public int mBoxType;
    /**
     * For an MMS send request this sums 1 for a requested delivery report and 2 for a requested
     * read report, so requesting both gives 3. For a non-inbox SMS it is the read-confirm column,
     * and in every other case 0.
     */
    public int mOption;
    public int mIconResource;
    public String mAddress;
    public String mSmsOriAddress;
    public String mFrom;
    public String mOriginBody;
    public String mTextBody;
    public String mHighlight;
    public String mEamilCallback;
    public String mSmsUrl;
    public SlideshowModel mSlideshow;
    /**
     * Built by splitting the SMS address's formatted numbers on commas. It starts as an empty
     * array, so length checks never meet null, and isDongbo looks for more than one entry.
     */
    public String[] mDongbo;
    
    private boolean mIsSlideShowCase = false;
    private boolean mIsSoundUsedCase = false;
    /**
     * mDuration is read only for call-log rows, and formatDuration treats it as seconds.
     */
    public int mMediaCount;
    public int mDuration;
    /**
     * Filled by setImage or setVideo while the thumbnail presenter runs, and recycled and cleared
     * by reset.
     */
    public Bitmap mSlideThumbBitmap = null;
    
    
    public int mEmotion;
    public int mAuth;
    /**
     * Snapshot of the slide-mode setting taken when the MMS content was last built; isInvalid
     * treats any later change as a reason to rebuild the item.
     */
    private boolean mLastSlideMode = SettingEnvPersister.getMmsSlideMode();
    
    /**
     * Set true in the constructor for SMS, call-log and notification rows; other MMS rows become
     * loaded only when asyncLoading succeeds.
     */
    private boolean mIsLoaded = false;
    
    /**
     * Held in milliseconds; MMS PDU dates come in seconds and are multiplied by 1000.
     */
    long mMessageTimestamp;
    long mReserveTimestamp;
    long mThreadId;
    long mCallId;
    int mErrorType;
    int mErrorCode;
    boolean mUnRead;
    boolean mReadReport;
    boolean mLocked;
    public int mReportedSpam;
    
    // Fields for MMS only.
    long mMessageSize;
    long mExpiryTimestamp;
    int mAttachmentType;
    String mTextContentType;
    String mSubject;
    
    /**
     * Created lazily and keyed by a caller-supplied index, so registering again under the same
     * index replaces the earlier listener.
     */
    private HashMap<Integer, PduLoadedCallback> mPduLoadedCallbacks;
    /**
     * Kept so cancelPduLoading can stop the background load started by the MMS constructor path.
     */
    private ItemLoadedFuture mItemLoadedFuture;
    private PduLoadedCallback mPduLoadedCallback;
    
    public Uri mMessageUri;
    final Context mContext;
    
    /*
     * Message delivery status.
     */
    public enum DeliveryStatus {
        NONE,       // No status indicator needed
        INFO,
        FAILED,     // Message delivery failed
        PENDING,    // Message is being delivered
        RECEIVED    // Message delivered successfully
    }
    

    /**
     * Taken from the SMS status column or the MMS delivery-report column; notifications and call
     * logs always get NONE.
     */
    DeliveryStatus mDeliveryStatus;
    
    @Override
    public boolean isSlideViewMode() {
    	return false;
    }
    
    /**
     * Filled by the setText callbacks or through setCachedFormattedMessage, and dropped by
     * getCachedFormattedMessage or reset.
     */
    CharSequence mCachedFormattedMessage;
    boolean mLastSendingState; // Record the last sending state.

    /**
     * Reads the columns every type shares, then branches on type. It throws MmsException for an
     * unknown type, or when the stored MMS PDU's type differs from the cursor in any way other
     * than a notification that has since been retrieved. Only the application context is kept.
     */
    MessageItem(Context context, String type, Cursor cursor,
            MessageListAdapter.ColumnsMap columnsMap, boolean unread) throws MmsException {
        mContext = context.getApplicationContext();
        mMsgId = cursor.getLong(columnsMap.mColumnMsgId);
        mCallId = 0;
        mThreadId = cursor.getLong(columnsMap.mColumnThreadId);
        mType = type;
        this.mUnRead = unread;
        mMessageSubType = cursor.getInt(columnsMap.mColumnExtendSubMsgType);
        mReserveTimestamp = cursor.getLong(columnsMap.mColumnExtendReserveTime);
        // Assigned before the type branches so MMS and call-log items also hold an empty, non-null
        // array.
        mDongbo = new String[0];
        mEmotion = cursor.getInt(columnsMap.mColumnExtendEmotion);
        mAuth = cursor.getInt(columnsMap.mColumnExtendAuth);

        if ("sms".equals(type)) {
        	mIsLoaded = true;
            mReadReport = false; // No read reports in sms
            
            mBoxId = cursor.getInt(columnsMap.mColumnSmsType);
            mExtBoxType = cursor.getInt(columnsMap.mColumnExtendExtraBoxType);
            // Must run after both mBoxId and mExtBoxType are read, because it derives mBoxType
            // from them.
            setBoxType();
            
            mMessageTimestamp = cursor.getLong(columnsMap.mColumnSmsDate);
            
            // The status ranges are checked from highest down: -1 (STATUS_NONE) gives NONE, 64
            // (STATUS_FAILED) or more gives FAILED, 32 to 63 gives PENDING, and anything lower,
            // such as 0 for complete, gives RECEIVED.
            long status = cursor.getLong(columnsMap.mColumnSmsStatus);
            if (status == -1) {
                // If we don't have a status, then it's probably the message
                // type doesn't have a status.
                mDeliveryStatus = DeliveryStatus.NONE;
            } 
            else if (status >= Telephony.Sms.STATUS_FAILED) {
                mDeliveryStatus = DeliveryStatus.FAILED;
            } 
            else if (status >= Telephony.Sms.STATUS_PENDING) {
                mDeliveryStatus = DeliveryStatus.PENDING;
            }
            else {
                mDeliveryStatus = DeliveryStatus.RECEIVED;
            }
            
            mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMsgId);

            mAddress = cursor.getString(columnsMap.mColumnSmsAddress);
            mSmsOriAddress = cursor.getString(columnsMap.mColumnExtendOriAddress);
            // An empty address skips the contact lookup and leaves mDongbo as the empty array.
            if (!TextUtils.isEmpty(mAddress)) {
            	mDongbo = ContactList.getByNumbers(mAddress, false).formatNumbers(",").split(",");
            }

            mOriginBody = cursor.getString(columnsMap.mColumnSmsBody);
            // mOriginBody keeps the raw body, while the shown text and the callback URL are
            // derived from it according to the sub type.
            mTextBody = MsgboxUtil.getFormatedMessage(mContext, mOriginBody, mMessageSubType);
            mSmsUrl = MsgboxUtil.getCallbackUrl(mContext, mOriginBody, mMessageSubType);
            
            // Inbox SMS always get 0.
            if(mBoxId != Telephony.Sms.MESSAGE_TYPE_INBOX)
        		mOption = cursor.getInt(columnsMap.mColumnExtendReadConfirm);
    		else
    			mOption = 0;

            mLocked = cursor.getInt(columnsMap.mColumnSmsLocked) != 0;
            mErrorCode = cursor.getInt(columnsMap.mColumnSmsErrorCode);
        } 
        else if ("mms".equals(type)) {
            
            mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
            mExtBoxType = cursor.getInt(columnsMap.mColumnExtendExtraBoxType);
            setBoxType();
            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);

            mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            mErrorType = cursor.getInt(columnsMap.mColumnMmsErrorType);
            String subject = cursor.getString(columnsMap.mColumnMmsSubject);
            if (!TextUtils.isEmpty(subject)) {
                // The subject column is turned back into bytes and decoded with the charset stored
                // in the subject-charset column.
                EncodedStringValue v = new EncodedStringValue(
                            cursor.getInt(columnsMap.mColumnMmsSubjectCharset),
                            PduPersister.getBytes(subject));
                mSubject =  v.getString();
            }
            mLocked = cursor.getInt(columnsMap.mColumnMmsLocked) != 0;

            PduPersister p = PduPersister.getPduPersister(mContext);
            // The PDU header is loaded synchronously even when the body is loaded later in the
            // background; a load failure escapes as MmsException.
            GenericPdu pdu = p.load(mMessageUri);
            
            // The only mismatch tolerated is a cursor that says notification while the stored PDU
            // is a retrieve-conf. mMessageType then takes the PDU's type, so the item is built as
            // a downloaded message.
            if (pdu.getMessageType() != mMessageType) {
                if(DEBUG) Log.i(TAG, "message type mismatch pdu.type=" + pdu.getMessageType() + " cursor.type=" + mMessageType);
                if ((PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mMessageType)
                        && (PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == pdu.getMessageType())) {
                    // The cursor still reports a notification while the stored PDU is already retrieved
                    if(DEBUG) Log.d(TAG, "use pdu type");
                } else {
                    throw new MmsException("message type mismatch pdu.type=" + pdu.getMessageType() + " cursor.type=" + mMessageType);
                }

                mMessageType = pdu.getMessageType();
            }
            
            if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mMessageType) {
            	mIsLoaded = true;
            	mDeliveryStatus = DeliveryStatus.NONE;
                NotificationInd notifInd = (NotificationInd) pdu;
                interpretFrom(notifInd.getFrom(), mMessageUri);

                mOriginBody = new String(notifInd.getContentLocation());
                mMessageSize = (int) notifInd.getMessageSize();
                // PDU date and expiry are in seconds and become milliseconds here.
                mMessageTimestamp = GenericPduEx.getDate(notifInd) * 1000L;
                mExpiryTimestamp = notifInd.getExpiry() * 1000L;
                
                // The shown body is rebuilt from the subject, size and expiry, replacing the
                // content-location text assigned above.
                mOriginBody = MsgboxUtil.getMmsNotiView(context, mSubject, mMessageSize, mExpiryTimestamp).toString();
            } 
            else {
            	// The content is not ready yet; mTextBody stays empty until the load callback or
            	// asyncLoading fills it.
            	mIsLoaded = false;
                MultimediaMessagePdu msg = (MultimediaMessagePdu) pdu;
                mMediaCount = msg.getBody().getPartsNum();
                
                if (PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == mMessageType)  {
                    RetrieveConf retrieveConf = (RetrieveConf) msg;
                    // A received MMS takes its sender from the PDU, with interpretFrom falling
                    // back to AddressUtils. Every other MMS gets the localized self label as its
                    // address.
                    interpretFrom(retrieveConf.getFrom(), mMessageUri);
                    mMessageTimestamp = retrieveConf.getDate() * 1000L;
                } 
                else {
                    mAddress = context.getString(R.string.messagelist_sender_self);
                    mMessageTimestamp = msg.getDate() * 1000L;
                }
                mOption = 0;
                // Only send requests carry option bits. For example, a delivery-report header of
                // 0x80 together with any other read-report value gives 1.
                switch(mMessageType)
                {
                	case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                		SendReq sendReq = (SendReq)msg;
                		if(sendReq.getDeliveryReport() == 0x80)
                			mOption += 1;
    	        	    if(sendReq.getReadReport() == 0x80)
	        	    		mOption += 2;
                		break;
                }
                
                // Extract the delivery and read report status.
                String deliveryStatus = cursor.getString(columnsMap.mColumnMmsDeliveryReport);
                // Report columns count only when mAddress equals the self label set above. A value
                // equal to PduHeaders.VALUE_YES gives RECEIVED, any other number gives NONE, and
                // non-numeric text is logged and also gives NONE.
                if ((deliveryStatus != null) 
                		&& mAddress.equals(context.getString(R.string.messagelist_sender_self))) {
                    try {
                        int drValue = Integer.parseInt(deliveryStatus);
                        if (PduHeaders.VALUE_YES == drValue) {
                            mDeliveryStatus = DeliveryStatus.RECEIVED;
                        }
                        else {
                        	mDeliveryStatus = DeliveryStatus.NONE;
                        }
                    }catch (NumberFormatException e) {
                        Log.e(TAG, "Value for delivery report was invalid.");
                        mDeliveryStatus = DeliveryStatus.NONE;
                    }
                } 
                else {
                	mDeliveryStatus = DeliveryStatus.NONE;
                }
                
                // Same rule as the delivery report: only VALUE_YES sets mReadReport, and bad or
                // missing values leave it false.
                String readStatus = cursor.getString(columnsMap.mColumnMmsReadReport);
                if ((readStatus != null)
                		&& mAddress.equals(context.getString(R.string.messagelist_sender_self))) {
                    try {
                        int rrValue = Integer.parseInt(readStatus);
                        mReadReport = (PduHeaders.VALUE_YES == rrValue);
                    } 
                    catch (NumberFormatException e) {
                        Log.e(TAG, "Value for read report was invalid.");
                        mReadReport = false;
                    }
                    
                } 
                else {
                	mReadReport = false;
                }
                
                mTextBody = new StringBuilder().toString();
                // The callback instance fills the content fields when the load finishes; the
                // returned future is kept for cancelPduLoading.
                mItemLoadedFuture = MmsApp.getApplication().getPduLoaderManager()
                .getPdu(mMessageUri, true, new PduLoadedMessageItemCallback());
            }
        } 
        else if("calllog".equals(type)) {
            
        	// Call-log rows reuse other columns: the call id comes from the delivery-report slot,
        	// the duration from the date-sent slot, and the text from the SMS body slot.
        	mCallId = cursor.getLong(columnsMap.mColumnMmsDeliveryReport);
        	
        	mIsLoaded = true;
            mReadReport = false;
            
            mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
            mExtBoxType = cursor.getInt(columnsMap.mColumnExtendExtraBoxType);
            setBoxType();
            
            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            
            mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            mErrorType = cursor.getInt(columnsMap.mColumnMmsErrorType);
            mLocked = cursor.getInt(columnsMap.mColumnMmsLocked) != 0;
            
            
            // Unlike the SMS branch, this date is treated as seconds and converted to
            // milliseconds.
            mMessageTimestamp = cursor.getLong(columnsMap.mColumnSmsDate) * 1000L;
            
            mDeliveryStatus = DeliveryStatus.NONE;
            
            mReadReport = false; 
            mAttachmentType = 0;
            mOption = 0;
            mDuration = cursor.getInt(columnsMap.mColumnMmsDateSent);
            
            mTextBody = cursor.getString(columnsMap.mColumnSmsBody);

        } 
        else {
            throw new MmsException("Unknown type of the message: " + type);
        }
    }
    
    MessageItem(Context context, String type, Cursor cursor, MessageListAdapter.ColumnsMap columnsMap) throws MmsException {
        this(context, type, cursor, columnsMap, false);
    }
    
    /**
     * Negative durations clamp to zero and minutes are not capped. For example, 125 gives "02:05",
     * -3 gives "00:00", and 6000 gives "100:00".
     */
    public String formatDuration(){
    	long duration = this.mDuration;
    	if (duration< 0){
    		duration = 0;
    	}
    	long min = 0;
    	if (duration >= 60){
    		min = duration / 60;
    		duration -= min * 60;
    	}
    	long sec = duration;
    	return String.format("%02d:%02d", min, sec);
    }
    
    public interface PduLoadedCallback{
    	void onPduLoaded(MessageItem messageItem);
    }
    

    /**
     * A later call with the same index replaces the earlier callback for that index.
     */
    public void setOnPduLoaded(int index, PduLoadedCallback callback){
    	if (mPduLoadedCallbacks == null){
    		mPduLoadedCallbacks = new HashMap<Integer, PduLoadedCallback>();
    	}
    	mPduLoadedCallbacks.put(index, callback);
    }
    
    public void removeOnPduLoaded(int index) {
    	if (null != mPduLoadedCallbacks) {
    		mPduLoadedCallbacks.remove(index);
    	}
    }
    
    public void setOnPduLoaded(PduLoadedCallback pduLoadedCallback){
    	mPduLoadedCallback = pduLoadedCallback;
    }
    
    /**
     * Clearing the future after cancel makes repeated calls no-ops.
     */
    public void cancelPduLoading(){
    	if (mItemLoadedFuture != null){
    		mItemLoadedFuture.cancel();
    		mItemLoadedFuture = null;
    	}
    }
    
    /**
     * Receives the background PDU load and copies its slideshow-derived data into the enclosing
     * item.
     */
    public class PduLoadedMessageItemCallback implements ItemLoadedCallback{

		@Override
		public void onItemLoaded(Object result, Throwable exception) {
			// On failure the item keeps its constructor values with an empty mTextBody, and no
			// listener is notified.
			if (exception != null) {
				Log.e(TAG, "PduLoadedMessageItemCallback PDU couldn't be loaded: ", exception);
			} 
			else {
				PduLoaderManager.PduLoaded pduLoaded = (PduLoaderManager.PduLoaded)result;
				
				mSlideshow = pduLoaded.mSlideshow;
				
				mAttachmentType = MessageUtils.getAttachmentType(mSlideshow);
				mIsSlideShowCase = mSlideshow == null ? false : mSlideshow.isSlideShowCase();
				mIsSoundUsedCase = mSlideshow == null ? false : mSlideshow.isSoundUsedCase();
				// A null slideshow yields a size of 0, no slideshow or sound flags, and an empty
				// text body.
				mMessageSize = mSlideshow == null ? 0 : mSlideshow.getMediaSize();
				StringBuilder sb = new StringBuilder();
				String text;
				
				// Text from each slide is joined with no separator, and HTML parts are reduced to
				// plain text first. For example, slides "Hi" and "there" give "Hithere".
				for (int i = 0, count = mSlideshow == null ? 0 : mSlideshow.size(); i < count; i++) {
					SlideModel sm = mSlideshow.get(i);
					if (sm != null) {
						if (sm.hasText()) {
							TextModel tm = sm.getText();
							if ((tm.getContentType() != null)
									&& (ContentType.TEXT_HTML.equals(tm.getContentType()))) {
								text = Html.fromHtml(tm.getText()).toString();
							} 
							else {
								text = tm.getText();
							}
							
							if (!TextUtils.isEmpty(text)) {
								sb.append(text);
							}
						}
					}
				}
				
				mLastSlideMode = SettingEnvPersister.getMmsSlideMode();
				mTextBody = sb.toString();
				// Listeners run only after every field above is set. Their order follows HashMap
				// iteration, not index order.
				if (null != mPduLoadedCallbacks) {
					for (PduLoadedCallback l : mPduLoadedCallbacks.values())
						l.onPduLoaded(MessageItem.this);
				}
			}
		}
    }
    
    /**
     * Refreshes the box, sub-type and time fields in place, so isInvalid can keep an MMS item
     * whose box moved; the box type is re-derived after the box ids change.
     */
    private void update(MessageListItemHeader data) {
    	mBoxId = data.getBoxId();
        mExtBoxType = data.getExtraBoxType();
        setBoxType();
        mMessageSubType = data.getSubMsgType();
        mReserveTimestamp = data.getReserveTime();
        mMessageTimestamp = data.getMmsDate();
    }
    
    /**
     * Returns true when the item must be rebuilt for the given header, and a null header always
     * counts as invalid. With async item loading off, any non-null header keeps the item. An MMS
     * is rebuilt when the slide-mode setting or the message type changed, or when its box type
     * became 3. A box type that changed to any other value is patched through update, and a box
     * type that was already 3 is rebuilt when its date differs. An SMS or call log is rebuilt on
     * any box-type change.
     */
    public boolean isInvalid(MessageListItemHeader data) {
    	if (null != data) {
    		if (MmsConfig.isXEnableAsyncItemLoad()) {
    			if (!isEqualType(data.getMsgType()) 
    					|| data.getId() != mMsgId) {
    				return true;
    			}
    			
    			if (isMms()) {
    				if (mLastSlideMode != SettingEnvPersister.getMmsSlideMode()) {
    					return true;
    				}
    				
    				if (mMessageType != data.getMmsMessageType()) {
    					return true;
    				}
    				
    				if (mBoxType != data.getBoxType()) {
    					if (data.getBoxType() != 3) {
    						update(data);
    					}
    					else {
    						return true;
    					}
    				}
    				else if (data.getBoxType() == 3 
    						&& mMessageTimestamp != data.getMmsDate()) {
    					return true;
    				}
    				
    			}
    			else {
    				if (mBoxType != data.getBoxType()) {
    					return true;
    				}
    			}
    		}
    		return false;
    	}
    	return true;
    }
    
    public boolean isLoaded(){
    	return mIsLoaded;
    }
    
    /**
     * Blocking load for items the constructor left unloaded. It returns true once the content is
     * built, and false when the item was already loaded or the PDU failed to load.
     */
    public boolean asyncLoading(){
    	if (!isLoaded()){
    		try {
				GenericPdu pdu = PduPersister.getPduPersister(mContext).load(mMessageUri);
				// A notification PDU has no body, so it is only marked loaded.
				if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND){
					MultimediaMessagePdu mPdu = (MultimediaMessagePdu)pdu;
					mSlideshow = SlideshowModel.createFromPduBody(mContext, mPdu.getBody());
					String text;
					StringBuilder sb = new StringBuilder();
					
					if (mSlideshow != null) {
						mAttachmentType = MessageUtils.getAttachmentType(mSlideshow);
						mIsSlideShowCase = mSlideshow.isSlideShowCase();
						mIsSoundUsedCase = mSlideshow.isSoundUsedCase();
						mMessageSize = mSlideshow.getMediaSize();
						
						for (int i = 0, count = mSlideshow.size(); i < count; i++) {
							SlideModel sm = mSlideshow.get(i);
							
							if (sm != null) {
								if (sm.hasText()) {
									TextModel tm = sm.getText();
									if ((tm.getContentType() != null)
											&& (ContentType.TEXT_HTML.equals(tm.getContentType()))) {
										text = Html.fromHtml(tm.getText()).toString();
									} 
									else {
										text = tm.getText();
									}
									
									if (!TextUtils.isEmpty(text)) {
										sb.append(text);
									}
								}
							}
						}
						
						mLastSlideMode = SettingEnvPersister.getMmsSlideMode();
						// The presenter receives this item as its view, so presenting can call
						// setImage, setVideo or setText here and fill mSlideThumbBitmap and the
						// cached text.
						Presenter presenter = PresenterFactory.getPresenter("MmsThumbnailPresenter", mContext, this, mSlideshow);
						if (presenter != null){
							presenter.present();
						}
					}
					
					mTextBody = sb.toString();
				}
				mIsLoaded = true;
				return true;
			} catch (MmsException e) {
				// mIsLoaded stays false, so a later call tries again.
				e.printStackTrace();
			}
    	}
    	return false;
    }
    
    /**
     * Falls back to AddressUtils only when the PDU carries no From header.
     */
    private void interpretFrom(EncodedStringValue from, Uri messageUri) {
    	if (null != from) {
    		mAddress = from.getString();
    	} 
    	else {
    		mAddress = AddressUtils.getFrom(mContext, messageUri);
    	}
    }
    
    public boolean isUnread() {
        return this.mUnRead;
    }
    
    public boolean isAuth() {
    	// Requires mAuth to be exactly 1 and also the FeatureConfig vendor check to pass.
    	return (mAuth == 1 && FeatureConfig.isSKTVendor());
    }
    
    public boolean isReserved() {
    	return mBoxType == 100;
    }
    
    public boolean isDraft() {
    	return mBoxType == 3;
    }
    
    public boolean isMms() {
        return mType.equals("mms");
    }

    public boolean isSms() {
        return mType.equals("sms");
    }    
    
    public boolean isCall() {
		return mType.equals("calllog");		
	}
    
    private boolean isEqualType(String type) {
    	if (mType != null && type != null) {
    		return mType.equals(type);
    	} 
    	return false;
    }
    
    /**
     * True only for an SMS that is sending and whose mDongbo holds two or more entries.
     */
    public boolean isDongbo() {
    	
    	if (isSms() && isSending()) {
    		return (mDongbo.length > 1);
    	} 
    	else {
    		return false;
    	}
    }
    
    /**
     * An MMS counts as ongoing while it is an undownloaded notification, or a send request whose
     * box type is 4.
     */
    public boolean isOnGoing() {
    	boolean onGoing = ((mMessageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) 
    	|| ((mMessageType == PduHeaders.MESSAGE_TYPE_SEND_REQ) && (mBoxType == 4)));
    	
    	return isMms() && onGoing; 
    
    }
    
    
    /**
     * SMS items never set mMessageType, so it stays 0 and they count as downloaded.
     */
    public boolean isDownloaded() {
        return (mMessageType != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
    }

    public boolean isOutgoingMessage() {
    	// For MMS only the raw outbox counts; for SMS the failed, outbox and queued boxes all
    	// count.
    	boolean isOutgoing = isMms() 
    	&& mBoxId == Telephony.Mms.MESSAGE_BOX_OUTBOX;   	
        isOutgoing = isOutgoing || (isSms() 
        		&& (mBoxId == Telephony.Sms.MESSAGE_TYPE_FAILED
                || mBoxId == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                || mBoxId == Telephony.Sms.MESSAGE_TYPE_QUEUED));
                
        return isOutgoing;
    }

    public boolean isSending() {
    	// A failed SMS sits in an outgoing box but is excluded, so it is not reported as sending.
    	return !isFailedMessage() && isOutgoingMessage();
    }
    
    public boolean isFailedMessage() {
        // MMS failure is read from the derived mBoxType (5, possibly from the extra box), while
        // SMS failure uses the raw box id.
        boolean isFailed = (isMms() && mBoxType == 5);
        isFailed = isFailed || (isSms() && mBoxId == Telephony.Sms.MESSAGE_TYPE_FAILED);
        return isFailed;
    }

    public boolean isExpired() {
        // A zero expiry never expires, and only MMS notifications that are not yet downloaded can
        // expire.
        return mExpiryTimestamp != 0 && mExpiryTimestamp < System.currentTimeMillis() 
        && isMms() && !isDownloaded();
    }
    
    public boolean hasVcard() {
    	boolean result = false;
    	// Returns false until a slideshow has been loaded, because only loaded slides are checked.
    	if (isMms()) {
    		if (mSlideshow != null) {
    			int size = mSlideshow.size();
    			for (int i=0; i<size; i++) {
    				SlideModel sm = mSlideshow.get(i);
    				if (sm.hasVcard()) {
    					result = true;
    					break;
    				}
    			}
    		}
    	}
    	return result;
    }
    
    public boolean hasVcalendar() {
    	boolean result = false;
    	if (isMms()) {
    		if (mSlideshow != null) {
    			int size = mSlideshow.size();
    			for (int i=0; i<size; i++) {
    				SlideModel sm = mSlideshow.get(i);
    				if (sm.hasVCalendar()) {
    					result = true;
    					break;
    				}
    			}
    		}
    	}
    	return result;
    }

    public void setCachedFormattedMessage(CharSequence formattedMessage) {
        mCachedFormattedMessage = formattedMessage;
    }

    public CharSequence getCachedFormattedMessage() {
        // Drop the cached text when the sending state of an SMS changes so that
        // it is shown properly.
        boolean isSending = isSending();
        // With async loading on, a change in an SMS's sending state drops the cached text so the
        // caller rebuilds it. mLastSendingState starts false, so the first check on a sending SMS
        // also clears the cache.
        if (MmsConfig.isXEnableAsyncItemLoad() 
        		&& isSms() && isSending != mLastSendingState) {
            mLastSendingState = isSending;
            mCachedFormattedMessage = null;
        }
        return mCachedFormattedMessage;
    }
    
    public int getBoxId() {
        return mBoxId;
    }
    
    public int getMessageBackground(ChattingStyle cs) {
        return cs.getBubleRes(mBoxId, mUnRead);
    }

    public int getMessageFocusBackground(ChattingStyle cs) {
        // The focus variants pass true in place of the unread flag.
        return cs.getBubleRes(mBoxId, true);
    }

    public int getEmotionRes(ChattingStyle cs) {
        return cs.getEmotionBubbleRes(mBoxId, mUnRead, mEmotion);
    }

    public int getEmotionFoucusRes(ChattingStyle cs) {
        return cs.getEmotionBubbleRes(mBoxId, true, mEmotion);
    }
    
    @Override
    public String toString() {
        return "type: " + mType +
                " box: " + mBoxId +
                " uri: " + mMessageUri +
                " address: " + mAddress +
                " read: " + mReadReport +
                " delivery status: " + mDeliveryStatus;
    }

    // Whether moving the checked message is dimmed.
    public boolean isDimCheckMessageMove() {
        // Returns true when moving must be dimmed. Pull messages and box types 3, 4, 5, 100 and
        // 110 are always dimmed, and only an SMS accepted by UsimManager.checkValidDataInUsim is
        // enabled.
        boolean needDimMove = true;
        if (MessageUtils.isPullMessage(mMessageSubType)){
            return needDimMove;    
        }
        switch (mBoxType){
		case 3:
		case 4:
		case 5:
		case 100:
		case 110:
			break;
    	default:
			// Which address is checked depends on the vendor flag: the original SMS address or the
			// displayed one.
			if (isSms() && UsimManager.checkValidDataInUsim(null, mType, FeatureConfig.isLGVendor() ? mSmsOriAddress : mAddress, mMessageSubType, mBoxType)) {
				needDimMove = false;
			}
    	}
    	return needDimMove;
    }
  
    public boolean isDimCheckMessageForward(boolean isSmsOnlyMode, boolean isMultiCheckMode) {
    	// Box types 3, 4 and 100 always dim. An SMS follows isDimSmsForward, while an MMS is
    	// enabled only outside multi-check mode and when it is not a pull message.
    	boolean isDim = true;
    	switch (mBoxType) {
    		case 3:
    		case 4:
    		case 100:
    			break;
    		default:
    			if (isSms()) {
    				if (!isDimSmsForward()) {
    					isDim = false;
    				}
    			}
    			else {
    				if (!isMultiCheckMode && !MessageUtils.isPullMessage(mMessageSubType)) {
    					isDim = false;
    				}
    			}
    	}
    	return isDim;
    }
    
    
    public boolean isDimCheckMessageEdit(boolean isSmsOnlyMode) {
    	// Box types 4 and 5 always dim; otherwise the rules match forwarding except that
    	// multi-check mode plays no part.
    	boolean isDim = true;
    	switch (mBoxType) {
    		case 4:
    		case 5:
    			break;
    		default:
    			if (isSms()) {
    				if (!isDimSmsForward()) {
    					isDim = false;
    				}
    			}
    			else {
    				if (!MessageUtils.isPullMessage(mMessageSubType)) {
    					isDim = false;
    				}
    			}
    	}
    	return isDim;
    }    
    
    public boolean isDimSmsForward() {
    	// Listed sub types dim forwarding, and so does box type 5 whatever the sub type.
    	boolean isDim = false;
    	switch (mMessageSubType) {
        	case 3:
            case 4:
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
        	case 307:
            case 308:
            case 309:
            case 310:
    			isDim = true;
    			break;
    	}
    	
        if(mBoxType == 5){
        	isDim = true;
		}
     	
    	return isDim;
    }

    public boolean isDimCheckMessageSendRightNow(boolean isSmsOnlyMode) {
        // Despite the name, true means enabled. Only a reserved item (box type 100) is disabled,
        // unless it is an MMS checked in SMS-only mode.
        boolean isValidReserve = isMms() && isSmsOnlyMode;
    	boolean needEnable = true;
    	if(mBoxType == 100 && !isValidReserve) {
    		needEnable = false;
    	}
    	
    	return needEnable;
    }
    
    public boolean isInbox() {
    	return mBoxId == 1;
    }

	private void setBoxType() {
		// Extra box 100 maps to 100, 110 maps to 3, and 5 maps to 5; any other extra box leaves
		// the raw box id. For example, raw box 2 with extra box 110 gives 3.
		if (mExtBoxType == 100) {
			mBoxType = 100;
		} 
		else if (mExtBoxType == 110) {
			mBoxType = 3;
		}
		else if (mExtBoxType == 5) {
			mBoxType = 5;
		} 
		else {
			mBoxType = mBoxId;
		}
	}
	
	public boolean isSlideShowCase()
	{
		return mIsSlideShowCase;	
	}
	
	public boolean isSoundUsedCase()
	{
		return mIsSoundUsedCase;
	}

	public boolean hasSlideShow(){
		return null != mSlideshow;
	}
	
	public SlideshowModel getSlideshow() {
		return mSlideshow;
	}
	
	/**
	 * Playback, visibility and layout callbacks do nothing here; only the image, video, text and
	 * reset callbacks keep state.
	 */
	@Override
    public void startAudio() {
    }

    @Override
    public void startVideo() {
    }

	@Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {
    }

    /**
     * The bitmap is passed through ImageUtil.resizeImageInside with 300, and a null result is
     * replaced by the missing-picture drawable. On out-of-memory the error is logged and the
     * previous thumbnail is kept.
     */
    @Override
    public void setImage(String name, Bitmap bitmap) {
    	try{
    		ImageUtil img = new ImageUtil(mContext);
    		Bitmap tmp = img.resizeImageInside(bitmap, 300, null, false);

			if(null == tmp) {
				tmp = BitmapFactory.decodeResource(mContext.getResources()
						, R.drawable.ic_missing_thumbnail_picture);
			}
			
			mSlideThumbBitmap = tmp;
			
		}catch (java.lang.OutOfMemoryError e){
			Log.e(TAG, "setImage: out of memory: ", e);
		}
    }

    @Override
    public void setImageRegionFit(String fit) {
    }

    @Override
    public void setImageVisibility(boolean visible, String contentType) {
    }

    @Override
    public void setText(CharSequence text) {
    	// Fills the cache only when it is empty, highlighting mHighlight if one is set, so text
    	// from a later slide does not overwrite the first.
    	if(getCachedFormattedMessage() == null) {
    		setCachedFormattedMessage(mHighlight != null ?
    				StringUtils.highligntToMmsText(mContext, text, mHighlight, 0) : text);
    	}	
    }

    @Override
    public void setText(String name, String text) {
    	// Unlike the other setText, this always overwrites the cache.
    	CharSequence spanStr = new SpannableString(text);
    	if(mHighlight != null)
    		spanStr = StringUtils.highligntToMmsText(mContext, spanStr,	mHighlight, 0);

    	setCachedFormattedMessage(spanStr);
    }

    @Override
    public void setTextVisibility(boolean visible) {
    }

    @Override
    public void setVideo(String name, Uri video) {
    	try{
			// A thumbnail that cannot be created falls back to the missing-video drawable;
			// out-of-memory is logged and the old thumbnail is kept.
			Bitmap tmp = VideoAttachmentView.createVideoThumbnail(mContext, video);
			if(null == tmp) {
				tmp = BitmapFactory.decodeResource(mContext.getResources()
						, R.drawable.ic_missing_thumbnail_video);
			}
			
			mSlideThumbBitmap = tmp;
		}catch (java.lang.OutOfMemoryError e){
			Log.e(TAG, "setVideo: out of memory: ", e);
		}
    }

    @Override
    public void setVideoVisibility(boolean visible) {
    }

     @Override
    public void stopAudio() {
    }

    @Override
    public void stopVideo() {
    }

    @Override
    public void reset() {
    	// Clears the cached text so the next setText call can fill it, and recycles the thumbnail
    	// so the bitmap is not used after release.
    	setCachedFormattedMessage(null);
    	if(mSlideThumbBitmap != null) {
    		mSlideThumbBitmap.recycle();
    		mSlideThumbBitmap = null;
    	}
    }

    @Override
    public void setVisibility(boolean visible) {
    }
    
    @Override
    public void pauseAudio() {
    }

    @Override
    public void pauseVideo() {
    }
    
	@Override
	public void seekAudio(int seekTo) {
	}
	
	@Override
	public void seekVideo(int seekTo) {
	}

	@Override
	public void setGifAnimateImage(Uri uri) {
		
	}

	@Override
	public void setVideoThumbnail(String name, Bitmap bitmap) {
		
	}

	/**
	 * Reports a zero size to the presenter; getHeight does the same.
	 */
	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

}
