/*
 * Application subclass that keeps process-wide settings in public fields and prepares notification
 * support. Activities read and write these fields after casting getApplicationContext, as
 * FirstActivity does for cid, android_id and deviceID. attachBaseContext installs MultiDex before
 * onCreate runs, and onCreate registers the cleanbus notification channel with a custom sound.
 */
package com.galvonex.cleanbuspublic;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.multidex.MultiDex;

public class GlobalVariable extends Application {
    public String website_name = "https://www.cleanbus.example/MIS/subsystem";	//網址
    public String deviceID = "";	//設備編號
    public String cid = "15";	//清運合約編號
    public String customer_type = "0";	//客戶類型
    public String customer_name = "示範客戶";	//客戶名稱
    public String customer_title = "清運路線";	//標題
    public String customer_city = "示範市";	//縣市
    public String range = "200";   //距離
    public String clon =  "121.012852";   //目前位置經度(臨時)
    public String clat = "24.827914";   //目前位置緯度(臨時)
    /**
     * Static, so unlike the other fields it can be read without a GlobalVariable reference.
     */
    public static String lastShownTime = "";    //公佈欄最後顯示日期

    public String android_id = "";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 創建 NotificationChannel
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older versions skip this setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel mChannel = new NotificationChannel("cleanbus", "Clean Bus Notifications", NotificationManager.IMPORTANCE_HIGH);

            // 設定通知聲音（raw 音效資源編號）
            mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify), audioAttributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationManager.getNotificationChannel("cleanbus");
            // The channel is created only when absent, so an existing channel with this id keeps
            // its current settings and is not replaced.
            if (channel == null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }
}
