/*
 * Adds dual-window handling and a broadcast-driven exit to the pattern lock screen inherited from
 * SettingLockPattern. A DualWindowDetector created when the window attaches reports changes to
 * mDualCallback. While the activity is resumed, the callback sets the theme, reruns the inherited
 * initLayout and then makes the main layout opaque black in dual window or translucent otherwise.
 * While it is not resumed, the callback marks the detector pending for onPostResume to replay. A
 * receiver registered in onCreate and unregistered in onDestroy finishes the screen with RESULT_OK
 * on a SECRET_UPDATE broadcast when secret mode is on and mLockState is 3.
 */
package com.almero.app.mms.ui.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

public class CheckLockPattern extends SettingLockPattern {

    private static final String TAG = "CheckLockPattern";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    /**
     * Last dual-window state reported while the activity was resumed.
     */
    private boolean mIsDualWindow = false;
    private DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {

        @Override
        public void onDualWindowStateChanged(boolean isDualWindow) {
            if (isResumed()) {
                mIsDualWindow = isDualWindow;

                // During a configuration change the callback does nothing, because
                // onConfigurationChanged sets the theme, layout and transparency itself.
                if (!isChangingConfigurations()) {
                    if (isDualWindow) {
                        setTheme(R.style.lockTheme);
                        // initLayout runs after setTheme and before the transparency change, so
                        // the alpha is applied after the layout has been rebuilt.
                        initLayout();
                        onSetFragmentTransparent(false);
                    } else {
                        setTheme(android.R.style.Theme_DeviceDefault_Wallpaper_NoTitleBar);
                        initLayout();
                        onSetFragmentTransparent(true);
                    }
                }
            } else {
                // The field is null after the window detaches, and then the pending mark is
                // skipped.
                final DualWindowDetector detector = mDualDetector;
                if (detector != null) {
                    detector.setPending();
                }
            }
        }

    };
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDualDetector = new DualWindowDetector("CheckLockPattern") {
            @Override
            public DualWindowDetector.Callback getCallback() {
                return mDualCallback;
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape dual window and any other dual window take the same opaque path; only
        // single-window mode becomes translucent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && DualWindowUtils.isDualWindow(this)) {
            setTheme(R.style.lockTheme);
            initLayout();
            onSetFragmentTransparent(false);
        }

        else if (DualWindowUtils.isDualWindow(this)) {
            setTheme(R.style.lockTheme);
            initLayout();
            onSetFragmentTransparent(false);
        } else {
            setTheme(android.R.style.Theme_DeviceDefault_Wallpaper_NoTitleBar);
            initLayout();
            onSetFragmentTransparent(true);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so that later callbacks and onPostResume find no detector to mark or replay.
        mDualDetector = null;
    }

    @Override
    public void onSetFragmentTransparent(boolean isTranslating) {
        // With false, the main layout gets full opacity and a black background. With true, only
        // alpha changes, to 100/255 (about 0.39), leaving any earlier background in place.
        if (mMainLayout != null ) {
            if(!isTranslating) {
                mMainLayout.setAlpha(1.0f);
                mMainLayout.setBackgroundColor(getResources().getColor(R.color.lock_background_black));
            }
            else {
                mMainLayout.setAlpha(100 / 255f);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        final DualWindowDetector detector = this.mDualDetector;
        if (detector != null) {
            detector.executePendingState();
        }
    }

    private final BroadcastReceiver mSecretReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three checks must pass: the SECRET_UPDATE action, secret mode on, and mLockState
            // equal to 3. Otherwise the broadcast is ignored.
            if(intent.getAction().equals("com.almero.action.SECRET_UPDATE") && mLockUtil.bIsSecretMode() && mLockState == 3) {
                CheckLockPattern.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(mSecretReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter mSecretFilter = new IntentFilter("com.almero.action.SECRET_UPDATE");
        // Registered as not exported, so broadcasts sent by other apps do not reach this receiver.
        registerReceiver(mSecretReceiver, mSecretFilter, Context.RECEIVER_NOT_EXPORTED);
    }

}
