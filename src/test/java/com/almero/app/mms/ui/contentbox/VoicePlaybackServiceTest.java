/*
 * Checks that `VoiceRecordContentsActivity` binds `VoicePlaybackService` and pauses its playback
 * when the activity is paused, calling the service through the `IVoicePlaybackService` AIDL
 * interface. Robolectric does not bind real services, so the test creates the service, takes its
 * binder, and registers it for the component before the activity binds. A media entry for the
 * voice URI lets the service's player open and play it.
 */
package com.almero.app.mms.ui.contentbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoicePlaybackServiceTest {

    /**
     * The voice record screen binds the playback service and drives it through the AIDL
     * interface: leaving the screen pauses what the service plays.
     */
    @Test
    public void activityBindsServiceAndPausesItThroughAidl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoicePlaybackService service = Robolectric.buildService(VoicePlaybackService.class).create().get();
        // The binder the service returns from `onBind`, registered so the activity's `bindService`
        // for this component receives that same binder.
        IBinder binder = service.onBind(new Intent(app, VoicePlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoicePlaybackService.class), binder);

        ActivityController<VoiceRecordContentsActivity> controller =
                Robolectric.buildActivity(VoiceRecordContentsActivity.class).setup();
        // Idling delivers the service connection to the activity before playback starts.
        shadowOf(Looper.getMainLooper()).idle();

        Uri voice = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        // `ShadowMediaPlayer` only plays sources it has info for: a 60000 ms clip with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, voice),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The test drives the same AIDL interface the activity uses, on the registered binder.
        IVoicePlaybackService remote = IVoicePlaybackService.Stub.asInterface(binder);
        remote.openFile(voice.toString());
        remote.play();
        assertTrue(remote.isPlaying());

        controller.pause();
        // Pausing the activity must stop the playback the service started.
        assertFalse(remote.isPlaying());
    }
}
