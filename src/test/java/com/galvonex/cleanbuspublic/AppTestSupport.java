/*
 * Base for the app's Robolectric tests: before each test it starts a fresh StubServer, points the
 * application's website_name at it and clears the static GlobalVariable.lastShownTime, and after
 * each test it stops that server. waitFor polls by idling the main looper and sleeping, so
 * background threads can finish and post results to the main thread; dialog and nextScreen build
 * on it to find a shown dialog by title or the next started screen.
 */
package com.galvonex.cleanbuspublic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Starts the server stand-in and points the app at it; waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StubServer server;
    protected GlobalVariable app;

    @Before
    public void startServer() {
        server = StubServer.start();
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        app.website_name = server.websiteName();
        // lastShownTime is static, so without this reset a value from an earlier test would carry
        // into the next one.
        GlobalVariable.lastShownTime = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        // 150 rounds with a 100 ms sleep give a condition about 15 seconds before the test fails.
        for (int i = 0; i < 150; i++) {
            // Idling before the check runs all posted main-thread work, so the condition sees
            // results delivered since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** The showing AlertDialog with this title. */
    protected static AlertDialog dialog(String title) {
        // One-element array lets the lambda hand the match back out.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next started activity that names a screen (permission requests are skipped). */
    protected Intent nextScreen() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Each getNextStartedActivity call consumes an intent, so intents without a component
            // are dropped here and are gone for later calls.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }
}
