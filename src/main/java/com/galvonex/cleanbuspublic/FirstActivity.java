/*
 * Launch screen that sets up shared state, asks for notification permission and then moves on to
 * RouteMain. onCreate copies cid and the device's ANDROID_ID into the GlobalVariable application
 * object and restores deviceID from the MyCleanBusPublic preferences. It then registers a local
 * broadcast receiver and schedules a timer that starts RouteMain after 3000 ms and finishes this
 * screen. onStart requests POST_NOTIFICATIONS on Android 13 and later, and a refusal opens the
 * app's settings page. While the receiver is registered, a message_received local broadcast opens
 * DialogActivity with the message text.
 */
package com.galvonex.cleanbuspublic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirstActivity extends Activity {

    private GlobalVariable globalVariable;
    List<AppConfig> appConfigList;
    String cid = "";
    String android_id = "";
    Timer timer;
    /**
     * onRequestPermissionsResult matches this request code to recognize the reply to the
     * notification permission request.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 100;

    @Override
    protected void onStart() {
        super.onStart();

        NotificationManagerCompat.from(this);

        // TIRAMISU is API 33, where posting notifications needs the POST_NOTIFICATIONS runtime
        // permission; older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // 權限尚未被授予，請求權限
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // An empty results array, which Android delivers when the request is interrupted, is
            // ignored, so settings open only after an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 權限被拒絕，提示用戶打開應用程式設置
                openAppSettings();
            }
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the details screen at this app rather than at a list of apps.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        // The cast succeeds only when the manifest names GlobalVariable as the application class.
        globalVariable = (GlobalVariable) getApplicationContext() ;
        cid = globalVariable.cid;
        android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        globalVariable.android_id = android_id;

        SharedPreferences settings = this.getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        globalVariable.deviceID = settings.getString("MyDevice", "");

        Intent passedIntent = getIntent();
        if (passedIntent != null && passedIntent.getExtras() != null)
        {
            passedIntent.getExtras().getString("someData");
        }
        // The receiver is registered before the timer starts, so broadcasts that arrive during the
        // 3000 ms delay are handled.
        registerReceiver();

        final Intent routeMainIntent = new Intent(FirstActivity.this, RouteMain.class);
        timer = new Timer();
        // TimerTask runs on the timer's own thread, so a launch at time t opens RouteMain at about
        // t plus 3 s from that thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startActivity(routeMainIntent);
                finish();
            }
        }, 3000);
    }

    public static final String MESSAGE_RECEIVED = "message_received";
    /**
     * Turns an in-app broadcast into a dialog: the msg extra of the incoming intent is copied into
     * a new bundle and handed to DialogActivity.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MESSAGE_RECEIVED)) {
                Intent localIntent = new Intent();
                localIntent.setClass(FirstActivity.this, DialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("msg", intent.getExtras().getString("msg"));
                localIntent.putExtras(bundle);
                // REORDER_TO_FRONT reuses an existing DialogActivity instance in the task instead
                // of stacking another.
                localIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(localIntent);
            }
        }
    };
    private void registerReceiver(){
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MESSAGE_RECEIVED);
        lbm.registerReceiver(mHandleMessageReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the pending RouteMain launch when this screen is destroyed before 3000
        // ms have passed.
        timer.cancel();
        super.onDestroy();
        finish();
    }

    /**
     * Sends one request through SSLSelfSender in the background. It yields 1 when the reply is
     * non-empty and 0 when the call throws; an empty reply leaves result null.
     */
    private class MyTask extends AsyncTask<Void, Void, String> {
        String result;

        @Override
        protected String doInBackground(Void... unused) {

            try {
                SSLSelfSender sender = new SSLSelfSender();
                String sb = sender.send(FirstActivity.this, "https://www.cleanbus.example");
                if (sb.toString().length()>0) {
                    result="1";
                }

            } catch (Exception e) {
                result = "0";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Any result other than 1, null included, shows a dialog whose button closes this
            // activity.
            if(!"1".equals(result)) {
                AlertDialog.Builder ab = new AlertDialog.Builder(FirstActivity.this);
                ab.setMessage("憑證錯誤 無法使用");

                // 新增PositiveButton Click後的interface事件
                ab.setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                            }
                        });
                ab.create().show();
            }
            super.onPostExecute(result);

        }
    }
}
