/*
 * Sets up the app's configuration, settings, contact and message caches once at start, in the
 * order onCreate calls them, and keeps a single static instance that other code reaches through
 * getApplication. It owns the PDU and thumbnail loaders, which are emptied on low memory and by
 * killMms. Activity lifecycle callbacks keep a list of live activities and the one currently
 * resumed. moveTaskToBack and killMms use that list to hide or close the whole app.
 */
package com.almero.app.mms;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.RecipientIdCache;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.CBSMessagingNotification;
import com.almero.app.mms.transaction.transConfig;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.RateController;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.SmileyParser;
import com.almero.app.mms.util.cache.PduLoaderManager;
import com.almero.app.mms.util.cache.ThumbnailManager;

import java.util.ArrayList;

/**
 * The application: initialises the configuration, settings and caches at start, holds the PDU and
 * thumbnail loaders, and keeps track of the app's activities so the secret mode can send the app
 * to the back or close it.
 */
public class MmsApp extends Application {
    private static final String TAG = "MmsApp";

    /**
     * Stays null until onCreate runs, so getApplication returns null before then.
     */
    private static MmsApp sMmsApp = null;
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without a lock.
     */
    private static volatile boolean sNecessityToQueryContactDB = false;

    private PduLoaderManager mPduLoaderManager;
    private ThumbnailManager mThumbnailManager;
    private TelephonyManager mTelephonyManager;
    /**
     * Activities in creation order, added in onActivityCreated and removed in onActivityDestroyed;
     * guarded by its own monitor.
     */
    private final ArrayList<Activity> mActivities = new ArrayList<Activity>();
    /**
     * The activity between onActivityResumed and onActivityPaused, or null when none is in the
     * foreground.
     */
    private Activity mResumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the inits below, so getApplication already returns this app while they run.
        sMmsApp = this;

        Log.init(this);
        SystemHelpers.init(this);
        FeatureConfig.init(this);
        MmsConfig.init(this);
        SettingEnvPersister.initPrefs(this);
        transConfig.init(this);
        InvokeClassPreload.init(this);

        // Contact.init also starts RecipientIdCache, so that cache is set up before its observer
        // is registered on the next line.
        Contact.init(this);
        RecipientIdCache.registerObserver(this);
        MessageList.init();
        DownloadManager.init(this);
        RateController.init(this);
        SmileyParser.init(this);
        CBSMessagingNotification.init(this);
        if (SecretManager.isSecretVersion()) {
            SecretManager.registerSecretAppObserver(this);
        }

        mPduLoaderManager = new PduLoaderManager(this);
        mThumbnailManager = new ThumbnailManager(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (mActivities) {
                    mActivities.add(activity);
                }
            }
            public void onActivityStarted(Activity activity) {
            }
            public void onActivityResumed(Activity activity) {
                mResumedActivity = activity;
            }
            public void onActivityPaused(Activity activity) {
                // Cleared only when the stored activity is the one pausing, so a pause of some
                // other activity does not drop the current one.
                if (mResumedActivity == activity) {
                    mResumedActivity = null;
                }
            }
            public void onActivityStopped(Activity activity) {
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            public void onActivityDestroyed(Activity activity) {
                synchronized (mActivities) {
                    mActivities.remove(activity);
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties both loaders; they fill again as screens ask for content.
        mPduLoaderManager.clear();
        mThumbnailManager.clear();
    }

    @Override
    public void onTerminate() {
        // Undoes the secret-mode observer that onCreate registers, under the same secret-build
        // check.
        if (SecretManager.isSecretVersion()) {
            SecretManager.destroy(this);
        }
        RecipientIdCache.unregisterObserver(this);
        super.onTerminate();
    }

    public static MmsApp getApplication() {
        return sMmsApp;
    }

    public PduLoaderManager getPduLoaderManager() {
        return mPduLoaderManager;
    }

    public ThumbnailManager getThumbnailManager() {
        return mThumbnailManager;
    }

    public TelephonyManager getTelephonyManager() {
        // Fetched on the first call and kept for later calls.
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager;
    }

    /**
     * Set when the Contacts provider changed, so the lists refresh the names stored with the
     * canonical addresses before their next query.
     */
    public static boolean getNecessityToQueryContactDB() {
        return sNecessityToQueryContactDB;
    }

    public static void setNecessityToQueryContactDB(boolean necessity) {
        sNecessityToQueryContactDB = necessity;
    }

    /**
     * Sends the app's task behind the others (the screen went off outside secret mode).
     */
    public void moveTaskToBack() {
        // Prefers the foreground activity. When none is resumed, it falls back to the most
        // recently created activity that is still alive; with no activities it does nothing.
        Activity activity = mResumedActivity;
        if (activity == null) {
            synchronized (mActivities) {
                if (!mActivities.isEmpty()) {
                    activity = mActivities.get(mActivities.size() - 1);
                }
            }
        }
        if (activity != null) {
            // The true argument moves the whole task back even when this activity is not the
            // task's root.
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Closes every screen of the app and drops the loaded messages, so nothing of a secret person
     * stays visible once secret mode is left.
     */
    public void killMms() {
        ArrayList<Activity> activities;
        synchronized (mActivities) {
            // The loop works on a copy, so finishing activities does not hold the lock. Removals
            // made by onActivityDestroyed then leave the list being iterated unchanged.
            activities = new ArrayList<Activity>(mActivities);
        }
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Drops loaded PDUs and thumbnails as well, so no message content stays cached after the
        // screens close.
        mPduLoaderManager.clear();
        mThumbnailManager.clear();
    }
}
