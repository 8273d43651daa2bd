/*
 * Stand-in for the phone's task list under Robolectric: as on a phone, each call to
 * getRunningTasks hands out a list of its own (the app clears the list it gets), with the home
 * screen on top when nothing else runs.
 */
package com.android.providers.telephony;

import android.app.ActivityManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {

    @Implementation
    @Override
    protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(super.getRunningTasks(maxNum));
        if (tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
            home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
            tasks.add(home);
        }
        return tasks;
    }
}
