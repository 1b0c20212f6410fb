/*
 * Shows the live stop-by-stop timetable for one bus run, refreshes it from the server every 30
 * seconds, and lets the user save single stops or the whole run as favorites. onCreate reads the
 * run from the intent, wires the navigation buttons and starts UdnRssTask. That task calls
 * getBusList on a worker thread to fetch and SAX-parse the schedule XML into StopTime rows, then
 * rebuilds MyAdapter with one header row followed by one row per stop. The CountdownTimer runnable
 * re-posts itself through the shared handler, and every refresh path removes the pending instance
 * before posting a new one. Favorites live in SharedPreferences as ';'-separated entries of the
 * form route/stopName/stopId/recycle/flag, written either directly from showInfo or by AddDBTask
 * after the server accepts an alert.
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
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Most state lives in fields shared by the UI thread, the refresh task and the dialogs. The Sel*
 * fields describe the current run and the last chosen stop. FavoritStr and FavoritRouteStr mirror
 * the two preference strings. listItem holds the rows currently on screen.
 */
public class StopTimeSearch extends Activity {

    /**
     * Request code used when opening StopRoute; onActivityResult refreshes only when this code
     * comes back.
     */
    private final int STOP_INFO = 1;
    /**
     * SelRoute is the run id sent in every request. SelStopName first holds the stop passed in,
     * which picks the initial scroll row and the orange highlight; a favorite dialog later
     * overwrites it with the chosen stop, which moves the highlight.
     */
    String SelRoute = "", SelName = "", SelRecycle = "", SelStatus_id = "", SelStopId = "",SelStopName="",SelSTime="";
    private ImageButton ImageFavorite, ImageStop, ImageAbout, ImageArrival,ImageMore;
    private ImageView imageRoute, imageAddRoute,imageCar ;
    private TextView tv;
    SharedPreferences settingsActivity;
    /**
     * SelCarno starts as the car number from the intent and is replaced on each refresh by the
     * comma-joined car numbers of all rows.
     */
    String SelPush="",SelCarno="";
    /**
     * Stop favorites as ';'-separated route/stopName/stopId/recycle/flag entries, loaded from
     * MyFavoriteStop2. getView reads this field, not the preference, to decide each row's add
     * icon.
     */
    String FavoritStr = "";
    /**
     * Route favorites as ';'-separated route/name/recycle entries, saved under MyFavoriteRoute2
     * only by AddDBTask.
     */
    String FavoritRouteStr = "";
    /**
     * When "0", the car button is hidden and stops from the third adapter row on may offer an
     * arrival reminder in showInfo.
     */
    String Customer_type="";
    /**
     * showInfo's fallback branch sets this to "2" and uses it as the flag of the entry it saves.
     */
    String push_type="0";
    public static String KeyArrival = "";
    public static String KeyFavorite = "";
    public static String KeyStop = "";
    public static String KeyAbout = "";
    /**
     * Loaded from the "MyDevice" preference in onCreate, reread by AddDBTask and passed to
     * AlertMsg.
     */
    public static String deviceID = "";
    /**
     * Copied from the application global; when it equals "25", rows show only the bracketed range
     * and not the scheduled time.
     */
    public static String CID="";

    /**
     * Rows currently on screen, replaced as a whole by each UdnRssTask.onPostExecute. showInfo and
     * the item click listener index it with adapter position minus one.
     */
    ArrayList<HashMap<String, Object>> listItem;
    private List<StopTime> routeList = new ArrayList<StopTime>();
    SimpleAdapter listItemAdapter=null;
    ListView listView;
    String list_title;
    private String website_name="";
    /**
     * Created during field initialisation on the main thread, so posted runnables, including
     * CountdownTimer, run on the UI thread.
     */
    private Handler handler = new Handler();
    Context context;
    /**
     * Either the matched stop's list index from the first load or the first visible row saved when
     * scrolling stops; each refresh restores it.
     */
    private int scrolledPosition = 0 ;
    /**
     * Counts UdnRssTask starts. At 0 the progress dialog is shown, and it equals 1 during the
     * first background run, so only the first load scrolls to the stop passed in.
     */
    private int count_first = 0;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();


