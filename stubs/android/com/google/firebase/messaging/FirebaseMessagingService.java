// Stand-in for Firebase Messaging's FirebaseMessagingService: a plain Service whose callbacks do
// nothing until the app overrides them; a test or run delivers tokens and messages by calling them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() { }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }
}
