/*
 * Shows the user's saved favorite routes and collection stops with arrival estimates fetched from
 * the server, and lets the user remove a favorite or switch a stop's arrival alert on or off. The
 * favorites are two strings in SharedPreferences: FavoriteRouteStr holds ';'-separated
 * 'runId/name/cycle' entries, and FavoriteStr holds 'runId/stopName/stopId/saveTime' entries with
 * an optional '/push' flag. UdnRssTask queries the server once per entry off the UI thread and
 * turns each answer into a row map, then swaps those maps into listItem and rebuilds MyAdapter
 * with separator rows. A row tap goes through MyOnItemClickListener to a dialog; its buttons and
 * the alert icons start UpdateDBTask, which calls the server, edits the strings on HTTP 200, saves
 * them and reloads. CountdownTimer on the main Handler repeats the load every 30 seconds until
 * onPause, onDestroy or a failed network check removes it.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MyFavorite extends Activity{
    private static UdnRssTask UdnRssTaskthis;
    private ImageButton ImageRoute;
    private ImageButton ImageFavorite;
    private ImageButton ImageStop;
    private ImageButton ImageAbout;
    private ImageButton ImageMore;
    /**
     * Preferences file "MyCleanBusPublic", which holds the device id and both favorites strings;
     * UpdateDBTask.onPostExecute reopens it before writing.
     */
    SharedPreferences settingsActivity;
    /**
     * FavoriteStr and FavoriteRouteStr are the working copies of the saved favorites, and
     * UpdateDBTask edits them in place. runStr and runstopStr are query strings that UdnRssTask
     * sets right before each getRouteTimeList or getStopTimeList call, which read them.
     */
    String FavoriteStr="",FavoriteRouteStr="",runstopStr="",runStr="";
    private int position=-1;
    /**
     * Values of the row last tapped, set by MyOnItemClickListener and read later by the dialog's
     * "view" button and by the route removal in UpdateDBTask.
     */
    String SelRouteName="",SelRouteCycle="",SelStopName="",SelStopId="",SelRunId="",SelSaveTime="",SelStopTime="",SelStopArrival="",SelLon="",SelLat="",SelScheduleTime="",SelPush="";
    String website_name = "";
    String CID = "";
    String regId = "";
    String customer_type = "";
    private ListView list;
    /**
     * Row maps in display order without separator rows: route rows first, then stop rows.
     * onPostExecute replaces it as a whole.
     */
    private ArrayList<HashMap<String, Object>> listItem;
    /**
     * count_first counts UdnRssTask starts. stop_num holds the number of route rows shown, which
     * the click handler uses to skip the second separator.
     */
    private int count_first=0,stop_num=0;
    private GlobalVariable globalVariable;
    FileOutputStream fos;
    private Handler handler=new Handler();
    /**
     * Row string in the adapter format, rebuilt just before each UpdateDBTask call and passed to
     * it as params[1].
     */
    String dataStr="";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorite);

        ImageRoute = findViewById(R.id.ImageButton1);
        ImageFavorite = findViewById(R.id.ImageButton2);
        ImageStop = findViewById(R.id.ImageButton3);
        ImageAbout = findViewById(R.id.ImageButton4);
        ImageMore = findViewById(R.id.ImageButton5);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   //鎖定直立模式
        // The application object carries the server base URL, device id, customer id and customer
        // type for this screen.
        globalVariable = (GlobalVariable) getApplicationContext();
        website_name=globalVariable.website_name;
        regId=globalVariable.deviceID;
        CID = globalVariable.cid;
        customer_type=globalVariable.customer_type;

        settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        // The stored "MyDevice" value replaces the device id read from the application object; it
        // is an empty string when the key is not set.
        regId=settingsActivity.getString("MyDevice", "");

        ImageRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyFavorite.this, RouteMain.class);
                startActivity(intent);
                // Ends this screen after opening the other one; this class's onDestroy removes the
                // refresh callbacks and calls finish(). The other bottom buttons and both menu
                // items do the same.
                MyFavorite.this.onDestroy();
            }
        });

        // Tapping this button does nothing.
        ImageFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyFavorite.this, MainActivity.class);
                startActivity(intent);
                MyFavorite.this.onDestroy();
            }
        });

        ImageAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyFavorite.this, ShowRoute.class);
                startActivity(intent);
                MyFavorite.this.onDestroy();
            }
        });

        ImageMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popup with two entries, each opening another screen and ending this one in the
                // same way as the bottom buttons.
                final PopupMenu popupMenu = new PopupMenu(MyFavorite.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu1:
                                popupMenu.dismiss();
                                item.setChecked(true);
                                Intent intent1 = new Intent();
                                intent1.setClass(MyFavorite.this, ReplyInsert.class);
                                startActivity(intent1);
                                MyFavorite.this.onDestroy();
                                break;

                            case R.id.menu2:
                                popupMenu.dismiss();
                                item.setChecked(true);
                                Intent intent2 = new Intent();
                                intent2.setClass(MyFavorite.this, UseGuide.class);
                                startActivity(intent2);
                                MyFavorite.this.onDestroy();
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


        // Both strings are empty when nothing has been saved, and onPostExecute checks for that
        // case.
        SharedPreferences settings = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        FavoriteStr = settings.getString("MyFavoriteStop2", "");
        FavoriteRouteStr = settings.getString("MyFavoriteRoute2", "");
        list = findViewById(R.id.list_fav);

        // With no network nothing is loaded and no timer is posted, so the list stays empty until
        // the screen is created again.
        if (!haveInternet()){
            Toast.makeText(MyFavorite.this, "請連上網路!", Toast.LENGTH_SHORT).show();
            return;
        }
        new UdnRssTask().execute();
        // Removing the runnable before posting it keeps at most one pending timer on the handler.
        handler.removeCallbacks(CountdownTimer);
        handler.postDelayed(CountdownTimer, 30000);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns true only when an active network exists and reports both connected and available.
     */
    private boolean haveInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * Blocking HTTP call, so it must run off the UI thread; UdnRssTask calls it from
     * doInBackground. The caller has to set runStr first, because the query comes from it. Any
     * failure returns an empty list, and the caller then skips that favorite.
     */
    public List<FavoritRoute> getRouteTimeList()
    {

        List<FavoritRoute> parsedData=new ArrayList<FavoritRoute>();
        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MyFavorite.this);
        try {
            String url = website_name + "/xml/AppStopArrivalTime.ashx?customer_id=" + CID + "&" + runStr;

            Request request = new Request.Builder()
                    .url(url.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();

            // Try-with-resources closes the response after parsing, so the body stream is read
            // completely inside the block.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    InputStream is = response.body().byteStream();
                    InputSource ins = new InputSource(is);

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    // External general and parameter entities are switched off, so the parser does
                    // not fetch entity content named in the response.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities",false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);

                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    FavoriteRouteXMLHandler xmlHandler = new FavoriteRouteXMLHandler();
                    xr.setContentHandler(xmlHandler);
                    xr.parse(ins);

                    // When parsing throws, the empty list from the start of the method is
                    // returned.
                    parsedData = xmlHandler.getParsedData();
                } else {
                    Log.e("API_ERROR", "getRouteTimeList response failed: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e("API_ERROR", "getRouteTimeList Exception: " + e.toString());
        }

        return parsedData;
    }

    /**
     * Same flow as getRouteTimeList, but it uses the stop query in runstopStr and parses with
     * FavoriteStopXMLHandler.
     */
    public List<FavoriteStop> getStopTimeList()
    {

        List<FavoriteStop> parsedData=new ArrayList<FavoriteStop>();
        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MyFavorite.this);
        try {
            String url = website_name + "/xml/AppStopArrivalTime.ashx?customer_id=" + CID + "&" + runstopStr;

            Request request = new Request.Builder()
                    .url(url.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    InputStream is = response.body().byteStream();
                    InputSource ins = new InputSource(is);

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    spf.setFeature("http://xml.org/sax/features/external-general-entities",false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);

                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    FavoriteStopXMLHandler xmlHandler = new FavoriteStopXMLHandler();
                    xr.setContentHandler(xmlHandler);
                    xr.parse(ins);

                    parsedData = xmlHandler.getParsedData();
                } else {
                    Log.e("API_ERROR", "getStopTimeList response failed: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e("API_ERROR", "getStopTimeList Exception: " + e.toString());
        }

        return parsedData;
    }

    /**
     * Reads messages on a worker thread and shows them only when the time of the first message
     * differs from GlobalVariable.lastShownTime. That field is static, so a message already shown
     * is not shown again.
     */
    private void AlertMsg(){
        final showMsg msgReader=new showMsg();
        new Thread(new Runnable() {
            public void run() {
                try{
                    final List<replyrecord> msgs= msgReader.ReadShowMsg(MyFavorite.this,regId,website_name);
                    if(msgs!=null && msgs.size()>0){
                        final String currentMsgTime=msgs.get(0).getntime();
                        if(!currentMsgTime.equals(GlobalVariable.lastShownTime)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Recorded on the UI thread just before the dialog appears, so
                                    // the next onResume check sees it.
                                    GlobalVariable.lastShownTime=currentMsgTime;
                                    showPushDialog(msgs);
                                }
                            });
                        }
                    }
                }catch(Exception ex){
                    Log.e("API_ERROR", "MyFavorite AlertMsg Error: "+ex.toString());
                }
            }
        }).start();
    }

    /**
     * Each message adds a newline, its title, a newline, its time and a newline. For two messages
     * the text is "\nA\nt1\n\nB\nt2\n".
     */
    private void showPushDialog(List<replyrecord> msgs){
        String showMsgs="";
        for(int i=0;i<msgs.size();i++){
            showMsgs+="\n"+msgs.get(i).gettitle()+"\n"+msgs.get(i).getntime()+"\n";
        }
        new AlertDialog.Builder(MyFavorite.this).setTitle("推播紀錄").setMessage(showMsgs)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Starts a load and posts itself again 30000 ms later. Each run starts a new task even if the
     * previous one has not finished. Without network it returns before posting again, which stops
     * the cycle until UpdateDBTask posts it.
     */
    public Runnable CountdownTimer = new Runnable() {
        public void run() {
            if (!haveInternet()){
                Toast.makeText(MyFavorite.this, "請連上網路!", Toast.LENGTH_SHORT).show();
                return;
            }
            new UdnRssTask().execute();
            handler.postDelayed(this, 30000);    //重設執行時間
        }
    };

    /**
     * Stops the refresh. onResume does not post CountdownTimer again; it only checks for messages.
     */
    protected void onPause() {
        handler.removeCallbacks(CountdownTimer);
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        AlertMsg();
    }

    @Override
    protected void onDestroy(){
        handler.removeCallbacks(CountdownTimer);
        // Clears everything still queued on this handler, not only the timer.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        finish();
    }

    // handle parsing in a separate thread
    public class UdnRssTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Built in doInBackground and published in onPostExecute, so listItem is never filled
         * halfway while the list shows it.
         */
        private ArrayList<HashMap<String, Object>> newItems;
        private int newStopNum;

        @Override
        protected Void doInBackground(Void... params) {
            Calendar c = Calendar.getInstance();
            // Recomputed for each run and shared by every request in it. For example, with
            // HOUR_OF_DAY 0 the year term is zero, and MONTH 2 gives key (0+2+1)*10000+1000 =
            // 31000.
            int key=((c.get(Calendar.YEAR)) * (c.get(Calendar.HOUR_OF_DAY)) + c.get(Calendar.MONTH) + 1)*10000 + 1000;

            // Route rows must be added before stop rows. The click mapping and the separator
            // placement in onPostExecute both depend on that order. newStopNum counts only the
            // route rows actually added. The rows are built here and become listItem and stop_num
            // in onPostExecute, so a click during the reload reads the list that is shown.
            newItems = new ArrayList<HashMap<String, Object>>();
            newItems.clear();
            newStopNum=0;

            // Each route entry needs at least three '/' fields (id, name, cycle). A shorter entry
            // throws inside doInBackground, where nothing catches it.
            if(!FavoriteRouteStr.equals("")) {
                HashMap<String, String> map=new HashMap<String, String>();    //資料
                String[] datas = FavoriteRouteStr.split(";");

                for(int i=0;i<datas.length;i++) {
                    HashMap<String, Object> map2=new HashMap<String, Object>();    //顯示
                    String []subDatas=datas[i].split("/");    //0路線id 1路線名稱 2路線週期
                    // Set before getRouteTimeList reads it. The entries are handled one after
                    // another, so each request carries its own run id, with stop fixed to -1.
                    runStr="key="+key+"&stop=-1&device="+regId+"&run="+subDatas[0];
                    final List<FavoritRoute> parsedDataList = new ArrayList<FavoritRoute>();
                    parsedDataList.clear();

                    parsedDataList.addAll(getRouteTimeList());
                    // A route whose request fails or returns no data gets no row, so the list can
                    // show fewer routes than are saved. newStopNum counts only the rows added.
                    if(parsedDataList.size()>0) {
                        map2.put("ItemRunId", subDatas[0]);
                        map2.put("ItemRouteName", subDatas[1]);
                        map2.put("ItemRouteRecycle", subDatas[2]);
                        map2.put("ItemStopArrival", parsedDataList.get(0).getestimate_time()); //預估時間
                        // The "-1" values mark a route row: onPostExecute, getView and the click
                        // handler test ItemStopId or ItemPush against "-1". No ItemStopSaveTime,
                        // ItemLon, ItemLat or ItemScheduleTime is set here, so they read as null,
                        // and the row string ends in "null".
                        map2.put("ItemStopTime", "-1");
                        map2.put("ItemStopName", "-1");
                        map2.put("ItemStopId", "-1");
                        map2.put("ItemStatus", parsedDataList.get(0).getstatus());
                        map2.put("ItemPush", "-1");
                        newItems.add(map2);
                        newStopNum++;
                    }
                }
            }

            // Each stop entry needs at least four '/' fields: run id, stop name, stop id and save
            // time.
            if(!FavoriteStr.equals("")) {
                HashMap<String, String> map=new HashMap<String, String>();    //資料
                String[] datas = FavoriteStr.split(";");

                for(int i=0;i<datas.length;i++) {
                    String []subDatas=datas[i].split("/");    //0路線id 1站名 2站id 3儲存時間 4顯示push
                    runstopStr="key="+key+"&run="+subDatas[0]+"&device="+regId+"&stop="+subDatas[2];
                    final List<FavoriteStop> parsedDataList = new ArrayList<FavoriteStop>();
                    parsedDataList.clear();

                    parsedDataList.addAll(getStopTimeList());
                    if(parsedDataList.size()>0) {
                        HashMap<String, Object> map2=new HashMap<String, Object>();    //顯示
                        map2.put("ItemRunId", subDatas[0]);
                        // Route name and cycle come from the server reply, while stop name, stop
                        // id and save time come from the saved entry. UpdateDBTask needs the saved
                        // text to find the entry again.
                        map2.put("ItemRouteName", parsedDataList.get(0).getrun_name());
                        map2.put("ItemRouteRecycle", parsedDataList.get(0).getrun_recycle());
                        map2.put("ItemStopArrival",parsedDataList.get(0).getestimate_time());
                        map2.put("ItemStopSaveTime",subDatas[3]);
                        map2.put("ItemStopTime",parsedDataList.get(0).getschedule_time());
                        map2.put("ItemStopName",subDatas[1]);
                        map2.put("ItemStopId",subDatas[2]);
                        map2.put("ItemStatus",parsedDataList.get(0).getstatus());
                        map2.put("ItemLon",parsedDataList.get(0).getlon());
                        map2.put("ItemLat",parsedDataList.get(0).getlat());
                        map2.put("ItemScheduleTime",parsedDataList.get(0).getschedule_time());
                        // An entry saved without the fifth field shows push "0". UpdateDBTask
                        // looks for such entries as a second match when the alert is switched on.
                        if(subDatas.length==5)
                            map2.put("ItemPush",subDatas[4]);
                        else
                            map2.put("ItemPush","0");
                        newItems.add(map2);
                    }
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the click listener never sees half-built data.
            listItem=newItems;
            stop_num=newStopNum;
            // Tested on the strings, not on the rows. If favorites exist but every request failed,
            // the adapter is still rebuilt, possibly with only a separator.
            if(FavoriteStr.equals("") && FavoriteRouteStr.equals("")){    //沒有任何我的最愛
                list.setAdapter(null);
                Toast.makeText(MyFavorite.this, "尚未設定我的最愛！", Toast.LENGTH_SHORT).show();
            }
            else{

                list.setItemsCanFocus(false);
                // The task passed in is not used by the constructor.
                MyAdapter adapter = new MyAdapter(this);
                // add items:
                if (!FavoriteRouteStr.equals("")) adapter.addSeparatorItem("路線");

                // Counts stop rows so the stop separator goes in once, just before the first stop.
                // With two route rows and one stop the adapter positions are 0 "路線", 1 r1, 2 r2, 3
                // "清運點", 4 s1. The route separator depends only on FavoriteRouteStr being
                // non-empty.
                int stopRows = 0;
                for (int i=0; i<listItem.size(); i++) {
                    // Route rows start with route name and cycle; stop rows start with stop name
                    // and stop time. In both, fields 2 to 7 are arrival, status, push, run id,
                    // stop id and save time.
                    if ( listItem.get(i).get("ItemStopId").equals("-1") )
                        adapter.addItem(listItem.get(i).get("ItemRouteName") +";"+listItem.get(i).get("ItemRouteRecycle") +";"+ listItem.get(i).get("ItemStopArrival") +";"+ listItem.get(i).get("ItemStatus")+";"+ listItem.get(i).get("ItemPush")+";"+ listItem.get(i).get("ItemRunId")+";"+ listItem.get(i).get("ItemStopId")+";"+ listItem.get(i).get("ItemStopSaveTime"));
                    else {
                        stopRows++;
                        if (stopRows==1) adapter.addSeparatorItem("清運點");
                        adapter.addItem(listItem.get(i).get("ItemStopName") +";"+ listItem.get(i).get("ItemStopTime") +";"+ listItem.get(i).get("ItemStopArrival") +";"+ listItem.get(i).get("ItemStatus")+";"+ listItem.get(i).get("ItemPush")+";"+ listItem.get(i).get("ItemRunId")+";"+ listItem.get(i).get("ItemStopId")+";"+ listItem.get(i).get("ItemStopSaveTime"));
                    }

                }
                list.setAdapter(adapter);
                // A new listener object is attached on every reload; it reads the current listItem
                // and stop_num at click time.
                list.setOnItemClickListener(new MyOnItemClickListener());
            }

            // dismiss the progress dialog after receiving data from API
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            // create the progress dialog on the first run only
            if (count_first==0){
                // The dialog is an instance field, so only the first task gets one; later tasks
                // keep it null.
                dialog = new ProgressDialog(MyFavorite.this);
                dialog.setTitle("更新資料中");
                dialog.setMessage("請稍候...");
                dialog.setCancelable(false);
            }
            count_first++;
        }

    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if(position>=0 && listItem.size()>0){
                int pos = position-1; //減去文字顯示列
                if (!FavoriteRouteStr.equals("")){
                    if (stop_num+1<=pos) pos=position-2; //減去再減去文字顯示列
                }
                // A tap on the first separator gives -1 and opens the first row instead.
                if (pos<0) pos=0;

                SelRunId=(String)listItem.get(pos).get("ItemRunId");         //清運路線id
                SelRouteName=(String)listItem.get(pos).get("ItemRouteName");
                SelRouteCycle=(String)listItem.get(pos).get("ItemRouteRecycle");
                SelStopName=(String)listItem.get(pos).get("ItemStopName");
                SelStopId=(String)listItem.get(pos).get("ItemStopId");
                SelStopTime=(String)listItem.get(pos).get("ItemStopTime");         //預計時間(非清運點則是=-1
                SelStopArrival=(String)listItem.get(pos).get("ItemStopArrival"); //預估時間
                SelLon=(String)listItem.get(pos).get("ItemLon"); //清運點位置
                SelLat=(String)listItem.get(pos).get("ItemLat");
                SelScheduleTime=(String)listItem.get(pos).get("ItemScheduleTime");         //排程時間
                SelSaveTime=(String)listItem.get(pos).get("ItemStopSaveTime");
                SelPush=(String)listItem.get(pos).get("ItemPush");

                String title="";        //訊息集合標題
                if (SelStopId.equals("-1")){
                    title=SelRouteName;
                }else{
                    title=SelStopName;
                }

                //建立及顯示Dialog
                AlertDialog.Builder ad = new AlertDialog.Builder(MyFavorite.this).setTitle(title);
                // The index and the list it indexes are captured here, so a reload while the
                // dialog is open does not shift the row. The Sel* fields are not captured and still
                // hold this click's values when the button is pressed.
                final int finalPosition = pos;
                final ArrayList<HashMap<String, Object>> finalList = listItem;
                DialogInterface.OnClickListener d = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // The Sel* value of this click picks the branch; the row itself is
                                // read from the captured list. Action "3" removes a route and "4"
                                // a stop, and both first call the alert delete endpoint.
                                if (SelStopId.equals("-1")) {
                                    dataStr=finalList.get(finalPosition).get("ItemRouteName")+";"+finalList.get(finalPosition).get("ItemRouteRecycle") +";"+ finalList.get(finalPosition).get("ItemStopArrival") +";"+ finalList.get(finalPosition).get("ItemStatus")+";"+ finalList.get(finalPosition).get("ItemPush")+";"+ finalList.get(finalPosition).get("ItemRunId")+";"+ finalList.get(finalPosition).get("ItemStopId")+";"+ finalList.get(finalPosition).get("ItemStopSaveTime");
                                    new UpdateDBTask().execute(new String[]{"3", dataStr});
                                } else {
                                    dataStr=finalList.get(finalPosition).get("ItemStopName")+";"+finalList.get(finalPosition).get("ItemStopTime") +";"+ finalList.get(finalPosition).get("ItemStopArrival") +";"+ finalList.get(finalPosition).get("ItemStatus")+";"+ finalList.get(finalPosition).get("ItemPush")+";"+ finalList.get(finalPosition).get("ItemRunId")+";"+ finalList.get(finalPosition).get("ItemStopId")+";"+ finalList.get(finalPosition).get("ItemStopSaveTime");
                                    new UpdateDBTask().execute(new String[]{"4", dataStr});
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                                dialog.cancel();
                                break;
                            case DialogInterface.BUTTON_NEUTRAL :
                                // Customer type "0" opens StopTimeSearch with route data and a
                                // status of "0"; any other type opens CarRoute with run and stop
                                // ids. Route rows pass "-1" as stop id.
                                if (customer_type.equals("0")){
                                    Intent intent = new Intent();
                                    intent.setClass(MyFavorite.this, StopTimeSearch.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("runId", SelRunId);
                                    bundle.putString("routeName", SelRouteName);
                                    bundle.putString("recycle", SelRouteCycle);
                                    bundle.putString("status_id", "0");
                                    bundle.putString("stopName", SelStopName);
                                    bundle.putString("car_no", "");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent();
                                    intent.setClass(MyFavorite.this, CarRoute.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("RunId",SelRunId);
                                    bundle.putString("StopId",SelStopId);
                                    bundle.putString("stopName",SelStopName);
                                    bundle.putString("runName",SelRouteName);
                                    bundle.putString("car_no", "");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                break;
                        }
                    }
                };
                // All three buttons share listener d, which switches on the button constant.
                ad.setPositiveButton("移除我的最愛", d);
                ad.setNeutralButton("查看", d);
                ad.setNegativeButton("關閉選單", d);
                ad.show();  // 呼叫 show AlertDialog 才會顯示出來
            }
        }
    }

    /**
     * Holds display rows as flat strings. Separator rows are the ones whose index was recorded in
     * mSeparatorsSet when they were added.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();//保存分割項的位置
        private ArrayList<String> mData = new ArrayList<String>();

        public void addItem(String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(String item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types, so ListView hands getView only recycled views of the same type as the
         * row; the holder cast in getView depends on that.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
                    : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        public MyAdapter(UdnRssTask udnRssTask) {
            mInflater = (LayoutInflater) MyFavorite.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new view gets a holder filled from the layout for its type. The separator layout maps
         * the same holder fields to other view ids, so later code can set text without checking
         * the type.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.favorite_stop_list, null);
                        holder.ItemRouteNo=(TextView)convertView.findViewById(R.id.itemfavoriteno);
                        holder.ItemRouteName=(TextView)convertView.findViewById(R.id.itemfavoritename);
                        holder.ItemPredictionTime=(TextView)convertView.findViewById(R.id.itemfavoritestatus);
                        holder.myTable=(RelativeLayout)convertView.findViewById(R.id.RelativeLayoutfavoriteList);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.favorite_header, null);
                        holder.ItemRouteNo=(TextView)convertView.findViewById(R.id.addexam_list_item_text);
                        holder.ItemRouteName=(TextView)convertView.findViewById(R.id.header1);
                        holder.ItemPredictionTime=(TextView)convertView.findViewById(R.id.header2);
                        holder.myTable=(RelativeLayout)convertView.findViewById(R.id.RelativeLayoutfavoriteList);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Separator rows are found by their text; data rows always contain ';', so they never
            // match.
            if (mData.get(position).equals("路線") || mData.get(position).equals("清運點")) {
                holder.ItemRouteName.setText("");
                holder.ItemRouteNo.setText(mData.get(position));
            } else {
                final String[] dataTime = (mData.get(position)).split(";");
                dataStr=mData.get(position);
                // Looked up on every bind instead of being cached when the view is created.
                holder.ImageAdd=(ImageView)convertView.findViewById(R.id.ItemAddPush);

                // Rows built in onPostExecute always have eight fields, so this branch covers them
                // all.
                if(dataTime.length>4){
                    holder.ItemPredictionTime.setText(dataTime[2]);
                    holder.ItemRouteName.setText(dataTime[1]);
                    holder.ItemRouteNo.setText(dataTime[0]);
                    // Colors alternate by adapter position, separators included, so the pattern
                    // can restart after a separator.
                    if((position) % 2==0)
                        holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
                    else
                        holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));

                    // 依清運狀態設定預估時間的背景顏色
                    if (dataTime[3].equals("0"))
                        holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status0));
                    else if (dataTime[3].equals("23"))
                        holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status23));
                    else if (dataTime[3].equals("245"))
                        holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status245));
                    else
                        holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status2));

                    //底下是有關推播部分
                    if(dataTime[4].equals("-1"))
                        holder.ImageAdd.setVisibility(View.GONE);
                    else if(dataTime[4].equals("0")){
                        if(customer_type.equals("0")){
                            holder.ImageAdd.setImageResource(R.drawable.clockno);
                            holder.ImageAdd.setVisibility(View.VISIBLE);
                            holder.ImageAdd.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Read from mData at the position captured when the row was
                                    // bound; action "0" adds an alert.
                                    dataStr=mData.get(position);
                                    Toast.makeText(MyFavorite.this, "設為推播!", Toast.LENGTH_SHORT).show();
                                    new UpdateDBTask().execute(new String[]{"0", dataStr});
                                }
                            });
                        }else
                            holder.ImageAdd.setVisibility(View.INVISIBLE);
                    }else if(dataTime[4].equals("1")){
                        holder.ImageAdd.setImageResource(R.drawable.clock);
                        holder.ImageAdd.setVisibility(View.VISIBLE);
                        holder.ImageAdd.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dataStr=mData.get(position);
                                Toast.makeText(MyFavorite.this, "不設推播!", Toast.LENGTH_SHORT).show();
                                // Action "1" deletes the alert and, on success, stores push "0"
                                // for this stop.
                                new UpdateDBTask().execute(new String[]{"1", dataStr});
                            }
                        });
                    }else{
                        holder.ImageAdd.setImageResource(R.drawable.clockno);
                        holder.ImageAdd.setVisibility(View.INVISIBLE);
                    }
                }

            }
            return convertView;
        }

        public void onClick(View v) {

        }
    }

    /**
     * Calls the alert add or delete endpoint in the background. On HTTP 200 it edits FavoriteStr
     * or FavoriteRouteStr for the action: "0" and "1" flip the push flag, "3" removes a route and
     * "4" removes a stop. onPostExecute then saves both strings and reloads.
     */
    public class UpdateDBTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result="200";
            // params[1] is the selected row string in the adapter format. Every caller passes
            // dataStr right after setting it, because getView overwrites that field while rows
            // are drawn. Indexes 5, 6 and 7 are the run id, stop id and save time.
            String[] subDataStr=params[1].split(";"); //0站名 1時間 2預估時間 3狀態 4noti 5路線id 6站id 7儲存時間

            //-------底下執行推播-----
            OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MyFavorite.this);
            String url;
            // Actions "1", "3" and "4" call the delete endpoint with key 123; any other action
            // calls the add endpoint with key 121.
            if(params[0].equals("1")||params[0].equals("3")||params[0].equals("4")){
                // Only the device id is URL-encoded; run and stop ids go into the query as they
                // are.
                String query="device="+URLEncoder.encode(regId)+"&run="+subDataStr[5]+"&stop="+subDataStr[6]+"&key=123";
                url=website_name+"/xml/AppArrivalAlertDelete.ashx?"+query;
            }else{
                String query="device="+URLEncoder.encode(regId)+"&run="+subDataStr[5]+"&stop="+subDataStr[6]+"&key=121";
                url=website_name+"/xml/AppArrivalAlertAdd.ashx?"+query;
            }
            Log.e("http", url);
            String responseBody="0";
            int code=0;

            try {
                // An empty body with a JSON content type; all the parameters travel in the query
                // string.
                RequestBody body = RequestBody.create("", JSON);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .header("User-Agent", "Mozilla/5.0 (Android)")
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    code = response.code();
                    // A 2xx code other than 200 skips the string edit below but still returns
                    // "200". onPostExecute then saves the strings unchanged and reloads.
                    responseBody = response.isSuccessful() ? "200" : "0";
                }
            } catch (Exception ex) {
                Log.e("API_ERROR", "UpdateDBTask 失敗: "+ex.toString());
            }

            if(code==200) {
                if (params[0].equals("0") || params[0].equals("1")) {
                    int startPos,del_len;
                    if(params[0].equals("1")){
                        // Wrapping FavoriteStr in ';' matches whole entries only. The leading ';'
                        // of the pattern cancels the added one, so startPos is the entry's index
                        // in FavoriteStr. For "A;B" and entry B the wrapped string ";A;B;" matches
                        // at 2, where B starts. The code expects the entry to be found.
                        startPos=(";"+FavoriteStr+";").indexOf(";"+subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/1;");
                        del_len=(subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/1").length();
                    }else{
                        startPos=(";"+FavoriteStr+";").indexOf(";"+subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/0;");
                        del_len=(subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/0").length();
                        // An entry saved without the push field is also shown as push 0. It is
                        // found as a whole entry of four fields and re-added with the field.
                        if(startPos==-1){
                            startPos=(";"+FavoriteStr+";").indexOf(";"+subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+";");
                            // The fallback pattern has no "/0", so two characters come off the
                            // length.
                            del_len-=2;
                        }
                    }
                    final int all_len=FavoriteStr.length();

                    // A first entry is cut together with the ';' after it, a last entry with the
                    // ';' before it, and a middle entry with the ';' after it. For "A;B;C" with B
                    // at startPos 2 and del_len 1 the result is "A;" + "C" = "A;C". When the entry
                    // is the whole string it becomes empty.
                    if (startPos==0) {
                        if (del_len==all_len) {
                            FavoriteStr = "";
                        }
                        else {
                            FavoriteStr = FavoriteStr.substring(del_len + 1, all_len);
                        }
                    }else if (startPos+del_len==all_len){
                        FavoriteStr=FavoriteStr.substring(0,all_len-del_len-1);
                    }else{
                        FavoriteStr=FavoriteStr.substring(0,startPos)+FavoriteStr.substring(startPos+del_len+1,all_len);
                    }

                    //以切換後的推播設定重新加到最後
                    if(FavoriteStr.trim().equals("")) {
                        if(params[0].equals("1"))
                            FavoriteStr =  subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/0";
                        else
                            FavoriteStr =  subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/1";
                    }else{
                        if(params[0].equals("1"))
                            FavoriteStr += ";"+subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/0";
                        else
                            FavoriteStr += ";"+subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7]+"/1";
                    }
                }else if(params[0].equals("3")){ //移除路線我的最愛
                    // Route removal matches on the run id, name and cycle of the row last clicked
                    // (SelRunId, SelRouteName, SelRouteCycle), not on dataStr. Only the first
                    // entry with that text is cut.
                    String id_name=SelRunId+"/"+SelRouteName+"/"+SelRouteCycle;
                    // Same whole-entry search as above. When nothing matches, FavoriteRouteStr
                    // stays unchanged but the call still counts as a success.
                    int pos_delete=(";"+FavoriteRouteStr+";").indexOf(";"+id_name+";");
                    int del_len=id_name.length();
                    int all_len=FavoriteRouteStr.length();

                    if(pos_delete!=-1){
                        if(pos_delete==0){
                            if(del_len==all_len)
                                FavoriteRouteStr="";
                            else
                                FavoriteRouteStr=FavoriteRouteStr.substring(del_len+1, all_len);
                        }else{
                            if(pos_delete + del_len==all_len){
                                FavoriteRouteStr=FavoriteRouteStr.substring(0,all_len-del_len-1);
                            }else{
                                FavoriteRouteStr=FavoriteRouteStr.substring(0,pos_delete)+FavoriteRouteStr.substring(pos_delete+del_len+1,all_len);
                            }
                        }
                    }
                }else if(params[0].equals("4")){ //移除清運點我的最愛
                    String id_name=subDataStr[5]+"/"+subDataStr[0]+"/"+subDataStr[6]+"/"+subDataStr[7];    //5路線id 0站名 6站id 7時間
                    // Without a trailing ';' this is a prefix match, so it finds an entry with or
                    // without a push field. The cut then extends to the next ';', which removes
                    // the push field as well. For "A;r/n/s/t/1;C" the match is at 2, the next ';'
                    // is at 11, del_len is 9, and the result is "A;C".
                    int pos_delete=(";"+FavoriteStr).indexOf(";"+id_name);

                    if(pos_delete!=-1){
                        // Searches FavoriteStr itself; pos_delete can be used here because the
                        // wrapped search gives the same index.
                        int semicolon_pos=FavoriteStr.indexOf(";",pos_delete);
                        int len=(semicolon_pos==-1)?FavoriteStr.length():semicolon_pos;
                        int del_len=len-pos_delete;
                        int all_len=FavoriteStr.length();
                        if(pos_delete==0){
                            if(del_len==all_len)
                                FavoriteStr="";
                            else
                                FavoriteStr=FavoriteStr.substring(del_len+1, all_len);
                        }else{
                            if(pos_delete + del_len==all_len){
                                FavoriteStr=FavoriteStr.substring(0,all_len-del_len-1);
                            }else{
                                FavoriteStr=FavoriteStr.substring(0,pos_delete)+FavoriteStr.substring(pos_delete+del_len+1,all_len);
                            }
                        }
                    }
                }
            }else
                result=responseBody;
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Saves both strings together; commit writes synchronously on the UI thread. A fresh
            // load starts at once, and the timer is posted again after 2000 ms and returns to
            // 30000 ms repeats after that. This also restarts a timer that onPause or a failed
            // network check had stopped.
            if(result.equals("200")) {
                settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsActivity.edit();
                editor.putString("MyFavoriteRoute2", FavoriteRouteStr);
                editor.putString("MyFavoriteStop2", FavoriteStr);
                editor.commit();

                new UdnRssTask().execute();
                handler.removeCallbacks(CountdownTimer);
                handler.postDelayed(CountdownTimer, 2000);    //重設執行時間
            }
        }
    }

    /**
     * Row views cached in each convertView's tag. ImageAdd is filled during binding, while the
     * other fields are set when the view is inflated.
     */
    public final class ViewHolder{
        public ImageView ImageAdd;
        public TextView ItemRouteNo;    //路
        public TextView ItemRouteName; //站or路線
        public TextView ItemPredictionTime; //預估時間
        public RelativeLayout myTable;    //看底色
    }

}
