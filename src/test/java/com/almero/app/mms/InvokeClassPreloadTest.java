package com.almero.app.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** A vendor platform call that fails on this phone is recorded and listed in the API report. */
@RunWith(RobolectricTestRunner.class)
public class InvokeClassPreloadTest {

    @Test
    public void failedVendorCallIsListedInTheReport() {
        // The stock TelephonyManager has no reject cause: the call answers its default, 1.
        assertEquals(1, InvokeClassPreload.getCSrejectCause());

        // The report opens with the intent that the failure's timer sends on a debuggable build
        // (the host is a release build, which records failures without opening it).
        Robolectric.buildActivity(InvokeClassPreload.class,
                new Intent(RuntimeEnvironment.getApplication(), InvokeClassPreload.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();

        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] lines = shadowOf(report).getItems();
        assertEquals("Acme-MMS API Warning # " + lines.length, shadowOf(report).getTitle().toString());
        assertTrue(Arrays.toString(lines), Arrays.stream(lines).anyMatch(line -> line.toString()
                .startsWith("getCSrejectCause: java.lang.NoSuchMethodException")));
    }
}
