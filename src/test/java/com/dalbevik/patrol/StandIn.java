package com.dalbevik.patrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.http.PatrolApiClient;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Test helper: one stand-in server for the run, reached through the app's own settings. */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    /** Starts the stand-in once and points the app at it, as OptionsActivity stores the settings. */
    public static synchronized StandInServer connect() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
        DebugSwitch.setDebugEnabled(true);
        SharedPrefs.putString("url_domain", server.domain());
        SharedPrefs.putString("url_update_domain", server.domain());
        // as OptionsActivity re-initialises the client when the address changes
        PatrolApiClient.getInstance().initService(server.domain(), "app/", "v11/");
        return server;
    }

    /** Runs the main looper until the condition holds (requests run on real IO threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
