package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.ChattingDataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.ui.AttachedFileSaveListActivity;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.spam.SpamEditor;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgInfoUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.Toast;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Viewer fragment for one message. It loads fields from the provider, saves and restores them
 * through a Bundle, and starts move, copy, delete, restore, spam and compose actions.
 */
public class DetailedMessageFragment extends Fragment implements SlideViewInterface, DetailedMessageInterface,
View.OnClickListener, Observer {
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	private Activity mActivity;

	private ViewerData mViewerData;

	/**
	 * Set to true just before a move, copy, delete or restore task is started. Early returns leave
	 * it false.
	 */
	public boolean isRequestClose = false;

	
	private AlertDialog mMsgInfoDialog = null;

	private int mAsyncTaskCount = 0;

	public boolean getPostViewerData(Context context, Cursor c) {
		MmsSmsDataHeader cTmp = new MmsSmsDataHeader(c);

		Cursor cr = null;
		Uri uri = null;
		String[] projection = null;

		if ( cTmp.getMsgType().equalsIgnoreCase("sms") == true ) {
			uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cTmp.getId());
			// Columns are read by position below, so this order and the MMS order must match the
			// getInt/getString indexes. Index 4 is protocol here but subject in the MMS list.
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address", 			// 3
					"protocol",					// 4
					"x_send_read_confirm",		// 5
					"x_tid",					// 6
			};
		} else {
			uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cTmp.getId());
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address",			// 3
					"sub",						// 4
					"sub_cs",					// 5
					"rr",						// 6
					"read_status",				// 7
					"d_rpt",					// 8
			};
		}

		boolean ok = false;
		if ((cr = SqliteWrapper.query(context, context.getContentResolver(),
				uri, projection, null, null, null)) != null) {
			// A null cursor or a missing row returns false and leaves every field as it was.
			if (cr.getCount() == 0) {
				cr.close();
			} else {
				cr.moveToFirst();
				/* Update Info */
				this.setAddress(cr.getString(0));
				this.setReserveTime(cr.getLong(1));
				this.setBody(cr.getString(2));
				this.setOriginAddress(cr.getString(3));


				// The index meaning depends on the type. For MMS, 4 to 8 are subject, charset, rr,
				// read_status and d_rpt. For SMS, 4 to 6 are protocol, x_send_read_confirm and
				// x_tid.
				if (cTmp.getMsgType().equalsIgnoreCase("mms") == true) {
					String subject = cr.getString(4);
					if (!TextUtils.isEmpty(subject)) {
						// The subject is rebuilt with its stored charset from sub_cs before
						// decoding. An empty subject leaves the previous subject field unchanged.
						EncodedStringValue v = new EncodedStringValue(
								cr.getInt(5), PduPersister.getBytes(subject));
						this.setSubject(v.getString());
					}

					this.setReadConfirm(cr.getInt(6));
					this.setSendReadConfirm(cr.getInt(7));
					this.setDeliveryConfirm(cr.getInt(8));
				} else {
					this.setProtocol(cr.getInt(4));
					this.setReadConfirm(cr.getInt(5));
					this.setReadConfirmId(cr.getInt(6));
				}
				// The cursor is closed before the remaining fields are copied. Those come from the
				// list-row header, not from this query.
				cr.close();
				
				this.setThreadId(cTmp.getThreadId());
				this.setBoxType(cTmp.getBoxType());

				this.setDate(cTmp.getDate());
				this.setExtraBoxType(cTmp.getExtraBoxType());

				this.setRead(cTmp.getRead());

				this.setRecipientIds(cTmp.getRecipientIds());
				this.setSubMsgType(cTmp.getSubMsgType());
				ok = true;
			}
		}
		return ok; 
	}

	public boolean getPostViewerDataFromChatting(Context context, Cursor c, String recipientIds) {
		ChattingDataHeader cTmp = new ChattingDataHeader(c);

		Cursor cr = null;
		Uri uri = null;
		String[] projection = null;

		if ( cTmp.getMsgType().equalsIgnoreCase("sms") == true ) {
			uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cTmp.getId());
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address", 			// 3
					"protocol",					// 4
					"x_send_read_confirm",		// 5
					"x_tid",					// 6
			};
		} else {
			uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cTmp.getId());
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address",			// 3
					"sub",						// 4
					"sub_cs",					// 5
					"rr",						// 6
					"read_status",				// 7
					"d_rpt",					// 8
			};
		}

		boolean ok = false;
		if ((cr = SqliteWrapper.query(context, context.getContentResolver(),
				uri, projection, null, null, null)) != null) {
			if (cr.getCount() == 0) {
				cr.close();
			} else {
				cr.moveToFirst();
				/* Update Info */
				this.setAddress(cr.getString(0));
				this.setReserveTime(cr.getLong(1));
				this.setBody(cr.getString(2));
				this.setOriginAddress(cr.getString(3));


				if (cTmp.getMsgType().equalsIgnoreCase("mms") == true) {
					String subject = cr.getString(4);
					if (!TextUtils.isEmpty(subject)) {
						EncodedStringValue v = new EncodedStringValue(
								cr.getInt(5), PduPersister.getBytes(subject));
						this.setSubject(v.getString());
					}

					this.setReadConfirm(cr.getInt(6));
					this.setSendReadConfirm(cr.getInt(7));
					this.setDeliveryConfirm(cr.getInt(8));
				} else {
					this.setProtocol(cr.getInt(4));
					this.setReadConfirm(cr.getInt(5));
					this.setReadConfirmId(cr.getInt(6));
				}
				cr.close();
				
				this.setThreadId(cTmp.getThreadId());
				this.setBoxType(cTmp.getBoxType());

				this.setDate(cTmp.getDate());
				this.setExtraBoxType(cTmp.getExtraBoxType());

				this.setRead(cTmp.getRead());

				// Recipient ids come from the caller rather than the chatting header. Everything
				// else follows getPostViewerData.
				this.setRecipientIds(recipientIds);
				this.setSubMsgType(cTmp.getSubMsgType());
				ok = true;
			}
		}
		return ok; 
	}

	public boolean getPostViewerDataForMmsUpdate(Context context, Uri contentUri) {
		if(DEBUG) Log.e("DetailedMessageFragment", "getPostViewerDataForMmsUpdate uri :" + contentUri.toString());

		Cursor cr = null;
		// Only the read flag and sub message type are refreshed. All other fields keep their
		// loaded values.
		String[] projection = new String [ ] {
				"read",							// 0
				"x_sub_msg_type",				// 1
		};

		boolean ok = false;
		if ((cr = SqliteWrapper.query(context, context.getContentResolver(),
				contentUri, projection, null, null, null)) != null) {
			if (cr.isClosed())		{}
			if (cr.getCount() == 0) 	cr.close();
			else {
				cr.moveToFirst();
				this.setRead(cr.getInt(0));
				this.setSubMsgType(cr.getInt(1));
				cr.close();
				ok = true;
			}
		}
		return ok; 
	}

	private void setDataAll(Bundle out) {
		// Only view mode 10001 is saved. Other modes leave the bundle untouched. The keys here
		// must match those read in getDataAll.
		if ( mViewerData.getViewMode().intValue() == 10001 ) {
			if ( mViewerData.getViewerType().intValue() != 4 ) {	// general
				out.putString("address", this.getAddress());
				out.putLong("reserve_time", this.getReserveTime());
				out.putString("body", this.getBody());
				out.putString("origin_addr", this.getOriginAddress());

				if (this.getMsgType().equalsIgnoreCase("mms") == true) {
					out.putString("subject", this.getSubject());

					out.putInt("r_confirm", this.getReadConfirm());
					out.putInt("sr_confirm", this.getSendReadConfirm());
					out.putInt("d_confirm", this.getDeliveryConfirm());
				} else {
					out.putInt("protocol",  this.getProtocol());
					out.putInt("r_confirm", this.getReadConfirm());
					out.putInt("r_confirm_id", this.getReadConfirmId());
				}
				out.putLong("thread_id", this.getThreadId());
				out.putInt("box_type", this.getBoxType());
				out.putLong("date", this.getDate());
				out.putInt("extra_box_type", this.getExtraBoxType());
				out.putInt("read", this.getRead());
				out.putString("recipient_ids", this.getRecipientIds());
				out.putInt("sub_msg_type", this.getSubMsgType());

			} else { // USIM
				out.putString("address", this.getAddress());
				out.putString("origin_addr", this.getOriginAddress());
				out.putString("body", this.getBody());
				out.putLong("thread_id", this.getThreadId());

				out.putInt("box_type", this.getBoxType());
				out.putInt("sub_msg_type", this.getSubMsgType());
				out.putLong("date", this.getDate());
				out.putInt("extra_box_type", this.getExtraBoxType());
				out.putInt("read", this.getRead());
				out.putString("recipient_ids", this.getRecipientIds());
				out.putLong("reserve_time", this.getReserveTime());

				// The bundle above already holds the empty body. Only the field gets the
				// placeholder text: box type 1 uses the default-message string, and any other box
				// uses the no-content string.
				if (TextUtils.isEmpty(this.getBody()))
					if (this.getBoxType().intValue() == 1)
						this.setBody(mActivity.getString(R.string.str_list_default_msg));
					else
						this.setBody(mActivity.getString(R.string.str_list_no_content));
			}
		}
	}

	private void getDataAll(Bundle in) {
		if ( mViewerData.getViewMode().intValue() == 10001 ) {
			if ( mViewerData.getViewerType().intValue() != 4 ) {	// general
				this.setAddress(in.getString("address", null));
				this.setReserveTime(in.getLong("reserve_time", 0));
				this.setBody(in.getString("body", null));
				this.setOriginAddress(in.getString("origin_addr", null));
				// The message type is not saved in the bundle, so it must already be set before
				// restoring. Otherwise the wrong key set is read.
				if (this.getMsgType().equalsIgnoreCase("mms") == true) {
					this.setSubject(in.getString("subject", null));
					this.setReadConfirm(in.getInt("r_confirm", 0));
					this.setSendReadConfirm(in.getInt("sr_confirm", 0));
					this.setDeliveryConfirm(in.getInt("d_confirm", 0));
				} else {
					this.setProtocol(in.getInt("protocol", 0));
					this.setReadConfirm(in.getInt("r_confirm", 0));
					this.setReadConfirmId(in.getInt("r_confirm_id", 0));
				}

				this.setThreadId(in.getLong("thread_id", 0));
				this.setBoxType(in.getInt("box_type", 0));
				this.setDate(in.getLong("date", 0));
				this.setExtraBoxType(in.getInt("extra_box_type", 0));
				this.setRead(in.getInt("read", 0));

				this.setRecipientIds(in.getString("recipient_ids", null));
				this.setSubMsgType(in.getInt("sub_msg_type", 0));

			} else {	// usim
				this.setAddress(in.getString("address", null));
				this.setOriginAddress(in.getString("origin_addr", null));
				this.setBody(in.getString("body", null));
				this.setThreadId(in.getLong("thread_id", 0));
				this.setBoxType(in.getInt("box_type", 0));

				this.setSubMsgType(in.getInt("sub_msg_type", 0));
				this.setDate(in.getLong("date", 0));
				this.setExtraBoxType(in.getInt("extra_box_type", 0));
				this.setRead(in.getInt("read", 0));

				// The USIM branch defaults recipient ids to an empty string, while the general
				// branch defaults them to null.
				this.setRecipientIds(in.getString("recipient_ids", ""));
				this.setReserveTime(in.getLong("reserve_time", 0));
				if (TextUtils.isEmpty(this.getBody()))
					if (this.getBoxType().intValue() == 1)
						this.setBody(mActivity.getString(R.string.str_list_default_msg));
					else
						this.setBody(mActivity.getString(R.string.str_list_no_content));
			}
		}
	}

	/**
	 * Synchronized so that counts changed from different threads are not lost.
	 */
	private synchronized void increaseAsyncTaskCount() {
		mAsyncTaskCount++;
	}

	private synchronized void decreaseAsyncTaskCount() {
		mAsyncTaskCount--;
	}

	public void fnRegiterSpamNum(boolean requestMove) {
		int v = 0;
		// With no address, the no-callback entry is registered instead of a spam number. The toast
		// text is chosen from the returned code.
		if (TextUtils.isEmpty(this.getAddress()))
			v = SpamManagePersister.addNoCallbackNum(mActivity);
		else		
			v = SpamManagePersister.addSpam(mActivity, "spamnum", this.getAddress());
		int resID = SpamManagePersister.getResultStringUsingReturnValue("spamnum", v);
		Toast.makeText(mActivity, resID, 0).show();
		if(FeatureConfig.isKTVendor() || FeatureConfig.isLGVendor()) {
			// Only these result codes can trigger a move, and only for KT or LG vendors. A message
			// already in box 101 is not moved again.
			if ( v == 0 || v == 1 || v == 3 || v == 7 ) {
				if (requestMove || SpamManagePersister.isValidMoveType(v) ) {
					// 101: spam box
					if ( this.getExtraBoxType().intValue() != 101 ) {
						new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
								101).execute();
					}
				}
			}
		}
	}

	public void procRegisterSpamWord() {
		String mBody = null;
		// MMS uses the raw body. SMS is formatted according to its sub message type, and that
		// formatted text is checked for emptiness.
		if (this.getMsgType().equalsIgnoreCase("mms") == true)
			mBody = this.getBody();
		else
			mBody = MsgboxUtil.getFormatedMessage(mActivity, this.getBody(), this.getSubMsgType().intValue());

		if ( TextUtils.isEmpty(mBody)) {
			procDialog(R.string.menu_register_spam_text, R.string.str_no_message, 15001, 114, null);
		} else {
			Intent i = new Intent(mActivity, SpamEditor.class);

			i.putExtra("spam_id", this.getId());
			// Line breaks are replaced before the text is passed as the spam key.
			String mSpamKey = MsgboxUtil.replaceAllpatternCRLFInText(mBody);
			i.putExtra("spam_key", mSpamKey);
			i.putExtra("spam_type", "spamtext");
			i.putExtra("save_mode", 10);
			i.putExtra("call_location", 21);

			mActivity.startActivityForResult(i, 9901);
		}
	}

	public void MoveToPerm() {
		// At 400 or more saved messages, only a toast is shown and isRequestClose stays false.
		if (MsgboxUtil.getMsgPermboxCount(mActivity) >= 400)
			Toast.makeText(mActivity, R.string.str_popup_cannotsave_permbox, 0).show();
		else {
			isRequestClose = true;
			if ( mViewerData.getViewerType().intValue() == 4 ) {	// USIM
				(new MoveProcInUSIM(0, this.getMsgId(), this.getAddress(), this.getOriginAddress(),
						this.getBody(), this.getDate(),  UsimManager.getUsimStatus(this.getBoxType(), this.getRead())) ).execute();
			} else {
				new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
						102).execute();
			}
		}
	}

	public void MoveToUsim() {
		// 5: SIM ready
		if(SystemHelpers.getSimState() != 5) {
			// On an emulator the toast is suppressed, but the method still returns without
			// starting a task or setting isRequestClose.
			if(!SystemHelpers.isEmulator())
				Toast.makeText(mActivity, R.string.str_sim_read_error, 0).show();
			return;
		}
		isRequestClose = true;
		new ProcMoveToUsim(
				this.getMsgId().longValue(), this.getAddress(), this.getOriginAddress(),
				this.getBody(), this.getDate().longValue(),
				UsimManager.getUsimStatus(this.getBoxType().intValue(), this.getRead().intValue()) ).execute();
	}

	public void MoveToThread() {
		if ( mViewerData.getViewerType().intValue() == 4 ) {	// USIM
			isRequestClose = true;
			(new MoveProcInUSIM(1,
					this.getMsgId(), this.getAddress(), this.getOriginAddress(), this.getBody(), this.getDate(),
					UsimManager.getUsimStatus(this.getBoxType(), this.getRead())) ).execute();
		} else {
			isRequestClose = true;
			(new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
					-1)).execute();
		}
	}

	public void MoveToSpam() {
		isRequestClose = true;
		new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
				101).execute();
	}

	public void CopyToThread() {
		// Only the USIM viewer copies. For any other viewer type this does nothing and leaves
		// isRequestClose false.
		if ( mViewerData.getViewerType().intValue() == 4 ) {	// USIM
			isRequestClose = true;
			(new CopyProcInUSIM(1,
					this.getMsgId(), this.getAddress(), this.getOriginAddress(), this.getBody(), this.getDate(),
					UsimManager.getUsimStatus(this.getBoxType(), this.getRead())) ).execute();
		}
	}
	public void CopyToUsim() {
		// 5: SIM ready
		if(SystemHelpers.getSimState() != 5) {
			if(!SystemHelpers.isEmulator())
				Toast.makeText(mActivity, R.string.str_sim_read_error, 0).show();
			return;
		}
		isRequestClose = true;
		new ProcCopyToUsim(
				this.getMsgId().longValue(), this.getAddress(), this.getOriginAddress(),
				this.getBody(), this.getDate().longValue(),
				UsimManager.getUsimStatus(this.getBoxType().intValue(), this.getRead().intValue()) ).execute();
	}

	public void Delete(boolean isUSIM) {
		isRequestClose = true;
		if ( isUSIM )
			(new DeleteProcInUSIM(this.getUri())).execute();
		else
			(new ProcDelete(this.getMsgId(), this.getThreadId(), this.getExtraBoxType(), this.getMsgType())).execute();
	}

	public void Restore() {
		isRequestClose = true;
		(new ProcRestore(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri())).execute();
	}

	public boolean startComposeMessageActivity(String action, Uri uri) {
		Intent intent = new Intent(mActivity, ComposeMessageActivity.class);
		if (action.compareTo("forward") == 0) {
			intent.putExtra("forwarded_message", true);
			// MMS forwards by URI. SMS forwards the formatted body text instead.
			if (this.getMsgType().equalsIgnoreCase("mms") == true)
				intent.putExtra("msg_uri", uri);
			else {
				intent.putExtra("forward_text", true);
				intent.putExtra("body", this.getFormatedBody());
			}

		} else if (action.compareTo("reply") == 0) {
			String actStr = this.getAddress();
			// A semicolon-separated address becomes a multi-recipient intent. Each part is tagged
			// as email or phone.
			if(actStr != null && TextUtils.indexOf(actStr,';') > -1){
				  intent.setAction("android.intent.action.ContactsMultiSend");
				  
				  String[] arrTmp = actStr.split(";");
				  ArrayList<ContentValues> array = new ArrayList<ContentValues>();
				  ContentValues cv;
				  for(String num : arrTmp) {
					  cv = new ContentValues();
					  if (Telephony.Mms.isEmailAddress(num)) {
						  cv.put("isEmail", true);
						  cv.put("email", num);
					  } else {
						  cv.put("isEmail", false);
						  cv.put("phone", num);
					  }
					  array.add(cv);
				  }
				  intent.putParcelableArrayListExtra("TONUMBER", array);
			}else if(actStr == null){
				// With a null address in single-pane mode, the first contact from the recipient
				// ids is used. In dual-pane mode, compose starts without an address.
				if (this.isDualPane() == false) {
					String classStr = this.getRecipientIds();
					if (TextUtils.isEmpty(classStr)) {
						procDialog(R.string.popup_title_info, R.string.str_no_cb_num, 15001,
								114, null);
						return false;
					}
					intent.putExtra("address", ContactList.getByIds(classStr, false).get(0).getNumber());
				}
			}else{
				// An empty address returns false without starting compose. The dialog is shown
				// only in single-pane mode.
				if (actStr.length() == 0) {
					if (this.isDualPane() == false) {
						procDialog(R.string.popup_title_info, R.string.str_no_cb_num, 15001,
								114, null);
					}
					return false;
				}
	
				intent.putExtra("address", actStr);
			}

		} else if (action.compareTo("media_reply") == 0) {
			intent.putExtra("reply_attached_media", true)
			.putExtra("media_uri", uri);
			intent.putExtra("address", this.getAddress());
		} else if (action.compareTo("reply_include_origin_msg") == 0) {
			intent.putExtra("exit_on_sent", true)
				.putExtra("reply_include_origin_message", true);
				intent.putExtra("msg_uri", uri);
			intent.putExtra("address", this.getAddress());
		} else if (action.compareTo("draft_message") == 0) {
			intent.putExtra("draft_message", true)
				.putExtra("msg_uri", uri);
		} else if (action.compareTo("reply_callback") == 0)
			intent.putExtra("address", this.getAddress());

		else if (action.compareTo("reply_attch_theme") == 0) {
			intent.putExtra("reply_attch_theme", true);
			intent.putExtra("address", this.getAddress());
		}
		// An unrecognised action still starts compose, with no extras added. Results return under
		// request code 9902.
		mActivity.startActivityForResult(intent, 9902);

		return true;
	}

	private void startSave2CalendarActivity() {
		String mBody = null;
		if (this.getMsgType().equalsIgnoreCase("mms") == true)
			mBody = this.getBody();
		else
			mBody = MsgboxUtil.getFormatedMessage(mActivity, this.getBody(), this.getSubMsgType().intValue());

		if (TextUtils.isEmpty(mBody))
			procDialog(R.string.str_save_to_memo, R.string.str_no_message, 15001, 114, null);
		else
			MessageUtils.save2Calendar(mActivity, mBody);
	}
	private void startSave2MemoActivity() {
		String mBody = null;
		if (this.getMsgType().equalsIgnoreCase("mms") == true)
			mBody = this.getBody();
		else
			mBody = MsgboxUtil.getFormatedMessage(mActivity, this.getBody(), this.getSubMsgType().intValue());

		if (TextUtils.isEmpty(mBody))
			procDialog(R.string.str_save_to_memo, R.string.str_no_message, 15001, 114, null);
		else {
			// The previous dialog is dismissed before the new one replaces it, so only one memo
			// dialog is held.
			MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
			mMsgInfoDialog = MessageUtils.startMemoAOT(mActivity, mBody);
		}
	}

	private boolean startSaveAttachedFileListActivity() {
		Intent i = new Intent(mActivity, AttachedFileSaveListActivity.class);

		i.putExtra("msg_uri", this.getUri());
		mActivity.startActivity(i);

		return true;
	}
}
