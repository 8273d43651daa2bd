/*
 * Hosts the conversation list screen and sends certain launches straight to a single conversation.
 * On create and on each new intent, handleIntent reads the current intent: a MAIN launch with
 * "hold_start" set, when exactly one thread is unread, opens that thread in ChattingList, and a
 * MESSAGE_NOTIFICATION intent with data is forwarded there. A ThreadboxList fragment fills
 * R.id.created, and dual-window changes are passed on to fragments that implement the callback. On
 * a fresh start it may ask to become the default SMS app and reports the answer with a toast.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;

public class ConversationList extends Activity {
    /**
     * Matched case-insensitively in handleIntent, and only acted on when the intent also carries a
     * data URI.
     */
    public static final String MESSAGE_NOTIFICATION = "com.almero.app.mms.MESSAGE_NOTIFICATION";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static String TAG = "com.almero.app.mms.ui.msgbox";
    private AlertDialog mDialog = null;
    private AlertDialog.Builder mBuilder = null;
    
	/**
	 * Action of the intent sent from the dialog's positive button, with this package name in the
	 * "package" extra.
	 */
	private final String DEFAULT_MMS_APP_DIRECT = "android.provider.Telephony.ACTION_CHANGE_DEFAULT_OEM_MMS";
	/**
	 * Request code for that intent; onActivityResult ignores results carrying any other code.
	 */
	private final int RESULT_DEFAULT_MMS_APP_DIRECT = 1000;
	private AlertDialog defaultSmsAppDialog = null;

	/**
	 * Non-null only between onActionModeStarted and onActionModeFinished; dispatchKeyEvent checks
	 * it to decide whether back belongs to the action mode.
	 */
	ActionMode mActionMode;
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent reads getIntent(), so without this it would route the old launch intent
        // again instead of the new one.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msgbox_list_conversation);
        handleIntent();
        // The fragment is added only when none exists; after recreation the fragment manager has
        // already restored it, and adding another would stack a duplicate.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
        if(newFragment == null ) {
        	newFragment = new ThreadboxList();
        	ft.add(R.id.created, newFragment);
        }
        ft.commit();
        
        // Passing the saved state keeps the dialog from reappearing when the activity is
        // recreated, for example after rotation.
        showDefaultSmsAppDialog(savedInstanceState);
    }

    private void handleIntent() {
        Intent temp_intent = getIntent();
		// Sent on every call, before the action is examined, even when the intent is routed
		// nowhere.
		Intent mCloseNotiPopupIntent = new Intent("com.almero.app.mms.action.CLOSE_NOTI_POPUP");
	        sendBroadcast(mCloseNotiPopupIntent);
        if(temp_intent != null && temp_intent.getAction() != null) {
            if(DEBUG)Log.e(TAG, "Conversation list temp_intent=" + temp_intent.getAction() );
            if(temp_intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
                boolean hold = temp_intent.getBooleanExtra("hold_start", false);
                if(DEBUG)Log.e(TAG, "Conversation list ACTION_MAIN hold_start= " + hold + " " );
                // Only an unread count of exactly one opens a thread directly; the query then
                // takes the first thread whose unread count is nonzero. For example, with one
                // unread thread whose id is 42, ChattingList opens on Conversation.getUri(42). Ids
                // of zero or less are ignored.
                if(hold && MsgboxUtil.getUnreadThreadboxCount(getApplicationContext()) == 1) {
                    Cursor c = SqliteWrapper.query(getApplicationContext(), getApplicationContext().getContentResolver(),
                    		Conversation.SIMPLE_THREAD_URI, Conversation.ID_PROJECTION, "x_unread_message_count!=0", null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            long mThreadId = c.getLong(0);
                            if(mThreadId > 0) {
                                Intent intent = new Intent(this, ChattingList.class);
                                intent.setData(Conversation.getUri(mThreadId));
                                startActivity(intent);
                            } 
                        }
                    } catch (Exception e) {
                        // A failure is logged only in debug builds, and the list stays on screen.
                        if(DEBUG)Log.e(TAG, "ConversationList getUnreadThreadboxCount error");
                    } finally {
                    	if (c != null) {
                    		c.close();
                    	}
                    }
                }
            }
            else if (temp_intent.getAction().equalsIgnoreCase(MESSAGE_NOTIFICATION) &&
            		temp_intent.getData() != null) {
                Intent intent = new Intent(this, ChattingList.class);
                intent.setData(temp_intent.getData());
                // Extras are copied so ChattingList receives everything the notification intent
                // carried, not just the URI.
                Bundle extras = temp_intent.getExtras();
                if (extras != null)
                	intent.putExtras(extras);
                startActivity(intent);
            }
        }
    }
    
    @Override
	public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
		super.onWindowAttributesChanged(attrs);
		// The detector exists only between attach and detach, hence the null check.
		if( mDualDetector != null )	mDualDetector.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDualDetector = null;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The anonymous subclass supplies mDualCallback, so detector events arrive in the callback
		// below.
		mDualDetector = new DualWindowDetector("ConversationList") {
			@Override
			public DualWindowDetector.Callback getCallback() {
				return mDualCallback;
			}
		};
	}
	
	DualWindowDetector mDualDetector = null;
	private DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {
		@Override
		public void onDualWindowStateChanged(boolean isDualWindow) {
			// Skipped while the activity is being torn down for a configuration change.
			if( !isChangingConfigurations() ) {
				boolean bLand = isDualWindow;
				Fragment f = getFragmentManager().findFragmentById(R.id.created);
				if( f !=null  && (f instanceof DualWindowDetector.Callback)) {
					((DualWindowDetector.Callback)f).onDualWindowStateChanged(bLand);
				}
				
				// The same state goes to the bottom panel; fragments that do not implement the
				// callback are passed over.
				f = getFragmentManager().findFragmentById(R.id.bottom_panel);
				if( f !=null  && (f instanceof DualWindowDetector.Callback)) {
					((DualWindowDetector.Callback)f).onDualWindowStateChanged(bLand);
				}
			}
		}
	};
	
	/**
	 * The dialog appears only on a fresh start, when this app is not the default SMS app and the
	 * stored popup setting allows it. Any exception is logged, even outside debug builds, and no
	 * dialog is shown.
	 */
	private void showDefaultSmsAppDialog(Bundle savedInstanceState) {
		try {
			if (savedInstanceState == null 
					&& !FeatureConfig.isDefaultSmsApp() && SettingEnvPersister.getDefaultSmsAppPopup()) {

				// Built once and reused on later calls.
				if (defaultSmsAppDialog == null) {
					createDefaultSmsAppDialog();
				}
				defaultSmsAppDialog.show();
			}
		}catch (Exception e) {
			Log.e(TAG, "isDefaultSmsApp Exception : "+e.toString());
		}
	}
	

	private void createDefaultSmsAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_default_sms_app);
	
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View detailLayout = inflater.inflate(R.layout.conversation_defult_sms_app_dialog, null);
	
		CheckBox checkBox = (CheckBox)detailLayout.findViewById(R.id.default_sms_app_dialog_checkbox);
		// The checkbox shows the inverse of the popup setting, so checked means do not show again.
		// Ticking it stores false, and the next fresh onCreate skips the dialog.
		checkBox.setChecked(!SettingEnvPersister.getDefaultSmsAppPopup());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SettingEnvPersister.setDefaultSmsAppPopup(!isChecked);
				}
		});				
			
		builder.setView(detailLayout);
		defaultSmsAppDialog = builder.create();
		
		// Yes asks the system to change the default app; the outcome comes back through
		// onActivityResult with RESULT_DEFAULT_MMS_APP_DIRECT.
		defaultSmsAppDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(DEFAULT_MMS_APP_DIRECT);
						intent.putExtra("package", ConversationList.this.getPackageName());
						startActivityForResult(intent, RESULT_DEFAULT_MMS_APP_DIRECT);

						defaultSmsAppDialog.dismiss();
					}
				});
			
		// No only closes the dialog and leaves the stored setting as the checkbox left it.
		defaultSmsAppDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						defaultSmsAppDialog.dismiss();
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_DEFAULT_MMS_APP_DIRECT) {
			// Any result other than RESULT_OK, including a cancel, shows the failure toast.
			if (resultCode == RESULT_OK) {
				Toast.makeText(ConversationList.this, R.string.str_default_sms_app_change_ok, Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(ConversationList.this, R.string.str_default_sms_app_change_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
   	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		mActionMode = mode;		
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		mActionMode = null;     			
	}  
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        // Back is taken over only in action mode, when the custom view holds a spinner_close view
        // tagged under the same id. Both down and up are consumed, but the click fires only on up,
        // so one press gives one click. All other keys go to the default dispatch.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	
			int action = event.getAction();
			if(mActionMode != null) {
				
				View mparent = mActionMode.getCustomView();
				View v = null;
				
				if( mparent != null ) {
					v = mparent.findViewById(R.id.spinner_close);
					if( v!= null && v.getTag(R.id.spinner_close) != null ) {
						if(action == KeyEvent.ACTION_UP)v.callOnClick();
						return true;
					}
				}
			}
        }
        
        return super.dispatchKeyEvent(event);
    }
}