    /**
     * Self-rescheduling refresh. Each run starts one UdnRssTask and, while the network is
     * reachable, schedules itself again 30 seconds later.
     */
    public Runnable CountdownTimer = new Runnable() {
        public void run() {
            // When the check fails, the toast is shown and nothing is re-posted, so automatic
            // refresh stops until another path posts the runnable again.
            if (isNetworkReacheable(context)) {
                new UdnRssTask().execute();
                handler.postDelayed(this, 30000);
            } else {
                Toast.makeText(StopTimeSearch.this, "網路暫時無法連線!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//不顯示標題
        setContentView(R.layout.activity_stop_time_search);
        //讓螢幕固定垂直
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //getting the intent parameter
        Bundle extras = getIntent().getExtras();

        //get extra variable
        context = this;
        // These reads need the starting intent to carry a bundle. car_no and recycle must also be
        // non-null, because equals and replace are called on them directly.
        SelRoute = extras.getString("runId");
        SelName = extras.getString("routeName");
        SelRecycle = extras.getString("recycle");
        SelStatus_id = extras.getString("status_id");
        SelStopName = extras.getString("stopName");
        SelCarno = extras.getString("car_no");
        ImageArrival = (ImageButton) findViewById(R.id.ImageStopRoute);
        ImageFavorite = (ImageButton) findViewById(R.id.ImageStopFavorite);
        ImageStop = (ImageButton) findViewById(R.id.ImageStopMap);
        ImageAbout = (ImageButton) findViewById(R.id.ImageStopReply);
        ImageMore = (ImageButton) findViewById(R.id.ImageStopMore);
        imageRoute=(ImageView) findViewById(R.id.ItemChangePath);
        imageCar=(ImageView) findViewById(R.id.ItemSerchCar);
        tv = (TextView) findViewById(R.id.tvTitle);
        listView = (ListView) findViewById(R.id.listda);
        // An empty car number shows only the run name; a name "R5" with car "AB" shows "R5(AB)".
        if (SelCarno.equals(""))
            tv.setText(SelName);
        else
            tv.setText(SelName + "("+ SelCarno +")");
        // Strips the literal prefix so SelRecycle holds only the value. That value becomes the
        // header row text and the fourth field of every favorite entry.
        SelRecycle=SelRecycle.replace("回收日:","");
        imageAddRoute =(ImageView)findViewById(R.id.ItemAddRoute);
        // Marks the current tab as pressed and the other tabs as normal.
        ImageArrival.setImageResource(R.drawable.arrivaling_stop_pressed);
        ImageFavorite.setImageResource(R.drawable.my_favorite_normal);
        ImageStop.setImageResource(R.drawable.bus_stop_normal);
        ImageAbout.setImageResource(R.drawable.about_normal);

        //讀取已儲存的最愛站牌及路線
        settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        FavoritStr = settingsActivity.getString("MyFavoriteStop2", "");
        FavoritRouteStr = settingsActivity.getString("MyFavoriteRoute2", "");

        // getApplicationContext returns the Application object, so this cast needs GlobalVariable
        // to be the app's application class.
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        Customer_type = globalVariable.customer_type;
        website_name = globalVariable.website_name;
        deviceID= settingsActivity.getString("MyDevice", "");
        CID=globalVariable.cid;
        // Copies the stored device id into the global, where doSetObject and getBusList read it.
        globalVariable.deviceID = deviceID;

        //設定監聽
        ImageFavorite.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(StopTimeSearch.this, MyFavorite.class);
                StopTimeSearch.this.startActivity(intent);
                onDestroy();
            }
        });

        ImageStop.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(StopTimeSearch.this, MainActivity.class);
                StopTimeSearch.this.startActivity(intent);
                onDestroy();
            }
        });

        ImageAbout.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(StopTimeSearch.this, ShowRoute.class);
                StopTimeSearch.this.startActivity(intent);
                onDestroy();
            }
        });

        // menu1 opens ReplyInsert and menu2 opens UseGuide, each closing this screen the same way;
        // any other item is consumed with no action.
        ImageMore.setOnClickListener(new ImageButton.OnClickListener() {

            public void onClick(final View v) {
                PopupMenu popupMenu = new PopupMenu(StopTimeSearch.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu1:
                                popupMenu.dismiss();
                                item.setChecked(true);

                                Intent intent = new Intent();
                                intent.setClass(StopTimeSearch.this, ReplyInsert.class);
                                StopTimeSearch.this.startActivity(intent);
                                onDestroy();
                                return true;
                            case R.id.menu2:
                                popupMenu.dismiss();
                                item.setChecked(true);
                                intent = new Intent();
                                intent.setClass(StopTimeSearch.this, UseGuide.class);
                                StopTimeSearch.this.startActivity(intent);
                                onDestroy();
                                return true;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // The car button is shown for every customer type except "0".
        if (Customer_type.equals("0")) {
            imageCar.setVisibility(View.GONE);
        }else{
            imageCar.setVisibility(View.VISIBLE);
        }
        // Opens CarRoute with the run label, the run id and an empty StopId. Unlike the other
        // buttons it does not call onDestroy, so this screen and its timer stay alive.
        imageCar.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(StopTimeSearch.this, CarRoute.class);
                Bundle bundle = new Bundle();  //利用Bundle物件來攜帶資料

                if (SelCarno.equals(""))
                    bundle.putString("runName", SelName);
                else
                    bundle.putString("runName", SelName + "("+ SelCarno +")");

                bundle.putString("RunId", SelRoute);
                bundle.putString("StopId", "");
                intent.putExtras(bundle);
                StopTimeSearch.this.startActivity(intent);
            }
        });
        //測試網路
        if (!isNetworkReacheable(context)) {
            Toast.makeText(StopTimeSearch.this, "請連上網路!",Toast.LENGTH_SHORT).show();
        } else {
            new UdnRssTask().execute();
            //移除排程中的刷新
            handler.removeCallbacks(CountdownTimer);
            handler.postDelayed(CountdownTimer, 30000); // 啟動後每30秒自動刷新一次
        }
        // Saves the whole run. The "-1" stop id tells AddDBTask to write a route entry instead of
        // a stop entry.
        imageAddRoute.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View arg0) {
                AlertDialog alertDialog = new AlertDialog.Builder(StopTimeSearch.this)
                        .setTitle("確定加入我的最愛?")
                        .setMessage(SelName)
                        .setPositiveButton("是",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only on "是" is the request sent; "取消" just closes the dialog.
                                new AddDBTask().execute(SelRoute + ",-1");
                            }
                        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            } }).show();

            }
        });

        // Opens RouteMain and closes this screen like the other navigation buttons.
        imageRoute.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(StopTimeSearch.this, RouteMain.class);
                StopTimeSearch.this.startActivity(intent);
                onDestroy();
            }
        });
    }

    /**
     * One refresh cycle. onPreExecute counts the run and shows a progress dialog only the first
     * time. doInBackground fetches and flattens StopTime objects into maps. onPostExecute
     * publishes them, rebuilds the adapter and restores the scroll row.
     */
    public class UdnRssTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog_show ;
        private ArrayList<HashMap<String, Object>> listItem;
        @Override
        protected Void doInBackground(Void... p) {
            // A fresh list is built on every run so rows from the previous refresh do not pile up.
            // It is the task's own until onPostExecute hands it to the screen, so taps during a
            // refresh read the rows on screen. If getBusList fails the list stays empty and only
            // the header row is shown. An exception inside the loop leaves the rows built so far.
            listItem = new ArrayList<HashMap<String, Object>>();
            // Stays 0 if getBusList throws before the size is taken, which skips the loop.
            int stopCount = 0 ;
            try {
                // getBusList returns an empty list, never null, when the request or the parse
                // fails.
                routeList = getBusList();
                stopCount = routeList.size();
                String carNos = "";
                for (int i = 0; i < stopCount; i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ItemStopId", routeList.get(i).getstopId());
                    map.put("ItemStopName", routeList.get(i).getstopName());
                    map.put("ItemLon", routeList.get(i).getlon());
                    map.put("ItemLat", routeList.get(i).getlat());
                    map.put("ItemStopStime", routeList.get(i).getstime());
                    map.put("ItemEstimate", routeList.get(i).getestimate());
                    map.put("ItemStatus", routeList.get(i).getstatus_id());
                    map.put("ItemRange", routeList.get(i).getstay_range());
                    map.put("ItemPush", routeList.get(i).getpush());
                    map.put("ItemCarno", routeList.get(i).getcar_no());
                    listItem.add(map);
                    //取出目前停靠站位置 (first load only, so a refresh keeps where the user scrolled)
                    if (count_first == 1 && routeList.get(i).getstopName().equals(SelStopName)) {
                        scrolledPosition = i ;
                    }
                    // Joins non-empty car numbers in row order; cars "", "A1", "", "B2" give
                    // "A1,B2".
                    if (!routeList.get(i).getcar_no().equals(""))
                        carNos = carNos.equals("") ? routeList.get(i).getcar_no() : carNos + "," + routeList.get(i).getcar_no();
                }
                // Set on the worker thread and read later by the car button's click handler.
                SelCarno = carNos;
            } catch (Exception e) {
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            // Publishing here, on the UI thread, keeps the taps and the adapter reading the same
            // rows.
            StopTimeSearch.this.listItem = listItem;
            if (listItem != null && tv != null) {
                if (SelCarno.equals(""))
                    tv.setText(SelName);
                else
                    tv.setText(SelName);
                // A new adapter on each refresh drops the previous rows. setAdapter also resets
                // the scroll, which is why the position is restored below.
                MyAdapter adapter = new MyAdapter();
                // The header string has five fields, so getView's length check renders it: recycle
                // text as the name, "0" as the estimate and status "0".
                adapter.addSeparatorItem(SelRecycle + ";0;0;0;0");
                // Field order name;estimate;stime;range;status;carno matches getView's str[0] to
                // str[5]. A null map value is concatenated as the text "null".
                for (int i = 0; i < listItem.size(); i++)
                    adapter.addItem(listItem.get(i).get("ItemStopName") + ";" + listItem.get(i).get("ItemEstimate") + ";" + listItem.get(i).get("ItemStopStime") + ";"+ listItem.get(i).get("ItemRange") +";"+ listItem.get(i).get("ItemStatus") +";"+ listItem.get(i).get("ItemCarno"));

                listView.setAdapter(adapter);
                // scrolledPosition is either the listItem index of the matched stop or, after a scroll,
                // the first visible adapter row. Because of the header, a listItem index i selects
                // the row just above that stop. Out-of-range values fall back to the top.
                if (scrolledPosition >= 0 && scrolledPosition < adapter.getCount())
                    listView.setSelection(scrolledPosition);
                else
                    listView.setSelection(0);

                // Listeners are attached again after each setAdapter so taps and scroll tracking
                // work on the new rows.
                listView.setOnItemClickListener(new MyOnItemClickListener());
                listView.setOnScrollListener(new MyOnScrollListener());
                //關閉dialog
                if (dialog_show!=null) {
                    if (dialog_show.isShowing()) {
                        dialog_show.dismiss();
                    }
                }

            }
        }

        @Override
        protected void onPreExecute() {
            // Only the first load blocks the screen with a non-cancelable dialog; the 30-second
            // refreshes update silently.
            if(count_first==0)
            {
                dialog_show = new ProgressDialog(StopTimeSearch.this);
                dialog_show.setTitle("更新資料中");
                dialog_show.setMessage("請稍候...");
                dialog_show.setCancelable(false);
                if (!dialog_show.isShowing())
                    dialog_show.show();
            }
            // Incremented before doInBackground starts, so the first background run sees 1.
            count_first++;
        }
    }
    /**
     * p is an adapter position, where 0 is the header. The header and negative values are
     * ignored. FavoritStr is reloaded from preferences first, so entries saved by other screens
     * are included in the duplicate test.
     */
    public void showInfo(int p) {
        if (p < 1)
            return;
        // Nothing is offered while no rows have loaded.
        if (listItem.size() > 0){
            settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
            FavoritStr = settingsActivity.getString("MyFavoriteStop2", "");
            // 清單第一列為標題列，資料索引需減一
            final int position = p - 1;
            // Adapter rows 1 and 2, the first two stops, always take the fallback branch, and so
            // does every customer type other than "0". For example, p=3 with type "0" reads
            // listItem index 2.
            if (p>=3&&Customer_type.equals("0")) {
                // Comes from the parsed data; only the exact text "True" offers the arrival
                // reminder.
                SelPush = (String) listItem.get(position).get("ItemPush");
                if (SelPush.equals("True")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(StopTimeSearch.this)
                            .setTitle("加入我的最愛 是否需要到站提醒?")
                            .setMessage((String) listItem.get(position).get("ItemStopName"))
                            .setPositiveButton("是",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //-------------------------------------------------
                                    SelStopName = (String) listItem.get(position).get("ItemStopName");
                                    SelStopId = (String) listItem.get(position).get("ItemStopId");
                                    SelSTime = (String) listItem.get(position).get("ItemStopStime");
                                    if (SelSTime.trim().equals("")) {
                                        SelSTime = "0";
                                    }
                                    // The server is asked to add the alert. AddDBTask writes the
                                    // entry with flag 1, and only when the request succeeds.
                                    new AddDBTask().execute(SelRoute + "," + SelStopId);
                                }
                            }).setNeutralButton("否",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SelStopName = (String) listItem.get(position).get("ItemStopName");
                                    SelStopId = (String) listItem.get(position).get("ItemStopId");
                                    SelSTime = (String) listItem.get(position).get("ItemStopStime");
                                    //-------------------------------------------------
                                    if (SelSTime.trim().equals("")) {
                                        SelSTime = "0";
                                    }
                                    // The first entry has no separator; later entries are appended
                                    // after ';', so a stored value looks like
                                    // "12/A/3/R/0;12/B/4/R/1".
                                    if (FavoritStr.trim().equals("")) {
                                        FavoritStr = SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + "0";
                                    } else {
                                        // The duplicate test matches the whole entry, including
                                        // the trailing flag. The same stop saved
                                        // once with flag 1 and once with flag 0 therefore becomes
                                        // two entries.
                                        if ((";" + FavoritStr + ";").indexOf(";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + "0" + ";") < 0) {
                                            FavoritStr = FavoritStr + ";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + "0";
                                        }
                                    }
                                    settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settingsActivity.edit();
                                    editor.putString("MyFavoriteStop2", FavoritStr);
                                    editor.commit(); //儲存data
                                    // The refresh redraws the rows, so getView sees the new
                                    // FavoritStr and shows the row's add icon as saved.
                                    new UdnRssTask().execute();
                                    //移除排程中的刷新
                                    handler.removeCallbacks(CountdownTimer);
                                    // The next timed refresh comes after 2 seconds instead of 30,
                                    // and the chain then resumes its 30-second pace.
                                    handler.postDelayed(CountdownTimer, 2000); // 2秒後再次刷新
                                }
                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                } }).show();
                } else {
                    // Reached when the stop reports no reminder. It saves locally with flag 0 and
                    // never contacts the server.
                    AlertDialog alertDialog = new AlertDialog.Builder(StopTimeSearch.this)
                            .setTitle("無到站提醒 是否加入我的最愛 ")
                            .setMessage((String) listItem.get(position).get("ItemStopName"))
                            .setNeutralButton("是",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //-------------------------------------------------
                                    SelStopName = (String) listItem.get(position).get("ItemStopName");
                                    SelStopId = (String) listItem.get(position).get("ItemStopId");
                                    SelSTime = (String) listItem.get(position).get("ItemStopStime");
                                    //-------------------------------------------------
                                    if (SelSTime.trim().equals("")) {
                                        SelSTime = "0";
                                    }
                                    if (FavoritStr.trim().equals("")) {
                                        FavoritStr = SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + "0";
                                    } else {
                                        // Wrapping both sides in ';' matches whole entries only. A
                                        // stored "112/A/3/R/0" does not block "12/A/3/R/0",
                                        // because ";112/A/3/R/0;" does not contain ";12/A/3/R/0;".
                                        if ((";" + FavoritStr + ";").indexOf(";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + "0" + ";") < 0) {
                                            FavoritStr = FavoritStr + ";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + "0";
                                        }
                                    }
                                    settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settingsActivity.edit();
                                    editor.putString("MyFavoriteStop2", FavoritStr);
                                    editor.commit(); //儲存data

                                    new UdnRssTask().execute();
                                    //移除排程中的刷新
                                    handler.removeCallbacks(CountdownTimer);
                                    handler.postDelayed(CountdownTimer, 30000); // 30秒後再次刷新
                                }
                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                } }).show();
                }
            }else {
                // Fallback for the first two stops, or for any customer type other than "0". The
                // message shown differs by customer type.
                String msg="";
                if (Customer_type.equals("0"))
                    msg="前兩站無到站提醒 是否加入我的最愛?";
                else
                    msg="是否加入我的最愛?";
                // Entries saved here carry flag 2, so the duplicate test treats them apart from
                // flag 0 and flag 1 entries for the same stop.
                push_type="2";
                AlertDialog alertDialog = new AlertDialog.Builder(StopTimeSearch.this)
                        .setTitle(msg)
                        .setMessage((String) listItem.get(position).get("ItemStopName"))
                        .setNeutralButton("是",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //-------------------------------------------------
                                SelStopName = (String) listItem.get(position).get("ItemStopName");
                                SelStopId = (String) listItem.get(position).get("ItemStopId");
                                SelSTime = (String) listItem.get(position).get("ItemStopStime");
                                //-------------------------------------------------
                                if (SelSTime.trim().equals("")) {
                                    SelSTime = "0";
                                }
                                if (FavoritStr.trim().equals("")) {
                                    FavoritStr = SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + push_type;
                                } else {
                                    if ((";" + FavoritStr + ";").indexOf(";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + push_type + ";") < 0) {
                                        FavoritStr = FavoritStr + ";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/" + push_type;
                                    }
                                }
                                settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settingsActivity.edit();
                                editor.putString("MyFavoriteStop2", FavoritStr);
                                editor.commit(); //儲存data

                                new UdnRssTask().execute();
                                //移除排程中的刷新
                                handler.removeCallbacks(CountdownTimer);
                                handler.postDelayed(CountdownTimer, 30000); // 30秒後再次刷新
                            }
                        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            } }).show();
            }
        }
    }

    /**
     * Builds an arrival-alert URL from the device id, run, stop and a clock-based key, and posts
     * it with an empty body on a new thread. The outcome is only logged; no favorite is stored.
     */
    public void doSetObject(int runId, String strStopId) throws JSONException {
        final int run = runId;
        final String stopId = strStopId;
        Calendar cal = Calendar.getInstance();
        int iYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        int iMonth = cal.get(Calendar.MONTH) + 1;
        int iHour = cal.get(Calendar.HOUR_OF_DAY);
        // The key changes with the month and the hour. At hour 0 the year term drops out, so month
        // 2 gives (0+2)*10000+1000 = 21000.
        int key = (iYear * iHour + iMonth) * 10000 + 1000;

        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        String deviceId = globalVariable.deviceID;

        final String url = website_name + "/xml/AppArrivalAlertAdd.ashx?device=" + deviceId
                + "&run=" + run
                + "&stop=" + stopId
                + "&key=" + key;

        // A separate thread is used because Android rejects network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1. 取得 Client
                OkHttpClient secureClient = HttpsUtils.getTrustedOkHttpClient(StopTimeSearch.this);

                try {
                    // 2. 建立 POST
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    // The body is empty; all data travels in the query string.
                    RequestBody body = RequestBody.create("", JSON);

                    // 3. 建立 Request
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .header("User-Agent", "Mozilla/5.0 (Android)")
                            .build();

                    // 4. 執行請求 (自動關閉)
                    try (Response response = secureClient.newCall(request).execute()) {
                        // Success and failure are only logged, so the caller gets no result.
                        if (response.isSuccessful()) {
                            Log.d("API_SUCCESS", "doSetObject 成功更新到站提醒");
                        } else {
                            Log.e("API_ERROR", "doSetObject 失敗，狀態碼: " + response.code());
                        }
                    }

                } catch (Exception e) {
                    Log.e("API_ERROR", "doSetObject 連線異常: " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Runs the request and the parse synchronously, so it must be called off the main thread;
     * UdnRssTask calls it from doInBackground. It returns an empty list on any failure.
     */
    public List<StopTime> getBusList() {
        List<StopTime> routeList = new ArrayList<>();

        // 1. 取得 Client
        OkHttpClient secureClient = HttpsUtils.getTrustedOkHttpClient(StopTimeSearch.this);

        try {
            GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
            // Only the device id is URL-encoded in the URL built next; SelRoute and website_name
            // are inserted as they are.
            String deviceId = globalVariable.deviceID;

            // 2. 建立 URL
            String srcUrl = website_name + "/xml/scheduletime.ashx?key=1&status_id=0&run_id=" + SelRoute + "&device=" + URLEncoder.encode(deviceId, "UTF-8");

            // 3. 建立 Request
            Request request = new Request.Builder()
                    .url(srcUrl.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();

            // 4. 執行請求 (自動關閉)
            try (Response response = secureClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {

                    // 5. 取得 InputStream 供 XML 解析器使用
                    InputStream inputStream = response.body().byteStream();

                    // === 開始 XML 解析流程 ===
                    InputSource is = new InputSource(inputStream);
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Namespace awareness is set before the parser is created, because the factory
                    // settings apply only to parsers made afterwards.
                    factory.setNamespaceAware(true);

                    // 安全性設定
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    // Together with the line above, this turns off external general and parameter
                    // entities, so the parser does not load entity content from outside the
                    // response.
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    StopTimeXMLHandler myXMLHandler = new StopTimeXMLHandler();

                    reader.setContentHandler(myXMLHandler);
                    // parse pushes every element through StopTimeXMLHandler's callbacks and
                    // returns once the document is read.
                    reader.parse(is);

                    // The list is taken only after a complete parse; a parse exception leaves the
                    // empty list from the start.
                    routeList = myXMLHandler.getParsedData();

                    // inputStream 會隨 response 自動關閉

                } else {
                    // A non-success status or a missing body keeps the empty list, so callers show
                    // only the header row.
                    Log.e("API_ERROR", "getBusList failed, code: " + response.code());
                    // 回傳空的 List，避免 NullPointerException
                }
            }

        } catch (Exception e) {
            Log.e("API_ERROR", "getBusList Exception: " + e.toString());
        }

        return routeList;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Returns true only when the active network reports a WiFi or cellular transport. A missing
     * manager, missing capabilities or any other transport gives false.
     */
    public static boolean isNetworkReacheable(Context context) {
        boolean flag = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return flag;
        }

        Network activeNetwork = manager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(activeNetwork);

        if (networkCapabilities == null) {
            return flag;
        }

        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            flag = true;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Tapping a stop opens StopRoute with that stop's name, id, coordinates and time plus the run.
     * The header row gives position -1 and is ignored.
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int p, long arg3) {

            //判斷是哪一個站牌
            int position= p - 1;
            //先確定後面資料
            if (position >= 0) {
                // The list is checked for content before indexing, so taps made before the first
                // load do nothing.
                if (listItem.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(StopTimeSearch.this, StopRoute.class);
                    Bundle bunStopInfo = new Bundle();  //利用Bundle物件來攜帶資料
                    // toString is called on each value, so each of these fields must be present in
                    // the row map.
                    bunStopInfo.putString("StopName", listItem.get(position).get("ItemStopName").toString());
                    bunStopInfo.putString("StopId", listItem.get(position).get("ItemStopId").toString());
                    bunStopInfo.putString("StopLon", listItem.get(position).get("ItemLon").toString());
                    bunStopInfo.putString("StopLat", listItem.get(position).get("ItemLat").toString());
                    bunStopInfo.putString("StopSTime", listItem.get(position).get("ItemStopStime").toString());
                    bunStopInfo.putString("RunId", SelRoute);
                    bunStopInfo.putString("RouteName", SelName);
                    intent.putExtras(bunStopInfo);
                    //回來時要刷新
                    StopTimeSearch.this.startActivityForResult(intent, STOP_INFO);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // resultCode and data are ignored; any return with STOP_INFO refreshes the list at once
        // and resets the 30-second timer.
        switch (requestCode) {

            case STOP_INFO:

                //執行更新程式
                new UdnRssTask().execute();
                //移除排程中的刷新
                handler.removeCallbacks(CountdownTimer);
                handler.postDelayed(CountdownTimer, 30000); // 啟動後每30秒自動刷新一次

                break;
        }

    }


    //新增AsyncTask
    public class AddDBTask extends AsyncTask<String, Void, String> {

        /**
         * params[0] is "route,stop", as in "12,-1" for the route button or "12,34" for a stop. The
         * result is "200" when the server accepts, otherwise "0", and onPostExecute saves only on
         * "200".
         */
        @Override
        protected String doInBackground(String... params) {
            String res = "0";
            String[] param = params[0].split(",");

            // 取得 DeviceID
            settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
            // Rereads the device id on each call so the newest stored value is sent.
            deviceID = settingsActivity.getString("MyDevice", "");

            // 1. 取得 Client
            OkHttpClient secureClient = HttpsUtils.getTrustedOkHttpClient(StopTimeSearch.this);

            // 2. 組裝參數
            String queryParams;
            try {
                queryParams = "device=" + java.net.URLEncoder.encode(deviceID, "UTF-8") +
                        "&run=" + param[0] +
                        "&stop=" + param[1] +
                        "&key=1 ";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                queryParams = null;
            }

            String url = website_name + "/xml/AppArrivalAlertAdd.ashx?" + queryParams;

            try {
                // 3. 建立 Request (空字串 Body)
                RequestBody body = RequestBody.create("", MediaType.parse("application/json"));

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .header("User-Agent", "Mozilla/5.0 (Android)")
                        .build();

                // 4. 執行請求
                try (Response response = secureClient.newCall(request).execute()) {
                    // Any non-2xx status sets "0". An exception is only logged and also leaves res
                    // at "0".
                    if (response.isSuccessful()) res = "200";
                    else res = "0";
                }
            } catch (Exception e) {
                Log.e("API_ERROR", "AddDBTask error: " + e.toString());
            }

            // === 更新本機最愛資料 ===
            if (res.equals("200")) {
                // A stop id of "-1" writes a route entry of route/name/recycle. Otherwise a stop
                // entry with flag 1 is built from SelStopName and SelStopId, which the dialog set
                // before starting the task.
                if (param[1].equals("-1")) {
                    if (FavoritRouteStr.trim().equals(""))
                        FavoritRouteStr = SelRoute + "/" + SelName + "/" + SelRecycle;
                    else {
                        if ((";" + FavoritRouteStr + ";").indexOf(";" + SelRoute + "/" + SelName + "/" + SelRecycle + ";") < 0)
                            FavoritRouteStr = FavoritRouteStr + ";" + SelRoute + "/" + SelName + "/" + SelRecycle;
                    }
                } else {
                    if (FavoritStr.trim().equals(""))
                        FavoritStr = SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/1";
                    else {
                        // The test includes the "/1" flag, so a flag 0 entry for the same stop
                        // does not count as a duplicate.
                        if ((";" + FavoritStr + ";").indexOf(";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/1;") < 0)
                            FavoritStr = FavoritStr + ";" + SelRoute + "/" + SelStopName + "/" + SelStopId + "/" + SelRecycle + "/1";
                    }
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String strReturn) {
            // Both preference strings are written together, and only after success; a failed
            // request leaves preferences and the screen unchanged.
            if (strReturn.equals("200")) {
                //-------------------------------------------------
                //更新資料
                settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsActivity.edit();
                editor.putString("MyFavoriteRoute2", FavoritRouteStr);
                editor.putString("MyFavoriteStop2", FavoritStr);
                editor.commit(); //儲存data
                //-------------------------------------------------
                new UdnRssTask().execute();
                //移除排程中的刷新
                handler.removeCallbacks(CountdownTimer);
                // A refresh runs at once and the timer fires again after 1 second, then returns to
                // its 30-second pace.
                handler.postDelayed(CountdownTimer, 1000); // 1秒後再次刷新
            }
        }
    }


    /**
     * Caches one row's views in the row's tag so recycled rows skip findViewById. The header and
     * stop layouts fill the same fields from different ids.
     */
    public final class ViewHolder {
        public TextView ImageArrow;
        public TextView ItemStop;
        public TextView ItemTime;
        public TextView ItemEstimate;
        public ImageView ImageAdd;
        public ImageView ImageCar;
        public RelativeLayout myTable;
    }

    //自製Adapter
    public class MyAdapter extends BaseAdapter {

        /**
         * Two view types let ListView recycle header and stop views separately, so a convertView
         * always has the layout of its type.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        /**
         * Adapter positions of header rows. With one header added first, only position 0 is in the
         * set.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MyAdapter() {
            super();
        }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        /**
         * Records the index the item was added at, so getItemViewType can tell it is a header.
         */
        public void addSeparatorItem(final String item) {
            mData.add(item);
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Header positions return TYPE_SEPARATOR and every other position returns TYPE_ITEM;
            // both fall below getViewTypeCount.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            int type = getItemViewType(position);
            // A new view is inflated only when nothing can be recycled; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.stop_time_list, null);
                        holder.ImageArrow = (TextView) convertView.findViewById(R.id.ItemCarOnStop);
                        holder.ItemStop = (TextView) convertView.findViewById(R.id.ItemStopName);
                        holder.ItemTime = (TextView) convertView.findViewById(R.id.ItemStopTime);
                        holder.ItemEstimate = (TextView) convertView.findViewById(R.id.Itemestimatestop);

                        holder.ImageAdd = (ImageView) convertView.findViewById(R.id.ItemAdd);
                        holder.ImageCar = (ImageView) convertView.findViewById(R.id.imgcaronstop);
                        holder.myTable = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutstopList);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.header, null);
                        holder.ImageArrow = (TextView) convertView.findViewById(R.id.ItemCarOnStop);
                        holder.ItemStop = (TextView) convertView.findViewById(R.id.addexam_list_item_text);
                        holder.ItemTime = (TextView) convertView.findViewById(R.id.header1);
                        holder.ItemEstimate = (TextView) convertView.findViewById(R.id.header2);
                        holder.ImageAdd = (ImageView) convertView.findViewById(R.id.ItemAdd);
                        holder.ImageCar = (ImageView) convertView.findViewById(R.id.imgcaronstop);
                        holder.myTable = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutstopList);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // String.split drops trailing empty fields. A row with an empty car number yields five
            // fields, and a row that is also missing its status yields four.
            String str[] = mData.get(position).split(";");

            // Rows with fewer than five fields set none of these views. Otherwise, str[4] chooses
            // the estimate background: "0", "23" and "245" each have their own drawable, and any
            // other value uses status2.
            if (str.length >= 5) {

                holder.ItemStop.setText(str[0]);

                // With CID "25" only the range is shown, in brackets; otherwise the time comes
                // first, e.g. "08:10(3)", or just "08:10" when the range is blank.
                if(CID.equals("25")){
                    if (str[3].trim().equals("")) {
                        holder.ItemTime.setText("");
                    } else {
                        holder.ItemTime.setText("(" + str[3] + ")");
                    }
                }else{
                    if (str[3].trim().equals("")) {
                        holder.ItemTime.setText(str[2]);
                    } else {
                        holder.ItemTime.setText(str[2] + "(" + str[3] + ")");
                    }
                }
                //剩餘時間
                holder.ItemEstimate.setText(str[1]);
                // Position 0 is the header and keeps its own layout colors. Stop rows alternate:
                // odd positions get darkgreen and even positions lightgreen, and a stop whose name
                // equals SelStopName is drawn orange instead.
                if (position > 0) {
                    //顯示main色
                    if (position % 2 == 0)
                        holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
                    else
                        holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));

                    //目前停靠站要標記
                    if (holder.ItemStop.getText().equals(SelStopName)) {
                        holder.myTable.setBackgroundColor(getResources().getColor(R.color.orange));
                    }
                }
                //剩餘時間的背景
                if (str[4].equals("0"))
                    holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status0));
                else if (str[4].equals("23"))
                    holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status23));
                else if (str[4].equals("245"))
                    holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status245));
                else
                    holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status2));

                // Because of the trailing-empty rule, six fields occur only when a car number is
                // present; such rows show the car icon and the number.
                if (str.length == 6) {
                    if (!str[5].equals("")) {
                        holder.ImageCar.setBackgroundResource(R.drawable.car);
                        holder.ImageCar.setVisibility(View.VISIBLE);
                        holder.ImageArrow.setVisibility(View.VISIBLE);
                        holder.ImageArrow.setText(str[5]);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ItemEstimate.getLayoutParams();
                        // A value of 0 clears the vertical centering, so the estimate moves aside
                        // for the car badge. The other branches set it back because views are
                        // recycled.
                        lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        holder.ItemEstimate.setLayoutParams(lp);

                    }else {
                        holder.ImageCar.setVisibility(View.GONE);
                        holder.ImageArrow.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ItemEstimate.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        holder.ItemEstimate.setLayoutParams(lp);
                    }
                }else{
                    holder.ImageArrow.setVisibility(View.GONE);
                    holder.ImageCar.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ItemEstimate.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    holder.ItemEstimate.setLayoutParams(lp);
                }
            }

