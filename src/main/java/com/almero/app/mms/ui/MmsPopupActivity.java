/*
 * Shows one informational dialog chosen by the integer type extra of the launching or redelivered
 * intent, and finishes as soon as that dialog goes away. onNewIntent is the single entry point. It
 * detaches the old dialog's finishing listeners, calls the dialog method for the type, and then
 * attaches cancel and dismiss listeners that finish the activity to whatever dialog is held. Each
 * dialog method first dismisses and drops the previous dialog, so mPopupList holds at most one.
 * Types that do not apply to the current vendor or model finish the activity without a dialog.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;

public class MmsPopupActivity extends Activity {
    /**
     * These are extra keys read from the intent: NOTI_TYPE selects the dialog, and NOTI_MESSAGE
     * carries the text for the pull notice.
     */
    public static final String NOTI_TYPE   = "type";
    public static final String NOTI_MESSAGE   = "message";
    
    public static final int NOTI_NONE                   = 0;
    public static final int NOTI_3GOFF                  = 1;
    public static final int NOTI_ROAMING_DATAOFF        = 2;
    public static final int NOTI_PULL                   = 3;
    public static final int NOTI_RESETDATE_ONROAMING    = 4;
    public static final int NOTI_CONFIRM_ROAMING_DATA   = 5;

    private Context         mContext;
    private AlertDialog     mPopupList = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
    
        // The launching intent goes through the same path as later intents delivered to a running
        // instance.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if(intent == null) {
            finish();
            return;
        }

        // The dialog being replaced must not finish the activity when it is dismissed.
        if(mPopupList != null) {
            mPopupList.setOnCancelListener(null);
            mPopupList.setOnDismissListener(null);
        }

        int type = intent.getIntExtra(NOTI_TYPE, NOTI_NONE);
        
        switch(type) {
        case NOTI_RESETDATE_ONROAMING:
            dialogResetDataOnRoaming();
            break;
        case NOTI_PULL:
            dialogPullNoti(intent);
            break;
        case NOTI_ROAMING_DATAOFF:
            // The subject extra is passed on; an empty or missing subject changes what SKT builds
            // show.
            String strSubject = intent.getStringExtra("subject");
            dialogInvalidWCDMARoaming(strSubject);
            break;            
        case NOTI_CONFIRM_ROAMING_DATA:
            // Only LG models show this dialog; other models finish and return before the listener
            // step.
            if(FeatureConfig.isLGModel()) {
                dialogConfirmRoamingData();
                break;
            } else {
                finish();
                return;
            }
        // On non-KT models this case falls through to default and finishes.
        case NOTI_3GOFF:
            if(FeatureConfig.isKTModel()) {
                dialogGuidFor3G();
                break;
            }
        // Unknown types and NOTI_NONE, which is the default when the extra is missing, finish
        // without a dialog.
        default:
            finish();
            return;
        }
        
        // Cancel and dismiss both finish, so any way of closing the dialog, including a button
        // press, ends the activity.
        if(mPopupList != null) {
            mPopupList.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }              
            });
            
            mPopupList.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();            
                }
            });
        }
    }
    
    private void dialogGuidFor3G(){
        if(mPopupList != null) {
            if(mPopupList.isShowing())
                mPopupList.dismiss();
            
            mPopupList = null;
        }
        
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);            
        build.setTitle(getString(R.string.popup_title_info));
        // The confirm button expands the notification panel through the StatusBarManager; cancel
        // only closes the dialog.
        build.setMessage(R.string.str_impossibale_data).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                                   StatusBarManager statusBarMgr = (StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE);
                                                                   if(statusBarMgr != null)
                                                                       statusBarMgr.expandNotificationsPanel();
                                                               }
                                                           }).setNegativeButton(R.string.str_cancel, null);
        
        mPopupList = build.create();
        mPopupList.show();
    }
    
    private void dialogConfirmRoamingData() {

        // Clears any earlier dialog before building, as every dialog method here does.
        if (mPopupList != null) {
            if (mPopupList.isShowing()) {
                mPopupList.dismiss();
            }
            mPopupList = null;
        }
        
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setTitle(getString(R.string.popup_title_info));
        // The message resource is formatted with an empty string as its argument, while the SKT
        // roaming notice fills the same argument with subject text.
        build.setMessage(getString(R.string.str_reception_datainroaming, ""));
        build.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Yes starts the roaming data popup through SystemHelpers with the application
                    // context; failures are only printed.
                    SystemHelpers.callRoamingDataPopupLGU(mContext.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.str_no, null);

        mPopupList = build.create();
        mPopupList.show();
    }
    
    private void dialogInvalidWCDMARoaming(String subject) {
        if(mPopupList != null) {
            if(mPopupList.isShowing()) {
                mPopupList.dismiss();
            }
            mPopupList = null;
        }
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);            
        build.setTitle(getString(R.string.popup_title_info));
        // KT offers a button that opens the phone's MobileNetworkSettings. SKT with a
        // non-empty subject asks for roaming data consent. Every other case shows a plain notice.
        switch(FeatureConfig.getVendor()) {
        case FeatureConfig.VENDOR_KT:
	        build.setMessage(R.string.str_impossibale_datainroaming);
	        build.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    try {
	            	                    Intent intent = new Intent();
	            	                    // Opens the phone app's network settings screen by
	            	                    // explicit component. If it cannot start, the exception is
	            	                    // printed and the dialog still closes.
	            	                    intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.MobileNetworkSettings"));
	            	                    startActivity(intent);
	                                } catch (Exception e) {
	                                    e.printStackTrace();
	                                }
	                                   
	                               }
	                           });
	        break;
        case FeatureConfig.VENDOR_SKT:
        	if (!TextUtils.isEmpty(subject)) {
	        	// For subject Hi, the inserted text is the subject label followed by Hi, then the
	        	// arrived-MMS text, each ending in a newline.
	        	build.setMessage(getString(R.string.str_reception_datainroaming, String.format("%s%s\n%s\n", 
	        			getString(R.string.subject_label), subject, getString(R.string.str_arrived_mms))));
	        	build.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	                    try {
	                        // Confirm asks SystemHelpers for the roaming data consent popup;
	                        // cancel only closes the dialog.
	                        SystemHelpers.callConsentofRoamingDataPopup(mContext.getApplicationContext());
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	        	}
	        	}).setNegativeButton(R.string.str_cancel, null);
	        	break;
        	}
        	// no subject: fall through to the default message
        default:
	        build.setMessage(R.string.str_impossibale_datainroaming);
	        build.setPositiveButton(R.string.str_confirm, null);
        	break;
        }
        mPopupList = build.create();
        mPopupList.show();
    }
    
    private void dialogPullNoti(Intent intent) {
        if(mPopupList != null) {
            if(mPopupList.isShowing()){
                mPopupList.dismiss();                
            }
            mPopupList = null;
        }
        
        // The dialog text comes straight from the NOTI_MESSAGE extra, shown with a single confirm
        // button.
        String noti = intent.getStringExtra(NOTI_MESSAGE);
        
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);            
        build.setMessage(noti)
                .setPositiveButton(R.string.str_confirm, null)
                .setTitle(R.string.popup_title_info);
        

        mPopupList = build.create();
        mPopupList.show();
    }
    
    /**
     * On other models no dialog is built and the activity finishes.
     */
    private void dialogResetDataOnRoaming() {
        //only skt uses this dialog
        if(FeatureConfig.isSKTModel()) {
            if(mPopupList != null) {
                if(mPopupList.isShowing())
                    mPopupList.dismiss();
                
                mPopupList = null;
            }
            // Uses the LeftJustifyTheme style for this dialog only.
            AlertDialog.Builder build = new AlertDialog.Builder(mContext, R.style.LeftJustifyTheme);
            build.setTitle(getString(R.string.popup_title_info));
            
            build.setMessage(R.string.str_reset_datainroaming)
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            // Yes calls InvokeClassPreload.resetDataOnRoaming; no only closes the
                            // dialog.
                            InvokeClassPreload.resetDataOnRoaming();
                        }
                    })
                    .setNegativeButton(R.string.str_no, null);
            
            mPopupList = build.create();
            mPopupList.show();
        } else {
            finish();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

		// A change to either orientation dismisses a showing dialog, which also finishes the
		// activity through the dismiss listener.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mPopupList != null && mPopupList.isShowing()) {
				mPopupList.dismiss();
			}
		}
    }    
    @Override
	protected void onDestroy() {
        // Dismisses a dialog that is still showing, so it does not outlive the activity window.
        if (mPopupList != null && mPopupList.isShowing()) {
            mPopupList.dismiss();
            mPopupList = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
    	// Leaving the foreground always finishes the activity, so a popup never survives in the
    	// background.
    	super.onPause();
    	finish();
    }    
    /**
     * Back finishes directly instead of calling the default handler.
     */
    public void onBackPressed() {
    	finish();
    }
}
