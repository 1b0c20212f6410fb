/*
 * Shows a screen where the user writes a short comment and optionally links it to a route before
 * it is sent to the server. onCreate wires five bottom tab buttons that open another screen and
 * finish this one, and it seeds the route spinner with "其他". RouteTask then fills the spinner with
 * route names from approute.ashx. The send button checks the text locally, and only when every
 * check passes does UdnRssTask post it to AppInsertReply.ashx with the matching run_id, or -1 for
 * "其他". On each onResume, AlertMsg fetches push records on a worker thread and shows them in a
 * dialog unless the newest one was already shown.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ReplyInsert extends Activity{
    private ImageButton ImageArrival, ImageFavorite, ImageStop, ImageAbout, ImageMore;
    ArrayAdapter<String> adapter;
    private Spinner spinnerStart;
    /**
     * Backs the spinner adapter directly; index 0 is always "其他", and the route names follow in
     * the order of routeList.
     */
    ArrayList arrDistinctStart;
    private EditText etcomment;
    private Button btn;
    private Button btnclear;
    /**
     * These start empty and are filled from GlobalVariable in onCreate; every request URL is built
     * from them.
     */
    private String website_name = "", deviceID = "", cID = "";
    /**
     * Replaced by the RouteTask result; UdnRssTask looks up the selected name here to find its
     * run_id.
     */
    private List<Routes> routeList = new ArrayList<Routes>();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reply_insert);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImageArrival = (ImageButton)findViewById(R.id.ImagerBtn1);
        ImageFavorite = (ImageButton)findViewById(R.id.ImagerBtn2);
        ImageStop = (ImageButton)findViewById(R.id.ImagerBtn3);
        ImageAbout = (ImageButton)findViewById(R.id.ImagerBtn4);
        ImageMore = (ImageButton)findViewById(R.id.ImagerBtn5);
        // Each tab button starts its target screen and finishes this one, so the back stack does
        // not grow as the user switches tabs.
        ImageArrival.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ReplyInsert.this, RouteMain.class);
                ReplyInsert.this.startActivity(intent);
                ReplyInsert.this.finish();
            }});
        ImageFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ReplyInsert.this, MyFavorite.class);
                ReplyInsert.this.startActivity(intent);
                ReplyInsert.this.finish();
            }});
        ImageStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ReplyInsert.this, MainActivity.class);
                ReplyInsert.this.startActivity(intent);
                ReplyInsert.this.finish();
            }});
        ImageAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ReplyInsert.this, ShowRoute.class);
                ReplyInsert.this.startActivity(intent);
                ReplyInsert.this.finish();
            }});
        ImageMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PopupMenu popupMenu = new PopupMenu(ReplyInsert.this, v);
                //將R.menu.popupmenu選單資源加載到popup選單中
                popupMenu.getMenuInflater().inflate(R.menu.popupmenu,
                        popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu1:
                                Intent intent1 = new Intent();
                                popupMenu.dismiss();
                                item.setChecked(true);
                                // menu1 points back to this same class, so choosing it starts a
                                // fresh ReplyInsert and closes the current one.
                                intent1.setClass(ReplyInsert.this, ReplyInsert.class);
                                ReplyInsert.this.startActivity(intent1);
                                ReplyInsert.this.finish();
                                break;

                            case R.id.menu2:
                                Intent intent2 = new Intent();
                                popupMenu.dismiss();
                                item.setChecked(true);
                                intent2.setClass(ReplyInsert.this, UseGuide.class);
                                ReplyInsert.this.startActivity(intent2);
                                ReplyInsert.this.finish();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        website_name = globalVariable.website_name;
        deviceID = globalVariable.deviceID;
        cID = globalVariable.cid;
        spinnerStart = (Spinner) findViewById(R.id.spinner_start);
        arrDistinctStart= new ArrayList();
        // The placeholder gives the spinner a selection before the routes arrive, and UdnRssTask
        // maps it to run_id -1.
        arrDistinctStart.add("其他");
        adapter = new ArrayAdapter<String>(this, R.layout.myspinner, arrDistinctStart);
        spinnerStart.setAdapter(adapter);
        // The task's results reach the spinner in onPostExecute on the UI thread, after onCreate
        // has finished.
        new RouteTask().execute();
        etcomment = (EditText)findViewById(R.id.edMessage);
        btn = (Button)findViewById(R.id.btnAdd);
        btn.setOnClickListener(btnlistener);
        btnclear = (Button)findViewById(R.id.btnClear);
        btnclear.setOnClickListener(btnclearlistener);
    }
    private final View.OnClickListener btnlistener = new View.OnClickListener() {
        public void onClick(View v) {
            String comment = etcomment.getText().toString().trim();
            // An empty deviceID means no FCM token has reached GlobalVariable yet, so sending is
            // blocked.
            if (deviceID.trim().equals("")) {
                Toast.makeText(ReplyInsert.this, "請重新開啟app！", Toast.LENGTH_SHORT).show();
            }                else if (comment.equals("")) {
                Toast.makeText(ReplyInsert.this, "請輸入內容！", Toast.LENGTH_SHORT).show();
            }
            else if(comment.length()>50){
                Toast.makeText(ReplyInsert.this, "輸入內容太長！", Toast.LENGTH_SHORT).show();
            }
            // 只允許英數字、中文、空白及部分標點符號
            else if (!Pattern.compile("^[a-zA-Z0-9\\u4E00-\\u9FFF _\\-.,!?@#$%()\\[\\]{}:;]*$").matcher(comment).matches()) {
                new AlertDialog.Builder(ReplyInsert.this).setTitle(
                        "提醒").setMessage("輸入內容包含不允許的特殊字元，請修改後再送出！").setPositiveButton(
                        "確定", null).show();
            }
            else if (containsSqlKeyword(comment)) {
                new AlertDialog.Builder(ReplyInsert.this).setTitle(
                        "提醒").setMessage("輸入內容包含敏感關鍵字，請修改內容再送出！").setPositiveButton(
                        "確定", null).show();
            }
            else {
                new UdnRssTask().execute();
            }
        }
    };
    private final View.OnClickListener btnclearlistener = new View.OnClickListener() {
        public void onClick(View v) {
            etcomment.setText("");
        }
    };
    String[] sqlKeywords = {
            "select", "insert", "update", "delete", "drop", "truncate",
            "exec", "union", "--", ";", "/*", "*/", " or ", " and "
    };
    /**
     * Lowercases the input and reports true on the first keyword found as a plain substring. For
     * example, "Selection" matches "select", but "and more" does not match, because " and " needs
     * a space on both sides.
     */
    public boolean containsSqlKeyword(String input) {
        String lowerInput = input.toLowerCase();
        for (String keyword : sqlKeywords) {
            if (lowerInput.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * ReadShowMsg runs on a new thread so that it does not block the UI, and the dialog is posted
     * back with runOnUiThread.
     */
    private void AlertMsg(){
        showMsg showmsg = new showMsg();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    final List<replyrecord> records=showmsg.ReadShowMsg(ReplyInsert.this, deviceID, website_name);
                    if (records!=null && records.size() > 0) {
                        final String currentMsgTime = records.get(0).getntime();
                        // Only the newest record's time is compared, so the dialog is skipped when
                        // that time equals the last one shown, even if older records differ.
                        if (currentMsgTime != null && currentMsgTime.equals(GlobalVariable.lastShownTime)) {
                            Log.d("AlertMsg", "ReplyInsert: 訊息已顯示過，跳過。");
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The activity may finish before this runnable runs, and a dialog
                                // cannot be shown on a finishing activity.
                                if (isFinishing()) return;

                                // 記錄已顯示的訊息時間
                                GlobalVariable.lastShownTime = currentMsgTime;
                                StringBuilder msg = new StringBuilder();
                                // Each record adds a blank line, then its title, then its time on
                                // its own line.
                                for (int i = 0; i < records.size(); i++) {
                                    msg.append("\n");
                                    msg.append(records.get(i).gettitle());
                                    msg.append("\n");
                                    msg.append(records.get(i).getntime());
                                    msg.append("\n");
                                }
                                new AlertDialog.Builder(ReplyInsert.this)
                                        .setTitle("推播紀錄")
                                        .setMessage(msg.toString())
                                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("API_ERROR", "ReplyInsert AlertMsg 錯誤: " + e.toString());
                }
            }
        });
        thread.start();
    }
    @Override
    public void onResume() {
        super.onResume();
        AlertMsg();
    }
    public class RouteTask extends AsyncTask<Void, Void, List<Routes>>{
        /**
         * Starts as an empty list, so a failed request returns an empty result, which
         * onPostExecute only logs.
         */
        List<Routes> routes=new ArrayList<Routes>();
        @Override
        protected void onPreExecute() { }
        @Override
        protected List<Routes> doInBackground(Void... params) {
            OkHttpClient secureClient = HttpsUtils.getTrustedOkHttpClient(ReplyInsert.this);
            try {
                // The device token is URL-encoded because it may contain characters such as ':'
                // that are not valid in a query string.
                String encodedDevice = URLEncoder.encode(deviceID, "UTF-8");
                String url = website_name + "/xml/approute.ashx?device=" +encodedDevice + "&customer_id=" + cID;
                Request request = new Request.Builder().url(url.trim())
                        .header("User-Agent", "Mozilla/5.0 (Android)").build();
                try (Response response = secureClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        InputStream stream = response.body().byteStream();
                        InputSource is = new InputSource(stream);
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // SAX fills in the localName argument of element callbacks only when the
                        // parser is namespace-aware.
                        factory.setNamespaceAware(true);
                        // External general and parameter entities in the response are not resolved
                        // while parsing.
                        factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                        XMLReader xmlReader = factory.newSAXParser().getXMLReader();
                        BusXMLHandler xmlHandler = new BusXMLHandler();
                        xmlReader.setContentHandler(xmlHandler);
                        xmlReader.parse(is);
                        routes = xmlHandler.getParsedData();
                    }else {
                        Log.e("RouteTask", "Response failed, code: " + response.code());
                    }
                }
            } catch (Exception e) {
                Log.e("RouteTask", "Exception: " + e.toString());
            }
            return routes;
        }
        @Override
        protected void onPostExecute(List<Routes> result) {
            if (result != null && !result.isEmpty()) {
                routeList = result;
                // The list is rebuilt from scratch so that "其他" stays at index 0 and repeated
                // loads do not add duplicate names.
                arrDistinctStart.clear();
                arrDistinctStart.add("其他");
                for (int i=0; i< routeList.size(); i++ ) {
                    arrDistinctStart.add(routeList.get(i).getrouteName());
                }
                adapter.notifyDataSetChanged();
            } else {
                Log.e("RouteTask", "route list is null or empty");
            }
        }
    }
    private class UdnRssTask extends AsyncTask<Void, Void, String> {
        private String selrunName, commentText;
        @Override
        protected void onPreExecute() {
            // The spinner and the text field are read here on the UI thread, because
            // doInBackground must not touch views.
            selrunName = spinnerStart.getSelectedItem().toString();
            commentText = etcomment.getText().toString().trim();
        }
        @Override
        protected String doInBackground(Void... params) {
            OkHttpClient secureClient = HttpsUtils.getTrustedOkHttpClient(ReplyInsert.this);
            try {
                String run_id= "-1"; // 未選擇路線時為 -1
                if (!selrunName.equals("其他")) {
                    // A linear search by display name, where the first matching route wins; a name
                    // not found leaves run_id at -1.
                    for (int i = 0; i < routeList.size(); i++) {
                        if (selrunName.equals(routeList.get(i).getrouteName())) {
                            run_id= routeList.get(i).getrun_id();
                            break;
                        }
                    }
                }
                String encodedDevice = URLEncoder.encode(deviceID, "UTF-8");
                String encodedComment = URLEncoder.encode(commentText, "UTF-8");
                // key=0 and type=1 are fixed values; the comment goes only in the query string,
                // while the device token and comment are URL-encoded.
                String queryParams = "device=" + encodedDevice + "&comment=" + encodedComment + "&key=0&type=1&customer_id=" + cID + "&run_id=" + run_id;
                String url = website_name + "/xml/AppInsertReply.ashx?"+queryParams;
                // The POST body is empty because all data travels in the query string.
                RequestBody body = RequestBody.create("", JSON);
                Request request = new Request.Builder().url(url.trim()).post(body)
                        .header("User-Agent", "Mozilla/5.0 (Android)").build();
                try (Response response = secureClient.newCall(request).execute()) {
                    // Only the HTTP status is checked; the response body is never read.
                    if (response.isSuccessful()) {
                        return "OK";
                    } else {
                        Log.e("API_ERROR", "Reply insert failed: " + response.code());
                    }
                }
            } catch (Exception e) { Log.e("API_ERROR", "UdnRssTask Exception: " + e.toString());}
            return "ERROR";
        }
        @Override
        protected void onPostExecute(String result) {
            // The user may have left the screen before the request finished, and building a dialog
            // on a destroyed activity would fail.
            if (isFinishing() || isDestroyed()) return;
            if (result.equals("OK")) {
                new AlertDialog.Builder(ReplyInsert.this).setTitle(
                        "提醒").setMessage("已成功送出！").setPositiveButton(
                        "確定", null).show();
                // The text is cleared only on success, so after a failure the user can send the
                // same comment again.
                etcomment.setText("");
            } else {
                new AlertDialog.Builder(ReplyInsert.this).setTitle(
                        "提醒").setMessage("儲存失敗，請稍後再試！").setPositiveButton(
                        "確定", null).show();
            }
        }
    }
}
