package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void channel() {
        GlobalVariable app = (GlobalVariable) org.robolectric.RuntimeEnvironment.getApplication();
        NotificationChannel ch = app.getSystemService(NotificationManager.class).getNotificationChannel("cleanbus");
        assertNotNull(ch);
        assertTrue(ch.getSound().toString().endsWith("/" + R.raw.notify));
        Robolectric.buildActivity(FirstActivity.class).setup();
    }
}
