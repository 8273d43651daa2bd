/*
 * Shows a fixed help page from a layout, with an action bar whose title comes from a string
 * resource and whose home button closes the screen.
 */
package com.almero.app.mms.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;

public class HelpKPASView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help_kpas_view);
		setHeader();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;

		switch (item.getItemId()) {
		// Home finishes the activity rather than navigating up; any other item gets the default
		// handling.
		case android.R.id.home:	// ActionBar Back button
			finish();
			rv = true;
			break;

		default:
			rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}

    /**
     * Wraps the platform action bar, applies its setup, and only then sets the title.
     */
    private void setHeader() {
		NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
    	actionBar.setActionbar();
    	actionBar.setTitle(getResources().getString(R.string.str_KPAS_help_display));
	}
}
