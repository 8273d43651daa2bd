/*
 * A test screen that looks up the conversation thread for a typed phone number or email address
 * and sets or clears an x_secret flag on that thread. Both buttons follow the same path: read the
 * edit box, resolve a thread id through the mms-sms threadID content URI, and only if the id is
 * positive, update the secretbox content URI for that id. The context and resolver fields are set
 * in onCreate before any listener can run, and the update helpers depend on them.
 */
package com.almero.app.mms.testmenu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;

import java.util.HashSet;
import java.util.Set;

public class SecretBoxTestActivity extends Activity {
    Button secretOn;
    Button secretOff;
    EditText secretNumber;

    Context context;
    ContentResolver resolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.test_secretbox_activity);
	secretNumber = (EditText) findViewById(R.id.SecretboxEditBox);
	secretOn = (Button) findViewById(R.id.Secret_ok);
	secretOff = (Button) findViewById(R.id.Secret_cancel);
	context = this;
	resolver = context.getContentResolver();
	
	
	secretOn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    String number = secretNumber.getText().toString();
		    long threadID = getThreadId(number);
		    // A result of 0 means the lookup returned no row, so no update is attempted.
		    if(threadID>0) {
			secretOn(threadID);
		    }
		} 
	});
	
	secretOff.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        String number = secretNumber.getText().toString();
	        long threadID = getThreadId(number);
	        if(threadID>0) {
	    	    secretOff(threadID);
	        }
	    } 
	});
	
    	setHeader();
    }
    
    private void setHeader() {
	NomalActionBar nomalActionbar = new NomalActionBar(this, this.getActionBar());
	nomalActionbar.setActionbar();
	String title = this.getResources().getString(R.string.app_label);
	nomalActionbar.setTitle(title);
    }    
    
    
    private long getThreadId(String number) {
	Set<String> recipients = new HashSet<String>();
	recipients.add(number);
	return getOrCreateThreadId(context, recipients);
    }
    
    private long getOrCreateThreadId(Context context, Set<String> recipients) {
	// Recipients become repeated query parameters on this URI, and the provider answers with one
	// _id column.
	Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
	
	for (String recipient : recipients) {
	    // An email address is reduced to its bare address spec before it is sent, so a
	    // display-name form and a plain address give the same parameter.
	    if (Telephony.Mms.isEmailAddress(recipient)) {
		recipient = Telephony.Mms.extractAddrSpec(recipient);
	    }
	    
	    uriBuilder.appendQueryParameter("recipient", recipient);
	    // This is appended inside the loop, so it repeats once per recipient; getThreadId always
	    // passes exactly one.
	    uriBuilder.appendQueryParameter("query","true");
	}
	
	Uri uri = uriBuilder.build();
	Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[] { "_id" }, null, null, null);

	if (cursor != null) { 
	    try {
		// Only the first row is read, and an empty or null cursor falls through to return 0.
		if (cursor.moveToFirst()) {
		    return cursor.getLong(0);
		}
	    } finally {
		// The finally block closes the cursor even when the id is returned from inside the try.
		cursor.close();
	    }
	}

	return 0;
    }
    
    private void secretOn(long id) {
	Uri uri = ContentUris.withAppendedId(Uri.parse("content://mmssdk/secretbox"), id);
	
	ContentValues value = new ContentValues(1);
	value.put("x_secret", 1);
	
	SqliteWrapper.update(context, resolver, uri, value, null, null);
    }

    private void secretOff(long id) {
	Uri uri = ContentUris.withAppendedId(Uri.parse("content://mmssdk/secretbox"), id);
	
	ContentValues value = new ContentValues(1);
	value.put("x_secret", 0);
	
	SqliteWrapper.update(context, resolver, uri, value, null, null);
    }    
}
