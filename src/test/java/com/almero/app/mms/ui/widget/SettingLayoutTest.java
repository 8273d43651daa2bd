/*
 * Inflates the settings menu layout in a bare activity, fills three of its rows, and checks that
 * an on/off row enables or disables the row registered as depending on it.
 */
package com.almero.app.mms.ui.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.app.mms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingLayoutTest {

    /**
     * The settings screen's rows inflate from SettingEnvironment's layout; a tap on an on/off row
     * toggles its switch, and the rows that depend on it follow.
     */
    @Test
    public void settingMenuRowsInflateAndSwitchDrivesDependentRow() {
        // The plain Activity only supplies a context for inflation; SettingEnvironment itself is
        // not started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.setting_menu, null);

        SettingOnOffButton notify = (SettingOnOffButton) root.findViewById(R.id.env_receive_reports);
        SettingOnOffButton vibration = (SettingOnOffButton) root.findViewById(R.id.alert_vibration);
        SettingDropBoxView retrieval = (SettingDropBoxView) root.findViewById(R.id.env_auto_retrieval);

        retrieval.setDropBoxView("Auto retrieval", "Automatic", null);
        vibration.setOnOffButton("Vibration", true);
        // The dependency is registered before the notify row is set off, and setting it to false
        // then disables vibration.
        notify.addDependencyLayout(vibration);
        notify.setOnOffButton("Notifications", false);
        assertFalse(vibration.isEnabled());

        // A tap on the inner setting_layout toggles the switch, and turning it on re-enables the
        // dependent row.
        notify.findViewById(R.id.setting_layout).performClick();
        assertTrue(notify.isChecked());
        assertTrue(vibration.isEnabled());
    }
}
