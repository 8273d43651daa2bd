/*
 * Spam settings panel with entries that open RegisterSpam for blocked numbers and blocked words, a
 * no-callback-number checkbox, and an on/off Switch placed in a custom action bar. It builds its
 * views only when the host activity has an R.id.created container, and mIsShown records whether it
 * did. While resumed, it listens to the app's default shared-preferences file, and a change to the
 * spam-block key enables or disables the three entries. The Switch and the checkbox write their
 * state through SettingEnvPersister.
 */
package com.almero.app.mms.ui.spam;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.widget.SettingCheckBox;
import com.almero.app.mms.ui.widget.SettingDescribeView;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

public class SpamSettingFragment extends Fragment 
    implements CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    
    private SettingDescribeView mAddSpamNumMenu = null;
    private SettingDescribeView mAddSpamWordMenu = null;
    private Switch mSetSpam = null;
    private SettingCheckBox mSetSpamNoCallback = null;
    private Context mContext = null;
    private Activity mActivity = null;
    private SharedPreferences  mPrefs = null;
    /**
     * Set in onActivityCreated. When it is false, onResume and onPause leave the views alone,
     * because mSetSpam and the other fields were never set.
     */
    private boolean mIsShown = false;

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mActivity = getActivity();
	mContext = mActivity.getApplicationContext();
	// The name is the package name followed by "_preferences", which is the file Android uses for
	// an app's default shared preferences.
	mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// The child views are looked up through the activity, so they are found only after this
	// fragment's layout has been attached to the activity.
	if(getActivity().findViewById(R.id.created) == null) {
	    mIsShown = false;
	} else {
	    mIsShown = true;
	    setHasOptionsMenu(true);
	    mAddSpamNumMenu = (SettingDescribeView) getActivity().findViewById(R.id.add_to_spam_num_menu); 
	    mAddSpamNumMenu.setFocusable(true);
	    mAddSpamNumMenu.setDescibeView(getString(R.string.str_block_spam_num), 
		new View.OnClickListener() {
		    public void onClick(View view) {
			Intent i = new Intent(mContext, RegisterSpam.class);
			i.putExtra("spamtype", "spamnum");
			startActivity(i);
		    }
	    }).setVisibility(View.GONE);
	    mAddSpamNumMenu.setSubText(getString(R.string.str_block_spam_num_label));
	    mAddSpamWordMenu = (SettingDescribeView) getActivity().findViewById(R.id.add_to_spam_word_menu);
	    mAddSpamWordMenu.setFocusable(true);
	    mAddSpamWordMenu.setDescibeView(getString(R.string.str_block_spam_word), 
		 new View.OnClickListener() {
		    public void onClick(View v) {
			Intent i = new Intent(mContext, RegisterSpam.class);
			i.putExtra("spamtype", "spamtext");
			startActivity(i);
		    }
	    }).setVisibility(View.GONE);
	    mAddSpamWordMenu.setSubText(getString(R.string.str_block_spam_word_label));
	    mSetSpamNoCallback = (SettingCheckBox) getActivity().findViewById(R.id.spam_without_num);
	    mSetSpamNoCallback.setCheckBox(getString(R.string.str_no_callback_num), 
		    	SettingEnvPersister.getSpamNoCallbackNumBlock());
	    mSetSpamNoCallback.setSubText(getString(R.string.str_no_callback_num_label));
	    setHeader();
	}
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflated with no parent, so the attributes of the root layout are applied without a
	// container.
	return inflater.inflate(R.layout.spam_setting_fragment, null);
    }

    public void onStart() {
	super.onStart();
    }
    
    public void onResume() {
	super.onResume();
	// The stored values are applied before the checkbox listener is attached, so setting the
	// checkbox here does not write the same value back.
	if(mIsShown) {
	    boolean spamEnabled = SettingEnvPersister.getSpamMsgBlock();
	    mSetSpam.setChecked(spamEnabled);
	    mSetSpamNoCallback.setChecked(SettingEnvPersister.getSpamNoCallbackNumBlock());
	    // Attached on every resume and removed in onPause, so the checkbox writes the setting only
	    // while the fragment is resumed.
	    mSetSpamNoCallback.setListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton arg0, boolean checked) {
		    SettingEnvPersister.setSpamNoCallbackNumBlock(checked);
		}
	    });
	    setMenuEnable(spamEnabled);
	    mPrefs.registerOnSharedPreferenceChangeListener(this);
	}
    }
    
    public void onPause() {
	super.onPause();
	if(mIsShown) {
	    mSetSpamNoCallback.setListener(null);
	}
	// Called even when mIsShown is false, where nothing was registered.
	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onStop() {
	super.onStop();
    }

    public void onDestroy() {
	super.onDestroy();
    }
    
    private void setHeader() {
	ActionBar actionBar = mActivity.getActionBar();
	LinearLayout customTitle = (LinearLayout)LayoutInflater.from(mActivity).inflate(
		R.layout.action_bar_onoff_view, null);
	((TextView)(customTitle.findViewById(R.id.actionbar_title))).setText(R.string.str_spam_setting);
	mSetSpam = new Switch(mActivity);
	ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
		ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
	lp.gravity = Gravity.BOTTOM;
	lp.setMarginEnd(0);
	customTitle.addView(mSetSpam);
	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	actionBar.setCustomView(customTitle, lp);
	// The Switch is hidden in landscape unless the activity is in a dual window.
	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
		!DualWindowUtils.isDualWindow(mActivity)) { 
	    mSetSpam.setVisibility(View.GONE);
	} else {
	    mSetSpam.setVisibility(View.VISIBLE);
	}
	// The listener is attached before setChecked, so the first setChecked also passes the stored
	// value to onCheckedChanged, which writes it back.
	mSetSpam.setOnCheckedChangeListener(this);
	mSetSpam.setChecked(SettingEnvPersister.getSpamMsgBlock());
    }
    
    private void setMenuEnable(boolean enabled) {
	mAddSpamNumMenu.setChildEnable(enabled);
	mAddSpamWordMenu.setChildEnable(enabled);
	mSetSpamNoCallback.setChildEnable(enabled);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean returnValue = false;
	switch (item.getItemId()) {
	    case android.R.id.home:
		mActivity.finish();
		returnValue = true;
		break;
	    default:
		returnValue = super.onOptionsItemSelected(item);
		break;
	}
	return returnValue;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
	if (compoundButton.equals(mSetSpam)) {
	    SettingEnvPersister.setSpamMsgBlock(isChecked);
	}
    }
    
    public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
	// Reacts only to the spam-block key, which is read back with a default of false; for example,
	// turning the Switch off disables the number, word and no-callback entries.
	if(key.equals("pref_key_spam_msg_block")) {
	    setMenuEnable(mPrefs.getBoolean(key, false));
	}
    }
}
