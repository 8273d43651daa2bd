/*
 * Tests the number lock across three screens. `SettingLockCode` chooses the code. `EntryActivity`,
 * with `LOCK_NUMBER` set, starts `CheckLockCode` for a result. `CheckLockCode` finishes with
 * `RESULT_OK` only for the stored code. The lock settings are static in `SettingEnvPersister`, so
 * `setUp` clears the lock check flag and `tearDown` resets the type, code and flag, keeping one
 * test's lock out of the next. `enter` types a code, clicks done and idles the main looper so each
 * screen has reacted before the assertions.
 */
package com.almero.app.mms.ui.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.EntryActivity;
import com.almero.app.mms.ui.msgbox.ConversationList;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** The message lock: a code chosen on the lock screen guards the entry to the message list. */
@RunWith(RobolectricTestRunner.class)
public class MessageLockTest {
    /**
     * The plain rule, without `readyPhone`: these screens need no MMS connection.
     */
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule();

    @Before
    public void setUp() throws Exception {
        // The settings live in static preferences: start as after leaving the app, and leave no lock.
        SettingEnvPersister.setMsgLockCheck(false);
    }

    @After
    public void tearDown() {
        // Type 0, a null code and a cleared flag leave the next test with no lock set.
        SettingEnvPersister.setChattingStyMsgLockType(0);
        SettingEnvPersister.setSettingLockCodeNum(null);
        SettingEnvPersister.setMsgLockCheck(false);
    }

    @Test
    public void chosenCodeIsAskedOnEntryAndOnlyTheRightOneLetsIn() throws Exception {
        // Choosing a code: typed, continued, typed again, done.
        SettingLockCode setting = Robolectric.buildActivity(SettingLockCode.class).setup().get();
        // The first entry moves the screen to its confirm step; the same code typed again
        // completes it, and the screen finishes and stores "2580".
        enter(setting, "2580");
        enter(setting, "2580");
        assertTrue(setting.isFinishing());
        assertEquals("2580", SettingEnvPersister.getLockCodeNum());

        // With the number lock on, starting the app first asks for the code.
        SettingEnvPersister.setChattingStyMsgLockType(SettingLockCode.LOCK_NUMBER);
        EntryActivity entry = launch();
        ShadowActivity.IntentForResult ask = shadowOf(entry).getNextStartedActivityForResult();
        assertNotNull(ask);
        assertEquals(CheckLockCode.class.getName(), ask.intent.getComponent().getClassName());

        ActivityController<CheckLockCode> check = Robolectric.buildActivity(CheckLockCode.class, ask.intent).setup();
        // A wrong code keeps the screen open and shows the mismatch message in the header.
        enter(check.get(), "1111");
        assertFalse(check.get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lockpassword_confirm_passwords_dont_match),
                ((TextView) check.get().findViewById(R.id.headerText)).getText().toString());

        enter(check.get(), "2580");
        assertTrue(check.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check.get()).getResultCode());
        // Robolectric does not route results between activities, so `CheckLockCode`'s `RESULT_OK`
        // is handed to the entry screen by hand; only then does it go on to `ConversationList`.
        shadowOf(entry).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ConversationList.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void codeCheckRestoredInANewProcessStillAsksForTheCode() throws Exception {
        SettingEnvPersister.setSettingLockCodeNum("2580");
        SettingEnvPersister.setChattingStyMsgLockType(SettingLockCode.LOCK_NUMBER);
        EntryActivity entry = launch();
        ShadowActivity.IntentForResult ask = shadowOf(entry).getNextStartedActivityForResult();
        assertNotNull(ask);

        // The check screen goes to the background and its process is killed: a new process loads
        // the fragment class afresh, with its phase at the start value.
        ActivityController<CheckLockCode> check = Robolectric.buildActivity(CheckLockCode.class, ask.intent).setup();
        Bundle saved = new Bundle();
        // Runs the lifecycle as when the screen goes to the background and is destroyed, keeping
        // the saved state for the restore below.
        check.pause().saveInstanceState(saved).stop().destroy();
        // `currentMode` is a static field, so reflection sets it to `PHASE_INPUT_PASSWORD` as a
        // fresh class load would. The restored screen must still compare input with the stored
        // code: two entries of "1111" neither finish it nor replace "2580".
        Field phase = LockPasswordFragment.class.getDeclaredField("currentMode");
        phase.setAccessible(true);
        phase.setInt(null, LockPasswordFragment.PHASE_INPUT_PASSWORD);

        ActivityController<CheckLockCode> restored = Robolectric.buildActivity(CheckLockCode.class, ask.intent)
                .setup(saved);
        enter(restored.get(), "1111");
        enter(restored.get(), "1111");
        assertFalse(restored.get().isFinishing());
        assertEquals("2580", SettingEnvPersister.getLockCodeNum());
    }

    @Test
    public void codeCheckInASingleWindowIsSeeThrough() throws Exception {
        SettingEnvPersister.setSettingLockCodeNum("2580");
        SettingEnvPersister.setChattingStyMsgLockType(SettingLockCode.LOCK_NUMBER);
        ShadowActivity.IntentForResult ask = shadowOf(launch()).getNextStartedActivityForResult();
        CheckLockCode check = Robolectric.buildActivity(CheckLockCode.class, ask.intent).setup().get();

        // Turned while it fills the screen: the code pad is laid over the wallpaper.
        check.onConfigurationChanged(check.getResources().getConfiguration());
        float alpha = check.findViewById(R.id.fragment_id).getAlpha();
        // Strictly between 0 and 1: the pad is partly transparent, neither hidden nor opaque.
        assertTrue("alpha " + alpha, alpha > 0f && alpha < 1f);
    }

    /** The app started from the launcher. */
    private static EntryActivity launch() {
        // The intent the package manager gives for launching the app, so `EntryActivity` starts as
        // from the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
    }

    private static void enter(Activity lock, String code) {
        ((TextView) lock.findViewById(R.id.password_entry)).setText(code);
        lock.findViewById(R.id.action_done).performClick();
        // Idling runs what the done click posted, such as moving to the next step or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
