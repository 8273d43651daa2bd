/*
 * Registers the number from the intent's "spamnum" extra as spam through SpamManagePersister,
 * shows a toast whose text is picked from the returned code, then finishes at once without showing
 * any screen.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.util.Toast;

public class SpamRegisterActivity extends Activity {
	private static final String TAG = "SpamRegisterActivity";
    
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Intent intent = getIntent();
		String spamNum = intent.getExtras().getString("spamnum");

		int retValue = SpamManagePersister.addSpam(this, "spamnum", spamNum);
		int resID = SpamManagePersister.getResultStringUsingReturnValue("spamnum", retValue);

        Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
        
        // close current activity
        finish();
	}
}
