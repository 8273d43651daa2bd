/*
 * Hosts one spam fragment picked by the "type" intent extra: 0 or a missing extra gives the
 * settings fragment, and 1 gives the info fragment.
 */
package com.almero.app.mms.ui.spam;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.almero.app.mms.R;

public class SpamSetting extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.spam_setting);

	int type = 0;
	if (getIntent() != null) {
	    type = getIntent().getIntExtra("type", 0);
	}

	FragmentTransaction ft = getFragmentManager().beginTransaction();
	Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
	// The fragment is added only when the container is empty, so a fragment restored after
	// recreation is reused and not duplicated.
	if (newFragment == null) {
	    if (type == 0) {
		newFragment = (Fragment) new SpamSettingFragment();
	    } else if (type ==1) {
		newFragment = (Fragment) new SpamInfo();
	    }
	    ft.add(R.id.created, newFragment);
	}
	ft.commit();
    }
}
