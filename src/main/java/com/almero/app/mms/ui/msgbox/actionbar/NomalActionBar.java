/*
 * Default action bar for the message list. It shows a custom title view that slides in, and it
 * hands multi-selection to a MultiCheckActionBar it creates or is given. setMultiCheckActionBar
 * must run before setMultiCheckTitle, because the latter forwards to the delegate that the former
 * stores.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.almero.app.mms.R;

public class NomalActionBar implements IMsgListActionBar {
    protected final Context mContext;
    protected final Activity mActivity;
    protected final ActionBar mActionBar;
    protected IMsgListActionBar mMultiCheckActionbar;

    public NomalActionBar(Activity activity, ActionBar actionbar) {
        mActivity = activity;
        // Unlike MultiCheckActionBar, this class uses the activity itself as its context.
        mContext = activity;
        mActionBar = actionbar;
    }

    @Override
    public void setTitle(String title) {
        // Animation
        mActionBar.setCustomView(R.layout.action_bar_title);
        ((TextView)mActionBar.getCustomView()).setText(title);
        // The title view is replaced on every call, and each new view replays the slide-up
        // animation.
        Animation actionbarVisibleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pt_slide_in_up);
        mActionBar.getCustomView().startAnimation(actionbarVisibleAnimation);
    }

    /**
     * The size is read as raw pixels, not scaled units.
     */
    public void setTitleSize(float size) {
        ((TextView)mActionBar.getCustomView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setActionbar() {
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public ActionMode setMultiCheckActionBar(IMsgListActionBar actionBar) {
        // Null means a fresh MultiCheckActionBar is built on this activity and bar; otherwise the
        // given one is stored. Either way, null is then passed on so the delegate's own setup
        // runs.
        if (actionBar == null) {
            mMultiCheckActionbar = new MultiCheckActionBar(mActivity, mActionBar);
        } else {
            mMultiCheckActionbar = actionBar;
        }
        return mMultiCheckActionbar.setMultiCheckActionBar(null);
    }

    @Override
    public void setMultiCheckTitle() {
        mMultiCheckActionbar.setMultiCheckTitle();
    }

    @Override
    public void goneActionbar() {
    }

    @Override
    public Handler getInputMethodHandler() {
        return null;
    }
}
