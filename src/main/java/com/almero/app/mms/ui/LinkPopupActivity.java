/*
 * Turns a link-style intent into a popup menu. The intent's scheme selects one of five popups (web
 * URL, URL warning, e-mail, phone, schedule), and its scheme-specific part becomes the link shown
 * as the title and used by every action. onNewIntent handles both the first intent and later ones,
 * dismissing any old popup before building the new one. Each menu item index maps to an action
 * that starts another activity or copies the link. Every popup's dismiss listener finishes the
 * activity, and onPause and configuration changes dismiss the popup, so the activity lives only
 * while its popup does.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Window;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.widget.PopupListAdapter;
import com.almero.app.mms.util.DateParser;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

public class LinkPopupActivity extends Activity {
    /**
     * The five scheme names are matched case-insensitively in onNewIntent. SCHEMA_URL_ALERT is
     * also used to build the URI that asks for confirmation before a web link opens.
     */
    private static final String SCHEMA_WEB_URL = "linkpopup_weburl";
    private static final String SCHEMA_URL_ALERT = "linkpopup_urlalert";
    private static final String SCHEMA_E_MAIL = "linkpopup_email";
    private static final String SCHEMA_PHONE = "linkpopup_phone";
    private static final String SCHEMA_SCHEDUAL = "linkpopup_schedual";
    private Context mContext;  
    private AlertDialog mPopupList=null;
    /**
     * data is the link from the intent URI's scheme-specific part. text is the optional
     * EXTRA_TEXT, read only as the calendar event title, and is overwritten only when an intent
     * carries that extra.
     */
    private String data = "";
    private String text = "";
    private String schema = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("LinkPopupActivity", "LinkPopupActivity");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        mContext = this;
        // The launch intent goes through the same path as later intents.
        onNewIntent(getIntent());
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if(intent == null) {
            finish();
        } else {
            // Closing the old popup first lets the isShowing check in the builders below pass, so
            // a fresh popup replaces it.
            if(mPopupList != null)    mPopupList.dismiss();
            
            schema = intent.getScheme();
            if(schema.length()==0) finish();

            // For "linkpopup_phone:12345", getScheme gives "linkpopup_phone" and
            // getSchemeSpecificPart gives "12345".
            data = intent.getData().getSchemeSpecificPart();
            if(data != null && data.length() == 0) finish();

            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                text = intent.getStringExtra(Intent.EXTRA_TEXT);
            }            
            
            if(schema.equalsIgnoreCase(SCHEMA_WEB_URL)) LinkPopupOfWebUri();
            else if(schema.equalsIgnoreCase(SCHEMA_URL_ALERT)) LinkPopupOfUrlAlert();
            else if(schema.equalsIgnoreCase(SCHEMA_E_MAIL)) LinkPopupOfEmail();
            else if(schema.equalsIgnoreCase(SCHEMA_PHONE)) LinkPopupOfPhone();
            else if(schema.equalsIgnoreCase(SCHEMA_SCHEDUAL)) LinkPopupOfSchedual();
            else finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here triggers the dismiss listener, which finishes the activity, so leaving
        // the screen closes it rather than keeping it behind.
        if(mPopupList != null)    mPopupList.dismiss();
    }
        
    @Override
    protected void onStop() {        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	finish();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a switch to either orientation the popup is dismissed and dropped, and its dismiss
        // listener then finishes the activity.
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(mPopupList != null) {
                mPopupList.dismiss();
                mPopupList = null;
            }
        }
    }    
    
    private void LinkPopupOfWebUri() {
        // Item order in this array must match the switch cases below: 0 save, 1 open, 2 copy.
        String[] mMenuList = mContext.getResources().getStringArray(R.array.link_popup_menu_web_url);
        
        // The else pairs with the inner if. A popup still showing is kept and nothing new is
        // built, a non-null popup that is not showing is discarded, and null goes straight on.
        if(mPopupList != null) if(mPopupList.isShowing()) return;
        else mPopupList = null;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        PopupListAdapter adapter = new PopupListAdapter(mContext);    
        for(int i = 0; i < mMenuList.length; i++) {
            adapter.addItem(mMenuList[i]);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0 : SaveWebUrl(); break;
                    case 1 : 
                        // When SettingEnvPersister allows direct connection, the URL opens at
                        // once. Otherwise the link is resent as a view intent under
                        // SCHEMA_URL_ALERT, a scheme that onNewIntent maps to the warning popup.
                        if(SettingEnvPersister.getChattingURLConnecting()) {
                            ConnectToWebUrl();
                        } else {
                            // Ask for confirmation before opening the URL
                            Uri uri = new Uri.Builder().scheme(SCHEMA_URL_ALERT).opaquePart(data).build();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // The browser application-id extra is set to this package so a browser
                            // can tie the request to this app.
                            intent.putExtra("com.android.browser.application_id", getPackageName());
                            startActivity(intent);
                        }
                        break;                        
                    case 2 : copyToClipboard(); break;
                }
            }
        });    
        builder.setNegativeButton(R.string.str_cancel, null);
        mPopupList = builder.create();
        mPopupList.setTitle(data);
        mPopupList.show();    
        // Cancel, back, outside touches and item picks all close the dialog, and each close then
        // finishes the activity.
        mPopupList.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
    
    private void LinkPopupOfUrlAlert() {
        if(mPopupList != null) if(mPopupList.isShowing()) return;
        else mPopupList = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Yes opens the link through ConnectToWebUrl, and Yes, No and back all end in dismissal,
        // which finishes the activity.
        builder.setMessage(R.string.str_allow_url_connection_warning);
        builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConnectToWebUrl();
            }
        });
        builder.setNegativeButton(R.string.str_no, null );
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        mPopupList = builder.create();
        mPopupList.setTitle(R.string.str_warning);
        mPopupList.show();
        
        mPopupList.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }    

    private void LinkPopupOfEmail() {
        // Menu order: 0 add to contacts, 1 compose a message, 2 copy.
        String[] mMenuList = mContext.getResources().getStringArray(R.array.link_popup_menu_email);

        if(mPopupList != null) if(mPopupList.isShowing()) return;
        else mPopupList = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        PopupListAdapter adapter = new PopupListAdapter(mContext);
        for(int i = 0; i < mMenuList.length; i++) {
            adapter.addItem(mMenuList[i]);
        }
    	
    	builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0 : addToContacts();break;
                    case 1 : startSendMsgActivity();break;
                    case 2 : copyToClipboard();		break;
                }
            }
        });
    	builder.setNegativeButton(R.string.str_cancel, null);
        mPopupList = builder.create();
        mPopupList.setTitle(data);
        mPopupList.show();
        mPopupList.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
    
    private void LinkPopupOfPhone() {
        // Menu order: 0 call, 1 compose a message, 2 add to contacts, 3 copy.
        String[] mMenuList = mContext.getResources().getStringArray(R.array.link_popup_menu_phone);
        if( mPopupList!=null ){
        	if( mPopupList.isShowing() )	return;
        	else	mPopupList = null;
        }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    PopupListAdapter adapter = new PopupListAdapter(mContext);
        for(int i = 0; i < mMenuList.length; i++) {
            adapter.addItem(mMenuList[i]);
        }
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	switch(which) {
		            case 0 : startCallActivity();	break;
		            case 1 : startSendMsgActivity();break;
		            case 2 : addToContacts();		break;
		            case 3 : copyToClipboard();		break;
		    	}
		    }
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		mPopupList = builder.create();
        mPopupList.setTitle(data);
        mPopupList.show();
        mPopupList.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void LinkPopupOfSchedual()
    {
        // Menu order: 0 create a calendar event, 1 copy.
        String[] mMenuList = mContext.getResources().getStringArray(R.array.link_popup_menu_schedual);

        if(mPopupList != null) if(mPopupList.isShowing()) return;
        else mPopupList = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        PopupListAdapter adapter = new PopupListAdapter(mContext);
        for(int i = 0; i < mMenuList.length; i++) {
            adapter.addItem(mMenuList[i]);
        }
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0 : startSchedualActivity();break;
                    case 1 : copyToClipboard();		break;
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        mPopupList = builder.create();
        mPopupList.setTitle(data);
        mPopupList.show();
        mPopupList.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
    
    private void startCallActivity() {
        String toDial = "tel:" + data;
        // Builds a "tel:" URI from the raw link, and FLAG_ACTIVITY_NEW_TASK starts the call screen
        // in its own task.
        Intent CallIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse(toDial));
        CallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(CallIntent);

    }

    private void startSendMsgActivity() {
        Intent intent = new Intent(mContext, ComposeMessageActivity.class);
        // The compose screen gets the link, a number or e-mail address, as its "address" extra.
        intent.putExtra("address", data);
        startActivity(intent);    	
    }
    
    private void startSchedualActivity() {
        Intent calendarIntent = new
                Intent(Intent.ACTION_EDIT);
        // Targets the calendar app's event editor by explicit component, so a missing calendar app
        // lands in the catch below and shows a toast.
        calendarIntent.setClassName("com.android.calendar", "com.android.calendar.EditEventActivity");
        // DateParser turns the link text into a Date, and getTime gives epoch milliseconds.
        long time = new DateParser(data).parse().getTime();
        // One-hour event starting at the parsed time
        calendarIntent.putExtra("beginTime", time);
        // 60*60*1000 = 3,600,000 ms, so a start of 1,000,000 gives an end of 4,600,000.
        calendarIntent.putExtra("endTime", time + 60*60*1000);
        if (!TextUtils.isEmpty(text)) {
            calendarIntent.putExtra("title", text);
        }
        try {
            startActivity(calendarIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),R.string.str_missing_app, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    private void ConnectToWebUrl() {
    	// The link is passed through attachPrefixToWebUrl before the browser view is started.
    	MessageUtils.actionBrowserView(this, MessageUtils.attachPrefixToWebUrl(data));
    }
    
    private void SaveWebUrl() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT);
        // Inserts a bookmark with an empty title and the link as URL, through whatever app handles
        // the bookmark directory type.
        intent.setType("vnd.android.cursor.dir/bookmark");

        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("url", data);

        intent.putExtras(bundle);
        startActivity(intent);     
    }
    
    private void addToContacts() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        // To create a contact from an app, the new contact
        // mime type is defined as "vnd.android.cursor.item/contact"
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
    
        // Telephony.Mms.isEmailAddress decides whether the link fills the contact's e-mail field
        // or phone field.
        if (Telephony.Mms.isEmailAddress(data)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, data);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, data);
        }
        
        // Marks the contacts editor to be cleared from this task when the task is reset from the
        // launcher.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }
    
    private void copyToClipboard() {
        // An empty or null link copies nothing and shows no toast.
        if (!TextUtils.isEmpty(data)) {
            ClipboardManager clip = (ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
            clip.setText(data);
            Toast.makeText(getApplicationContext(), R.string.str_copy_text_ok, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
