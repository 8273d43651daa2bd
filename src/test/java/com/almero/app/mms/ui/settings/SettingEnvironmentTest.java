/*
 * Opens the settings activity, picks two MMS auto-retrieval options in turn through the row's
 * choice dialog, and after each pick checks the DownloadManager singleton's isAuto flag and the
 * row's sub text. The helper choose drives one pick from tap to dismissed dialog.
 */
package com.almero.app.mms.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.util.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen's MMS auto-retrieval choice is the one the download code follows. */
@RunWith(RobolectricTestRunner.class)
public class SettingEnvironmentTest {

    @Test
    public void autoRetrievalChoiceDecidesDownload() throws Exception {
        SettingEnvironment settings = Robolectric.buildActivity(SettingEnvironment.class).setup().get();
        View row = settings.findViewById(R.id.env_auto_retrieval);
        String[] choices = settings.getResources().getStringArray(R.array.auto_retrieval_setting);

        // Option 1 turns automatic download off, and the sub text shows entry 1 of the
        // auto_retrieval_setting array.
        choose(row, 1);
        assertFalse(DownloadManager.getInstance().isAuto());
        assertEquals(choices[1], ((TextView) row.findViewById(R.id.setting_sub_text)).getText().toString());

        Thread.sleep(1000); // the row takes one tap a second
        // Going back to option 0 shows that the flag follows the latest choice.
        choose(row, 0);
        assertTrue(DownloadManager.getInstance().isAuto());
        assertEquals(choices[0], ((TextView) row.findViewById(R.id.setting_sub_text)).getText().toString());
    }

    private static void choose(View row, int item) {
        // The tap goes to the inner setting_layout, the view that opens the dialog.
        row.findViewById(R.id.setting_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(item);
        // Runs the work the item click posted to the main thread, so the choice is applied and the
        // dialog closed before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