//           只設定沒有設定過的
            if ((";" + FavoritStr).indexOf(";" + SelRoute + "/" + str[0] + "/") >= 0) {
                // Reached when FavoritStr already holds an entry starting with this route and row
                // name, whatever its id, recycle or flag; ";12/A/34/R/0" matches route 12 and stop
                // A. Removing the listener keeps a recycled view from carrying an old one.
                holder.ImageAdd.setImageResource(R.drawable.addstopno);
                holder.ImageAdd.setOnClickListener(null);
            } else {
                // Otherwise the add icon calls showInfo with this row's adapter position, and
                // showInfo subtracts one to reach the listItem row.
                holder.ImageAdd.setImageResource(R.drawable.addstop);
                holder.ImageAdd.setOnClickListener(new View.OnClickListener() {

                    //set button click function
                    @Override
                    public void onClick(View v) {
                        showInfo(position);
                    }
                });
            }
            holder.ImageAdd = (ImageView) convertView.findViewById(R.id.ItemAdd);
            return convertView;
        }

        public void onClick(View view) {
        }
    }

    /**
     * Saves the first visible row when scrolling stops, so the next refresh's new adapter reopens
     * at the same place.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)//滚动停止时
            {
                // This is an adapter position that counts the header, which setSelection takes as
                // it is.
                scrolledPosition = listView.getFirstVisiblePosition();

            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }



    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Push records are fetched each time the screen comes to the front, not only on first
        // creation.
        super.onResume();
        //取回警告訊息
        AlertMsg();
    }

    /**
     * Reads push records on a worker thread and shows them in one dialog. An empty or null result
     * shows nothing, and exceptions are only logged.
     */
    private void AlertMsg() {
        final showMsg showmsg = new showMsg();
        new Thread(new Runnable() {
            public void run() {
                try {
                    //取回警告訊息
                    final List<replyrecord> msgs = showmsg.ReadShowMsg(StopTimeSearch.this, deviceID, website_name);
                    if (msgs != null) {
                        if (msgs.size() > 0) {

                            // The dialog is built on the UI thread because views cannot be touched
                            // from the worker thread.
                            runOnUiThread(new Runnable() {

                                public void run() {

                                    // Each record adds a blank line, its title and its time, so
                                    // two records give two title/time pairs separated by blank
                                    // lines.
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < msgs.size(); i++) {
                                        sb.append("\n");
                                        sb.append(msgs.get(i).gettitle());
                                        sb.append("\n");
                                        sb.append(msgs.get(i).getntime());
                                        sb.append("\n");
                                    }
                                    // The dialog is skipped when the activity is finishing, for
                                    // example after a navigation button called onDestroy.
                                    if (!isFinishing()) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(StopTimeSearch.this)
                                                .setTitle("推播紀錄")
                                                .setMessage(sb.toString())
                                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    Log.e("API_ERROR", "StopTimeSearch AlertMsg 發生錯誤: " + e.toString());
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the refresh chain so no task starts after this screen
        // closes; finish then closes the activity when a handler calls this method directly.
        handler.removeCallbacks(CountdownTimer);
        finish();
    }

}
