/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is stored both in the
 * GlobalVariable application object and in the "MyCleanBusPublic" preferences under "MyDevice". A
 * message that carries a notification payload has its body broadcast locally under the action
 * "message_received" and is then shown as a system notification with the bundled notify sound,
 * which opens FirstActivity when tapped. On API 26 and later, sendNotification first makes sure
 * the "cleanbus" channel exists with that sound, because a channel's sound cannot be changed after
 * it is created.
 */
package com.galvonex.cleanbuspublic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private LocalBroadcastManager broadcaster;
    private Context mContext;

    public MyFirebaseMessagingService() {
        super();
        mContext = this;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // This cast assumes the app's Application class is GlobalVariable; any other Application
        // class would throw ClassCastException here.
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        if (token != null) {
            globalVariable.deviceID = token;
            // 保存到 SharedPreferences
            SharedPreferences settings = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("MyDevice", globalVariable.deviceID);
            // commit writes synchronously, so the token is on disk before this callback returns.
            editor.commit();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data-only messages have no notification part, so this method neither broadcasts nor
        // notifies for them.
        if (message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String text = message.getNotification().getBody();
            // In-app receivers must register for this exact action with LocalBroadcastManager to
            // get the body in the "msg" extra.
            Intent intent = new Intent("message_received");
            intent.putExtra("msg", text);

            // 使用 LocalBroadcastManager 發送廣播
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // 創建通知
            sendNotification(text);
        }
    }
    /**
     * 創建並顯示一個系統通知
     */
    private void sendNotification(String msgBody) {
        // --- 1. 動態獲取資源 URI ---
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify);

        String channelId = "cleanbus";
        Intent intent = new Intent(this, FirstActivity.class);
        // CLEAR_TOP reuses an existing FirstActivity in the task and removes the activities above
        // it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with the same intent means every notification shares one PendingIntent;
        // FLAG_IMMUTABLE is required when targeting API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // --- 2. 預備通知建構器 ---
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon2)
                        .setContentTitle("清運e點通")
                        .setContentText(msgBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setSound(soundUri)// 設定目標聲音
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The sound is an android.resource URI of this package, so the system UI process that
        // plays it is given explicit read access; a failure is only logged and the notification is
        // still posted.
        try {
            // 授權系統 UI 讀取音效 URI
            grantUriPermission("com.android.systemui", soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            Log.e("MyFirebaseMsgService", "Grant URI permission failed: " + e.getMessage());
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // --- 3. Android 8.0 (API 26) 以上渠道設定 ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 如果發現 Channel 的聲音不正確，強制刪除重建
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel != null) {
                // Channel settings are fixed after creation, so a channel with no sound or a
                // different URI is deleted so that the block below can recreate it with soundUri.
                if (notificationChannel.getSound() == null || !notificationChannel.getSound().equals(soundUri)) {
                    notificationManager.deleteNotificationChannel(channelId);
                    notificationChannel = null; // 刪了就是沒了，觸發下面重建
                }
            }

            if (notificationChannel == null) {
                // --- 4. 建立音效屬性 ---
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // IMPORTANCE_HIGH on the channel controls behaviour on API 26 and later; the
                // builder's PRIORITY_HIGH covers older versions.
                notificationChannel = new NotificationChannel(
                        channelId,
                        "Clean Bus Notifications",
                        NotificationManager.IMPORTANCE_HIGH);

                // --- 5. 設定 Channel 聲音與震動 ---
                notificationChannel.setSound(soundUri, audioAttributes);
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // --- 6. 發送通知 ---
        int notificationId = (int) System.currentTimeMillis(); // 使用時間戳記作為 ID，確保每次通知都跳出
        // The id is the millisecond time cut to its low 32 bits, so each notification gets a new
        // id and none replaces an earlier one, unless two arrive within the same millisecond.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
