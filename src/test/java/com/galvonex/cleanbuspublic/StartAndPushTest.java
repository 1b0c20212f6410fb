/*
 * Tests the start and push path. It checks the notification channel created when the application
 * starts, and FirstActivity, the splash that loads the saved device id, asks for notification
 * permission and opens RouteMain after a delay. It also checks MyFirebaseMessagingService, which
 * stores new tokens and turns each message into a local broadcast plus a notification. Last, it
 * checks the splash passing that broadcast on to DialogActivity, whose dialog either brings the
 * app forward or closes.
 */
package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartAndPushTest extends AppTestSupport {

    /**
     * Robolectric shadows this manager, so the notifications the app posts can be read back.
     */
    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Every call builds and creates a new service instance. The instances share only the
     * application and its preferences.
     */
    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * The channel already exists before any activity is built. The sound URI must end in the raw
     * resource id, and the second assert ties that literal to R.raw.notify, so a change to the id
     * fails here.
     */
    @Test
    public void appStartCreatesTheCleanbusChannelWithTheNotifySound() {
        NotificationChannel channel = notifications().getNotificationChannel("cleanbus");
        assertNotNull(channel);
        assertTrue(channel.getSound().toString().endsWith("/2131623938"));
        assertEquals(2131623938, R.raw.notify);
    }

    /**
     * The splash copies MyDevice into app.deviceID and asks for POST_NOTIFICATIONS. When
     * permission is denied it opens this package's app details settings, then starts RouteMain and
     * finishes no sooner than 3 seconds after start. A splash destroyed early must start nothing
     * afterwards.
     */
    @Test
    public void splashLoadsTheDeviceAsksForNotificationsAndOpensRouteMain() {
        prefs().edit().putString("MyDevice", "dev-42").commit();
        long start = System.currentTimeMillis();
        FirstActivity splash = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals("dev-42", app.deviceID);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Robolectric leaves the request unanswered, so the test delivers the denial itself.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes what it returns, and the settings and RouteMain intents
        // come at different times, so everything is collected until the splash finishes.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
            return splash.isFinishing();
        });
        assertTrue(System.currentTimeMillis() - start >= 3000);
        Intent settings = started.stream()
                .filter(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(RouteMain.class.getName())));
        long left = System.currentTimeMillis();
        // The second splash goes straight to destroy. After its queued intents are cleared,
        // nothing may start within 4 seconds, so its delayed RouteMain start must not run after
        // destroy.
        Robolectric.buildActivity(FirstActivity.class).setup().pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        waitFor(() -> System.currentTimeMillis() - left >= 4000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenIsStoredAsTheDevice() {
        // The token is saved under MyDevice and also set in app.deviceID, the field the splash
        // loads from MyDevice.
        service().onNewToken("token-7");
        assertEquals("token-7", prefs().getString("MyDevice", ""));
        assertEquals("token-7", app.deviceID);
    }

    /**
     * A message is sent as a "message_received" local broadcast with its text under "msg", and
     * posted as one notification on the cleanbus channel with the same text.
     */
    @Test
    public void pushMessageIsBroadcastAndNotifiedOnTheCleanbusChannel() throws Exception {
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i.getStringExtra("msg")); }
        }, new IntentFilter("message_received"));
        service().onMessageReceived(new RemoteMessage("title", "清運車即將到達"));
        // The broadcast arrives asynchronously, so the test waits before reading what was
        // received.
        waitFor(() -> !got.isEmpty());
        assertEquals("清運車即將到達", got.get(0));
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("cleanbus", posted.get(0).getChannelId());
        assertEquals("清運車即將到達", shadowOf(posted.get(0)).getContentText().toString());
        service().onMessageReceived(new RemoteMessage("title", "回收車即將到達"));
        // Two messages leave two notifications even after both content intents are sent, so the
        // second message did not replace the first.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) n.contentIntent.send();
        assertEquals(2, shadowOf(notifications()).size());
    }

    /**
     * The splash turns MESSAGE_RECEIVED into a DialogActivity start carrying the text. The "清運e點通"
     * dialog shows that text. Positive brings FirstActivity to the front and finishes the dialog
     * activity. Negative finishes both that activity and the splash without starting
     * FirstActivity.
     */
    @Test
    public void pushDialogShowsTheMessageOpensTheAppOrCloses() {
        FirstActivity splash = Robolectric.buildActivity(FirstActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(FirstActivity.MESSAGE_RECEIVED).putExtra("msg", "到站通知"));
        Intent shown = nextScreen();
        assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
        // Built from the intent the splash started, so it gets the same "msg" extra.
        DialogActivity open = Robolectric.buildActivity(DialogActivity.class, shown).setup().get();
        AlertDialog d = dialog("清運e點通");
        assertEquals("到站通知", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent back = nextScreen();
        assertEquals(FirstActivity.class.getName(), back.getComponent().getClassName());
        // The flags must be exactly REORDER_TO_FRONT, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        assertTrue(open.isFinishing());
        DialogActivity cancel = Robolectric.buildActivity(DialogActivity.class, shown).setup().get();
        dialog("清運e點通").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling also finishes the splash, and the loop below checks that nothing restarts
        // FirstActivity.
        waitFor(() -> cancel.isFinishing() && splash.isFinishing());
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains(".FirstActivity"));
        }
    }
}
