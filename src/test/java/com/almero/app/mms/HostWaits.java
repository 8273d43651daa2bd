package com.almero.app.mms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What the tests share for waiting on the app's worker threads while the main looper runs. */
public final class HostWaits {
    /** Room enough for the worker threads on a slow two-core machine. */
    private static final long TIMEOUT_MS = 20000;
    private static final long POLL_MS = 20;

    private HostWaits() {
    }

    /** Runs the main looper until the condition holds; false when it never does. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(POLL_MS);
        }
        return false;
    }

    /** The next start of the given service that the app asked for, or null; other starts are skipped. */
    public static Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            if (intent.getComponent() != null
                    && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next start of the given service, waiting for it as waitFor does; null when none comes. */
    public static Intent waitForStartedService(Class<?> service) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStartedService(service)) != null);
        return started[0];
    }
}
