package com.almero.app.mms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Telephony;
import android.view.View;

import com.android.providers.telephony.MmsServer;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host. Registers the phone's stand-ins (message store with two SMS
 * threads, MMS server), sends the launcher intent, follows each activity started and saves a PNG
 * of each screen shown under target/screens/. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The activities shown, in order, the last one on top. */
    public static List<Activity> run(File screens) throws Exception {
        MmsServer server = PhoneStandIns.install();
        try {
            receiveSms("010-1234-5678", "See you at noon");
            receiveSms("010-8765-4321", "The parcel has arrived");
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<Activity> shown = new ArrayList<>();
            // The chain ends when an activity starts nothing further, or after ten activities, so
            // activities that keep starting one another still stop.
            while (intent != null && shown.size() < 10) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                shown.add(activity);
                // A finishing activity is listed but gets no file; shown.size() still counts it,
                // so file numbers match list positions and can skip a value.
                if (screens != null && !activity.isFinishing()) save(activity, new File(screens,
                        shown.size() + "-" + cls.getSimpleName() + ".png"));
                // Returns the intent this activity started, or null when it started none, which
                // ends the loop.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            return shown;
        } finally {
            server.stop();
        }
    }

    /**
     * Inserts one received SMS into whatever provider answers Telephony.Sms, which run calls only
     * after PhoneStandIns.install; the date is the current time.
     */
    static void receiveSms(String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and Bitmap.createBitmap rejects a zero width or
        // height, so such a screen is skipped and no file is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screens on first use; the quality value 100 is ignored for PNG, which is
        // lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    @Test
    public void start() throws Exception {
        run(new File("target/screens"));
    }
}
