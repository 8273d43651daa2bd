/*
 * Runs the spam menu screen with three entries: message box, settings and info, where info is
 * shown only when MmsConfig enables spam reports. When the layout has a visible detail container
 * (R.id.created), the screen is in dual-pane mode and a click replaces the fragment in that
 * container. Otherwise a click starts another activity. mSelectedMenu holds the view id of the
 * selected entry and survives recreation through the saved state. A DualWindowDetector, which
 * exists only while the window is attached, swaps the layout when dual-window mode changes. Every
 * setContentView runs onContentChanged again, which looks up the views, sets the listeners and
 * restores the selection.
 */
package com.almero.app.mms.ui.spam;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.msgbox.MsgboxList;
import com.almero.app.mms.ui.msgbox.SpamboxListContainer;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

public class SpamManagement extends Activity implements View.OnClickListener {
    
    private LinearLayout mSpamMsgBoxMenu = null;
    private LinearLayout mSpamSettingMenu = null;
    private LinearLayout mSpamInfoMenu = null;
    private TextView mSpamMessage = null;
    private TextView mSpamSetting = null;
    private Switch mSetSpam = null;
    private Context mContext = null;
    /**
     * Recomputed by updateView after each layout is set, from whether the detail container exists
     * and is visible.
     */
    private boolean mIsDualPane = false;
    /**
     * Holds a view id, not an index; 0 means no entry is chosen yet, and updateView replaces 0
     * with the message box entry.
     */
    private int mSelectedMenu = 0;
    /**
     * Selected views get white text and all other views get black text.
     */
    private ColorStateList mWhiteTextColor = new ColorStateList(
            new int[][] { new int[] { android.R.attr.state_selected }, new int[] { -android.R.attr.state_selected } }, 
            new int[] { Color.WHITE, Color.BLACK });
    private ColorStateList mTextColor;
    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow; each caller checks it for
     * null.
     */
    DualWindowDetector mDualDetector = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.spam_management);
	mContext = getApplicationContext();
	// restore the selected menu
	if(savedInstanceState != null) {
	    // setContentView has already run updateView, so mSelectedMenu holds the default entry
	    // here. If the saved id is different, the default entry's highlight is cleared before
	    // updateView selects the saved one and shows its detail.
	    int menuId = savedInstanceState.getInt("menuId", 0);
	    if(menuId != mSelectedMenu) {
		findViewById(mSelectedMenu).setSelected(false);
		mSelectedMenu = menuId;
		updateView();
	    } else mSelectedMenu = menuId;
	} 
    }

    @Override
    public void onContentChanged() {
	super.onContentChanged();
	// Runs after every setContentView, including the layout swaps on configuration and dual-window
	// changes, so the new views are looked up and wired again.
	initView();
	registerListener();
	updateView();
    }
    
    private void initView() {
	mSpamMsgBoxMenu = (LinearLayout) findViewById(R.id.spam_message_box_menu); 
	mSpamMsgBoxMenu.setFocusable(true);
	mSpamSettingMenu = (LinearLayout) findViewById(R.id.spam_use_setting_menu);
	mSpamSettingMenu.setFocusable(true);
	mSpamInfoMenu = (LinearLayout) findViewById(R.id.spam_message_info);
	if (MmsConfig.isXEnableSpamReport()) {
	    mSpamInfoMenu.setFocusable(true);
	} else {
	    mSpamInfoMenu.setVisibility(View.GONE);
	}
	mSetSpam = (Switch) findViewById(R.id.set_spam);
	mSpamMessage = (TextView) findViewById(R.id.spam_message);
	mSpamSetting = (TextView) findViewById(R.id.spam_setting);
    }
    
    private void updateView() {
	mSetSpam.setChecked(SettingEnvPersister.getSpamMsgBlock());
	mSetSpam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SettingEnvPersister.setSpamMsgBlock(isChecked);
	    }
	});
	
	mTextColor = mSpamMessage.getTextColors();
	// On first display nothing is chosen yet, so the message box entry becomes the default
	// selection.
	if(mSelectedMenu == 0) mSelectedMenu = R.id.spam_message_box_menu;
	    
	View detailView = findViewById(R.id.created);
        // The container exists only in the dual-pane layout; when it is visible, the selected
        // entry is highlighted and its fragment is loaded right away.
        if (detailView != null && detailView.getVisibility() == View.VISIBLE) {
            mIsDualPane = true;
            findViewById(mSelectedMenu).setSelected(true);
            showDetailView(mSelectedMenu);
        } else {
            mIsDualPane = false;
        }
        
        setHeader();
    }
    
    private void setHeader() {
        NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getResources().getString(R.string.str_spam_menu));
    }
    
    private void registerListener() {
	mSpamMsgBoxMenu.setOnClickListener(this);
	mSpamSettingMenu.setOnClickListener(this);
	mSpamInfoMenu.setOnClickListener(this);
    }
    
    private void unregisterListener() {
	mSpamMsgBoxMenu.setOnClickListener(null);
	mSpamSettingMenu.setOnClickListener(null);
	mSpamInfoMenu.setOnClickListener(null);
    }

    @Override
    protected void onStart() {
	super.onStart();
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Reads the stored value again because the settings screen can change the same flag while this
	// activity is in the background.
	mSetSpam.setChecked(SettingEnvPersister.getSpamMsgBlock());
    }

    @Override
    protected void onPause() {
	super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putInt("menuId", mSelectedMenu);
	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	unregisterListener();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape inside a dual window uses the portrait-style dual layout; all other cases use
        // the normal layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && DualWindowUtils.isDualWindow(this)) {
            setContentView(R.layout.spam_management_dual_portrait);
        } else {
            setContentView(R.layout.spam_management);
        }
        // The layout was just chosen from the new configuration, so any dual-window change still
        // pending is dropped.
        if (mDualDetector != null) {
            mDualDetector.clearPending();
        }
    }

    protected void onPostResume() {
        super.onPostResume();
        // Applies a dual-window change that arrived while the activity was not resumed.
        if (mDualDetector != null) {
            mDualDetector.executePendingState();
        }
    }
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        super.onWindowAttributesChanged(attrs);
        if (mDualDetector != null) {
            mDualDetector.onWindowAttributesChanged(attrs);
        }
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDualDetector = new DualWindowDetector("SpamManagement") {
            @Override
            public Callback getCallback() {
                return mDualCallback;
            }
        };
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDualDetector = null;
    }
    DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {
        @Override
        public void onDualWindowStateChanged(boolean inDualMode) {
            // The layout is swapped right away only while the activity is resumed and not in the
            // middle of a configuration change, because onConfigurationChanged chooses the layout
            // in that case. Otherwise the change is marked pending and onPostResume applies it.
            if (isResumed()) {
                if (!isChangingConfigurations()) {
                    Configuration config = getResources().getConfiguration();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && inDualMode) {
                        setContentView(R.layout.spam_management_dual_portrait);
                    } else {
                        setContentView(R.layout.spam_management);
                    }
                }
            } else {
                if (mDualDetector != null) {
                    mDualDetector.setPending();
                }
            }
        }
    };
    
    @Override
    public void onClick(View v) {
	int menuId = v.getId();
	if(mIsDualPane) {
	    // In dual pane, clicking the entry that is already selected does nothing. Otherwise the
	    // highlight moves from the old entry to the new one.
	    if(mSelectedMenu == menuId) return;
	    findViewById(mSelectedMenu).setSelected(false);
	    findViewById(menuId).setSelected(true);
	} 
	mSelectedMenu = menuId;
	if(mIsDualPane) {
	    showDetailView(menuId);
	} else {
	    if (v.equals(mSpamMsgBoxMenu)) {
		startActivity(new Intent(mContext, SpamboxListContainer.class));
	    } else if (v.equals(mSpamSettingMenu)) {
		Intent i = new Intent(mContext, SpamSetting.class);
		// SpamSetting reads this extra: 0 opens the settings fragment and 1 opens the info
		// fragment.
		i.putExtra("type", 0);
		startActivity(i);
	    } else if (v.equals(mSpamInfoMenu)) {
		Intent i = new Intent(mContext, SpamSetting.class);
		i.putExtra("type", 1);
		startActivity(i);
	    }
	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean returnValue = false;
	switch (item.getItemId()) {
	    case android.R.id.home:
		finish();
		returnValue = true;
		break;
	    default:
		returnValue = super.onOptionsItemSelected(item);
		break;
	}
	return returnValue;
    }
    
    private void showDetailView(int menuId) {
	// Starts with the fragment already in the container; an id that matches no case keeps that
	// fragment.
	Fragment newFragment = getFragmentManager().findFragmentById(R.id.created);
	switch (menuId) {
	case R.id.spam_message_box_menu:
	    newFragment = MsgboxList.newInstance(MsgboxList.LIST_TYPE_SPAMBOX);
	    break;
	case R.id.spam_use_setting_menu:
	    newFragment = (Fragment) new SpamSettingFragment();
	    break;
	case R.id.spam_message_info:
	    newFragment = (Fragment) new SpamInfo();
	    break;
	}
	if(newFragment != null) {
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    ft.replace(R.id.created, newFragment);
	    // The commit allows state loss because this can run after the state has been saved, such
	    // as during a layout swap, where a plain commit would throw.
	    ft.commitAllowingStateLoss();	
	}
    }
    
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // In single pane, every action mode is ended as soon as it starts.
        if (!mIsDualPane) {
            mode.finish();
            return;
        }
        // While an action mode runs in dual pane, the menu column is hidden; onActionModeFinished
        // shows it again.
        if (findViewById(R.id.menu) != null && findViewById(R.id.menu).getVisibility() == View.VISIBLE) {
            findViewById(R.id.menu).setVisibility(View.GONE);
        }
    }
    
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        if (findViewById(R.id.menu) != null && findViewById(R.id.menu).getVisibility() != View.VISIBLE) {
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
        }
    }
}
