/*
 * Shows one bus run on a Google map: it draws the run's route as polylines, places stop pins and
 * live vehicle markers, and redraws them every thirty seconds. onCreate reads the run id, run name
 * and stop id from the launching intent, requests the map asynchronously, starts one UdnRssTask at
 * once and arms a Handler timer that starts a new task on each tick. Each task fetches the route
 * points and the current vehicle and arrival data as XML over OkHttp on a worker thread, then
 * clears and redraws the map on the UI thread; nothing is drawn until onMapReady has stored the
 * map. Marker clicks go to the task that drew the map, which fetches arrival details for the
 * clicked stop and shows them in that marker's info window. The favourite, stop and route buttons
 * and the popup menu items open other screens and then close this one through onDestroy, which
 * also stops the timer.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The activity itself answers map readiness through onMapReady; its own onMarkerClick is not the
 * listener the drawn map uses, because each UdnRssTask registers itself in onPostExecute.
 */
public class CarRoute extends Activity implements  GoogleMap.OnMarkerClickListener,OnMapReadyCallback{
    //定義 ImageButton 物件
    private ImageButton ImageArrival,ImageFavorite,ImageStop,ImageAbout,ImageMore;
    private ImageView imageinfo,ImageCar;
    /**
     * stop_id is the stop chosen on the previous screen; onPostExecute compares it with each
     * stop's id to decide where the camera opens.
     */
    String stop_id="0",stop_name="";
    /**
     * car_lon and car_lat hold the last vehicle drawn by the latest redraw, or empty strings when
     * that redraw had no vehicle; the car button and the camera midpoint read them.
     */
    String RunId="",RunName="",lon="",lat="",car_lon="",car_lat="",stopStr="",STime="";
    private TextView tv;
    /**
     * Rows for the arrival entries (type "s") of the latest redraw, each with ItemRouteName and
     * ItemRouteTime.
     */
    private ArrayList<HashMap<String, String>> listItem;
    /**
     * Rows for the vehicle entries of the latest redraw, with name, time, car number, position and
     * direction.
     */
    private ArrayList<HashMap<String, String>> listCarItem;
    /**
     * Stays null until onMapReady runs, so every drawing path checks it first.
     */
    private  GoogleMap map;
    MapFragment mapFragment;
    private String website_name="" ,deviceID="",CID="";
    /**
     * Created on the UI thread, so the timer runnable and the tasks it starts are all launched
     * from the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Points of the segment being built in onPostExecute; it is replaced at each segment start and
     * read again when the segment's end point arrives.
     */
    ArrayList<LatLng> linepoints = null;
    /**
     * Counts timer ticks; 0 means the first load, which is the only time the camera is moved for
     * the user.
     */
    int times=0;
    /**
     * Arrival text of the last type "s" entry seen; it is kept across redraws, so a refresh
     * without any such entry reuses the previous text in the stop pin snippets.
     */
    String show_data="";
    /**
     * The marker whose info window is reopened after each redraw and replaced when a marker is
     * clicked.
     */
    private Marker selected_marker = null;
    /**
     * Self-rescheduling refresh: each run bumps times, starts a new task and posts itself again
     * 30000 ms later. When there is no network it shows a toast and returns without reposting, so
     * the chain stops until onCreate arms it again.
     */
    private Runnable CountdownTimer = new Runnable() {
        @Override
        public void run() {
            if (haveInternet() == false) {
                Toast.makeText(CarRoute.this, "請連上網路!", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // times is raised before the task starts, so every timer-driven task sees times of
                // at least 1 and leaves the camera where the user put it.
                times++;
                new UdnRssTask().execute(RunId);
                //每隔三十秒更新一次
                handler.postDelayed(this, 30000);
            } catch (Exception e) {
                // 發生錯誤時停止更新
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why
        // requestWindowFeature comes first.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //設定標題列狀態呈現無
        setContentView(R.layout.stop_route);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   //螢幕轉向狀態為垂直
        // The cast requires the application class to be GlobalVariable; the server base URL,
        // device id and customer id it holds are reused by every request below.
        GlobalVariable globalVariable=(GlobalVariable)getApplicationContext();
        website_name=globalVariable.website_name;
        deviceID=globalVariable.deviceID;
        CID=globalVariable.cid;
        //取得 ImageButton 物件和註冊它的事件
        ImageArrival = (ImageButton) findViewById(R.id.Imagestop1);
        ImageFavorite = (ImageButton) findViewById(R.id.Imagestop2);
        ImageStop = (ImageButton) findViewById(R.id.Imagestop3);
        ImageAbout = (ImageButton) findViewById(R.id.Imagestop4);
        ImageMore = (ImageButton) findViewById(R.id.Imagestop5);
        imageinfo= (ImageView) findViewById(R.id.Itemruninfo);
        ImageCar= (ImageView)findViewById(R.id.ItemCarCenter);

        //連結搭乘到站提醒的事件
        ImageArrival.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });
        //連結我的最愛的事件
        ImageFavorite.setOnClickListener(new ImageButton.OnClickListener(){
            // Like the other navigation handlers, starts the target screen and then calls
            // onDestroy, which removes the refresh callback and finishes this activity.
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CarRoute.this, MyFavorite.class);
                startActivity(intent);
                onDestroy();
            }
        });
        //連結搭乘站牌查詢的事件
        ImageStop.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CarRoute.this, MainActivity.class);
                startActivity(intent);
                onDestroy();
            }
        });
        //連結顯示路線的事件
        ImageAbout.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CarRoute.this, ShowRoute.class);
                startActivity(intent);
                onDestroy();
            }
        });
        //連結更多的事件
        ImageMore.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View v) {
                // The menu is anchored to the tapped view, so it appears next to the more button.
                PopupMenu popupMenu = new PopupMenu(CarRoute.this, v); //第二個物件v為顯示在哪一個按鈕的上方

                    /*設定popupMenu的menu檔*/
                popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each item dismisses the menu, opens its screen and closes this one; any
                        // other item id does nothing, and true is returned in every case to mark
                        // the click as handled.
                        switch (item.getItemId()) {
                            case R.id.menu1://意見回饋
                                popupMenu.dismiss();
                                item.setChecked(true);
                                Intent intent1 = new Intent();
                                intent1.setClass(CarRoute.this, ReplyInsert.class);
                                startActivity(intent1);
                                onDestroy();
                                break;
                            case R.id.menu2://使用說明
                                popupMenu.dismiss();
                                item.setChecked(true);
                                Intent intent2 = new Intent();
                                intent2.setClass(CarRoute.this, UseGuide.class);
                                startActivity(intent2);
                                onDestroy();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        //連結圖示的事件
        imageinfo.setOnClickListener(new ImageView.OnClickListener(){
            public void onClick(View v) {
                // Closes this screen through the same onDestroy path that stops the refresh timer.
                onDestroy();
            }
        });

        ImageCar.setOnClickListener(new ImageView.OnClickListener(){
            public void onClick(View v) {
                // car_lon and car_lat are empty until a redraw has drawn a vehicle, so the button
                // does nothing before then; it uses the last vehicle drawn, at zoom 16.
                if(!car_lon.equals("") && !car_lat.equals("")) {
                    LatLng car_Last = new LatLng(Double.parseDouble(car_lat), Double.parseDouble(car_lon));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(car_Last, 16));
                }
            }
        });

        tv= (TextView)findViewById(R.id.stopName);
        // The launching intent must carry these extras; RunId becomes the run parameter of every
        // request.
        Bundle bundle1 = this.getIntent().getExtras();
        RunId=bundle1.getString("RunId");
        RunName=bundle1.getString("runName");
        stop_id=bundle1.getString("StopId");
        tv.setText(RunName);

        // map is always null this early, so the map is requested asynchronously and onMapReady
        // finishes the setup once it arrives.
        if (map == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }else
            setUpMap();
        // setUpMap returns at once while map is null; the real setup happens in onMapReady.
        setUpMap();

        if (map != null)
            map.setInfoWindowAdapter(new MyInfoWindowAdapter());

        // The first load starts immediately and the timer's first tick follows 2000 ms later;
        // removing pending callbacks first keeps only one timer chain alive.
        new UdnRssTask().execute(RunId);
        handler.removeCallbacks(CountdownTimer);
        handler.postDelayed(CountdownTimer, 2000);
    }
    /**
     * Stores the map, which unblocks drawing in onPostExecute, and enables the zoom and
     * my-location controls.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setUpMap();
        map.setInfoWindowAdapter(new MyInfoWindowAdapter());
    }
    /**
     * Safe to call before the map exists: it returns without doing anything until map is set.
     */
    private void setUpMap() {
        // 地圖尚未載入完成
        if (map == null)
            return;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
    }

    public void onLocationChanged(Location location) { }
    public void onProviderDisabled(String provider) { }
    public void onProviderEnabled(String provider) { }
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    protected boolean isRouteDisplayed() { return false;  }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * Returning null from getInfoWindow makes the map keep its default window frame and ask
     * getInfoContents for the body, which shows the marker's title and snippet.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        public MyInfoWindowAdapter() { }
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
        @Override
        public View getInfoContents(Marker marker) {
            View v = getLayoutInflater().inflate(R.layout.stop_info_window, null);
            TextView tvTitle = ((TextView)v.findViewById(R.id.ItemRouteNo));
            TextView tvSnippet = ((TextView)v.findViewById(R.id.ItemStopName));
            tvTitle.setText(marker.getTitle());
            tvSnippet.setText(marker.getSnippet());
            return v;
        }
    }


    /**
     * One task per refresh: doInBackground fetches the run's route points and the vehicle and
     * arrival data, and onPostExecute redraws the map and then becomes the map's marker click
     * listener.
     */
    public class UdnRssTask extends AsyncTask<String, Integer, List<StopRouteList>>
            implements GoogleMap.OnMarkerClickListener{
        List<StopRouteList> result;
        /**
         * Every task starts with an empty runList, so the route points are fetched again on each
         * refresh, not just the first.
         */
        List<RunList> runList=new ArrayList<RunList>();;
        // Each task builds its own stop list and line count on the worker thread. onPostExecute
        // and onMarkerClick, on the UI thread, read those of the task that drew the map.
        ArrayList<HashMap<String, Object>> listItem1 = new ArrayList<HashMap<String, Object>>();
        /**
         * Number of run entries whose attr is not "s"; onPostExecute treats the first line_count
         * entries as route points and the rest as stops, which requires every non-"s" entry to
         * come before every "s" entry.
         */
        int line_count=0;
        protected List<StopRouteList> doInBackground(String... params) {
            // result is replaced only after a full parse. On an HTTP error or an exception the task
            // returns an empty list, never null.
            result=new ArrayList<StopRouteList>();
            try {
                // getRunList returns an empty list on any failure, so the loop below then adds
                // nothing and line_count stays 0.
                if(runList.size()==0)
                    runList=getRunList();
                for (int i = 0; i < runList.size(); i++) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("ItemType",runList.get(i).getattr() );
                    item.put("ItemStopLon", runList.get(i).getlon());
                    item.put("ItemStopLat", runList.get(i).getlat());
                    item.put("ItemStopId", runList.get(i).getstopid());
                    item.put("ItemStopName", runList.get(i).getname());
                    item.put("ItemStopColor", runList.get(i).getstopcolor());
                    listItem1.add(item);
                    // Only entries with attr other than "s" raise line_count; for example, 40 line
                    // points followed by 10 stops give line_count 40 and a list of 50.
                    if(!runList.get(i).getattr().equals("s"))
                        line_count++;
                }
                Calendar systemTime = Calendar.getInstance();//获得当前时间
                int year = systemTime.get(Calendar.YEAR);
                int month = systemTime.get(Calendar.MONTH) + 1;
                // Hours come from HOUR_OF_DAY, so the range is 0 to 23.
                int hour = systemTime.get(Calendar.HOUR_OF_DAY);
                // 依年、月、時計算查詢用的 key
                int key=(month+year*hour)*10000+1000;
                // stopStr is a field of the activity, overwritten by each task; the arrival lookup
                // in onMarkerClick builds its own local string instead.
                stopStr="run="+params[0]+"&device="+deviceID+"&customer_id="+CID+"&key="+key;
                String thisUrl = website_name + "/XML/Appcarlocation.ashx?"+stopStr;
                OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(CarRoute.this);
                Request request = new Request.Builder()
                        .url(thisUrl.trim())
                        .header("User-Agent", "Mozilla/5.0 (Android)")
                        .build();

                // Use try-with-resources for automatic resource management
                try (Response response = client.newCall(request).execute()) {
                    // A failed status or empty body leaves result as the empty list set at the
                    // top, so onPostExecute draws only the route and stops.
                    if (response.isSuccessful() && response.body() != null) {
                        InputStream stream = response.body().byteStream();
                        InputSource inputSource = new InputSource(stream);

                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true);

                        // External general and parameter entities are switched off, so the parser
                        // does not fetch outside entities named in the server's XML.
                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        StopRouteXMLHandler myXMLHandler = new StopRouteXMLHandler();
                        xr.setContentHandler(myXMLHandler);
                        xr.parse(inputSource);

                        result = myXMLHandler.getParsedData();
                    } else {
                        Log.e("API_ERROR", "CarRoute Response failed: " + response.code());
                    }
                }
            } catch (Exception e) {
                Log.e("API_ERROR", "CarRoute doInBackground 發生錯誤: " + e.toString());
                e.printStackTrace();
            }
            return result;
        }
        protected void onPreExecute() {

        }
        /**
         * Runs on the UI thread; when the map is not ready yet, this refresh is dropped and the
         * next timer tick tries again.
         */
        protected void onPostExecute(List<StopRouteList> result) {
            // 地圖尚未載入完成
            if (map == null)
                return;
            listItem = new ArrayList<HashMap<String, String>>();
            listItem.clear();
            listCarItem = new ArrayList<HashMap<String, String>>();
            listCarItem.clear();
            // Removes every marker and polyline from the previous refresh, because each refresh
            // redraws everything from scratch.
            map.clear();
            MapsInitializer.initialize(CarRoute.this);
            LatLng car_Last = null;
            boolean car_type=false;
            // Cleared first so a refresh without vehicles disables the car button and the midpoint
            // camera move.
            car_lon = "";
            car_lat = "";
            for (int i = 0; i < result.size(); i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                // Type "s" entries are arrival text for the chosen stop; every other entry is a
                // vehicle with position and direction.
                if (result.get(i).gettype().equals("s")) {
                    item.put("ItemRouteName", result.get(i).getRouteName());
                    item.put("ItemRouteTime", result.get(i).getRoutetime().replace(",", " "));
                    listItem.add(item);
                    // Commas become spaces here; the stop pins later use the same text with commas
                    // turned into line breaks.
                    show_data=result.get(i).getRoutetime().replace(",", " ");
                }else {
                    item.put("ItemRouteName", result.get(i).getRouteName());
                    item.put("ItemRouteTime", result.get(i).getRoutetime());
                    item.put("ItemCarNo", result.get(i).getcarno());
                    item.put("Itemlon", result.get(i).getlon());
                    item.put("Itemlat", result.get(i).getlat());
                    item.put("Itemdir", result.get(i).getdirection());
                    listCarItem.add(item);
                    // Latitude and longitude must parse as doubles; the last vehicle in the list
                    // is the one kept in car_lon and car_lat.
                    car_Last = new LatLng(Double.parseDouble(result.get(i).getlat()), Double.parseDouble(result.get(i).getlon()));
                    car_lon = result.get(i).getlon();
                    car_lat = result.get(i).getlat();
                    String directionStr=result.get(i).getdirection();
                    // A blank direction becomes "0", which falls to the default case and keeps the
                    // dir1 icon; any other text must still be a whole number for parseInt.
                    if(directionStr.trim().equals(""))
                        directionStr="0";
                    int direction=Integer.parseInt(directionStr);
                    car_type = true;
                    // Directions 1 to 8 pick dir1 to dir8; 0 and any other value keep dir1.
                    int iDIR=R.drawable.dir1;
                    switch (direction) {
                        case 1:
                            iDIR=R.drawable.dir1;
                            break;
                        case 2:
                            iDIR=R.drawable.dir2;
                            break;
                        case 3:
                            iDIR=R.drawable.dir3;
                            break;
                        case 4:
                            iDIR=R.drawable.dir4;
                            break;
                        case 5:
                            iDIR=R.drawable.dir5;
                            break;
                        case 6:
                            iDIR=R.drawable.dir6;
                            break;
                        case 7:
                            iDIR=R.drawable.dir7;
                            break;
                        case 8:
                            iDIR=R.drawable.dir8;
                            break;
                        default:
                            break;
                    }
                    MarkerOptions markerOptions = new MarkerOptions().position(car_Last).title(result.get(i).getRouteName()).snippet(result.get(i).getRoutetime())
                            .icon(BitmapDescriptorFactory.fromResource(iDIR));
                    // Only on the first load does the camera jump to the vehicle and its marker
                    // become selected_marker; later refreshes add the marker without moving the
                    // view.
                    if(times==0) {
                        CarRoute.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(car_Last, 16));
                        selected_marker = CarRoute.this.map.addMarker(markerOptions);
                    }else
                        CarRoute.this.map.addMarker(markerOptions);
                    // Reopens the info window of the selected marker after the vehicles are drawn.
                    if (selected_marker != null)
                        selected_marker.showInfoWindow();
                    CarRoute.this.map.setInfoWindowAdapter(new MyInfoWindowAdapter());
                }
            }

            // Route drawing: entries of other types start a segment and type "1" ends it. Example:
            // A(type 0), B(0), C(1) adds A, then B, then B and C again, so one polyline A-B-B-C,
            // seen as A-B-C, is drawn and a fresh PolylineOptions starts the next segment.
            PolylineOptions lineOptions = new PolylineOptions();
            for (int i = 0; i < listItem1.size(); i++) {
                // Index below line_count means a route point; from line_count onward the entries
                // are stops and get pins.
                if(i<=line_count-1) {
                    if (listItem1.get(i).get("ItemType").toString().equals("1") || listItem1.get(i).get("ItemType").toString().equals("s")) {
                        // Entries with blank coordinates are skipped, so they neither end a
                        // segment nor add a point.
                        if (listItem1.get(i).get("ItemType").toString().equals("1") && !(listItem1.get(i).get("ItemStopLat").toString().equals("")) && !(listItem1.get(i).get("ItemStopLon").toString().equals(""))) {//線段終點：加入後畫出折線
                            double l_lat = Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString());
                            double l_lon = Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString());
                            LatLng flash = new LatLng(l_lat, l_lon);
                            linepoints.add(flash);
                            // Adding all the points in the route to LineOptions
                            lineOptions.addAll(linepoints);
                            lineOptions.width(10);
                            lineOptions.color(getResources().getColor(R.color.mapline));
                            map.addPolyline(lineOptions);
                            lineOptions = new PolylineOptions();
                        }
                    } else {
                        // A new list is made at each segment start, so when the end point arrives
                        // linepoints holds only the latest start point and the end point.
                        linepoints = new ArrayList<>();
                        if (!(listItem1.get(i).get("ItemStopLat").toString().equals("")) && !(listItem1.get(i).get("ItemStopLon").toString().equals(""))) {

                            double l_lat = Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString());
                            double l_lon = Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString());
                            LatLng flash = new LatLng(l_lat, l_lon);
                            linepoints.add(flash);
                            // Adding all the points in the route to LineOptions
                            lineOptions.addAll(linepoints);
                        }
                    }
                }else{//地圖上放站牌的大頭針
                    // Stop coordinates are parsed without the blank check the route points get, so
                    // every stop entry needs both values.
                    LatLng l_flash = new LatLng(Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString()), Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString()));
                    int thisIcon;
                    // Camera placement for the chosen stop, first load only: with no vehicle it
                    // zooms to the stop at 14; with a vehicle it zooms at 14 to the midpoint, e.g.
                    // stop (25.0, 121.0) and car (25.2, 121.4) give (25.1, 121.2).
                    if(stop_id.equals(listItem1.get(i).get("ItemStopId").toString()) && !stop_id.equals("")) {//要指示搭乘站牌
                        if(!car_type && times==0){
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(l_flash, 14));
                        }
                        if(car_type && times==0) {
                            LatLng car_cent= new LatLng((Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString())+Double.parseDouble(car_lat))/2,(Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString())+Double.parseDouble(car_lon))/2);
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(car_cent, 14));
                        }
                    }
                    // Color "y" picks the stop icon; any other value, blank included, picks
                    // stop_pass.
                    if(listItem1.get(i).get("ItemStopColor").toString().equals("y")){
                        thisIcon=R.drawable.stop;
                    }else{
                        thisIcon=R.drawable.stop_pass;
                    }
                    map.addMarker(new MarkerOptions()
                            .position(l_flash)
                            .title(listItem1.get(i).get("ItemStopName").toString())
                            .snippet(show_data.replace(",","\n"))
                            .icon(BitmapDescriptorFactory.fromResource(thisIcon)));
                    // Middle stop: with line_count 40 and 50 entries the index is 40 + 10/2 = 45,
                    // the sixth stop. With no vehicle this later move overrides the chosen-stop
                    // move when the middle stop comes after it in the list.
                    if(i==line_count+(listItem1.size()-line_count)/2 && !car_type && times==0) {//路線中間的站牌
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(l_flash, 16));
                    }
                }
            }
            // The task becomes the map's marker listener, so marker clicks use this task's
            // listItem1, the one just drawn.
            map.setOnMarkerClickListener(this);
        }

        /**
         * Finds the stop id by matching the marker title against stop names; with duplicate names
         * the first match wins, and a title with no match, such as a vehicle's route name, leaves
         * "0".
         */
        public boolean onMarkerClick(final Marker marker) {
            String title=marker.getTitle();
            String StopID="0";
            for(int s=0;s<listItem1.size(); s++) {
                if (listItem1.get(s).get("ItemStopName").toString().equals(title)) {
                    StopID=listItem1.get(s).get("ItemStopId").toString();
                    break;
                }
            }


            // A known stop triggers a network lookup on a new thread, since it may not run on the
            // UI thread; the info window opens only when that lookup succeeds.
            if (!StopID.equals("0")) {
                final String final_stop_id=StopID;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<StopRouteList> result;
                        String stopStr = "";
                        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(CarRoute.this);
                        try {
                            // This lookup always sends key=0, unlike the run query, which computes
                            // its key from the clock.
                            stopStr = "stop=" + final_stop_id + "&device=" + deviceID + "&customer_id=" + CID + "&key=0";

                            String thisUrl = website_name + "/XML/Appstopdetailinfo.ashx?" + stopStr;
                            Request request = new Request.Builder()
                                    .url(thisUrl)
                                    .header("User-Agent", "Mozilla/5.0 (Android)")
                                    .build();
                            try (Response response = client.newCall(request).execute()) {
                                if (response.isSuccessful() && response.body() != null) {
                                    InputStream stream = response.body().byteStream();
                                    InputSource inputSource = new InputSource(stream);
                                    SAXParserFactory spf = SAXParserFactory.newInstance();
                                    spf.setNamespaceAware(true);
                                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    SAXParser sp = spf.newSAXParser();
                                    XMLReader xr = sp.getXMLReader();
                                    StopRouteXMLHandler myXMLHandler = new StopRouteXMLHandler();
                                    xr.setContentHandler(myXMLHandler);
                                    xr.parse(inputSource);
                                    result = myXMLHandler.getParsedData();
                                    // Starts with a fixed message; if several "s" entries arrive,
                                    // the last one's time text wins.
                                    String snippet = "暫無即時資訊";
                                    for (int s = 0; s < result.size(); s++) {
                                        if (result.get(s).gettype().equals("s")) {
                                            snippet = result.get(s).getRoutetime().replace(",", " ");
                                        }
                                    }
                                    // Show the info in the marker's info window
                                    final String info = snippet;
                                    // Marker changes must happen on the UI thread, so the result
                                    // is handed back through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            marker.setSnippet(info);
                                            marker.showInfoWindow();
                                            selected_marker = marker;
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Log.e("API_ERROR", "CarRoute onMarkerClick error: " + e.toString());
                        }
                    }
                }).start();
            } else {
                // Markers with no matching stop just open their current title and snippet.
                marker.showInfoWindow();
                selected_marker = marker;
            }

            // Returning true consumes the click, so the map does not run its own default marker
            // handling.
            return true;
        }
    }

    //取得繞駛路線的路線名稱和經緯度
    public List<RunList> getRunList() {
        // Fetches the run's route points and stops as RunList entries; returns an empty list on a
        // failed response or any exception, never null. It performs a blocking network call, so it
        // is only called from doInBackground.
        List<RunList> list = new ArrayList<RunList>();
        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(this);
        try {
            // The run is taken from the activity's RunId field, not from a parameter, and the key
            // is fixed at 1.
            String thisUrl = website_name + "/xml/apprunline.ashx?run=" + RunId + "&key=1";
            Request request = new Request.Builder()
                    .url(thisUrl.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    InputStream stream = response.body().byteStream();
                    InputSource inputSource = new InputSource(stream);
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    RunXMLHandler myXMLHandler = new RunXMLHandler();
                    xr.setContentHandler(myXMLHandler);
                    xr.parse(inputSource);
                    list = myXMLHandler.getParsedData();
                } else {
                    Log.e("API_ERROR", "getRunList response code: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e("API_ERROR", "getRunList Exception: " + e.toString());
        }
        return list;
    }
    /**
     * Holds the two text views of a recycled row so getView does not look them up again.
     */
    public final class ViewHolder
    {
        public TextView ItemRouteName;
        public TextView ItemRouteTime;
    }

    /**
     * Adapts a list of string maps to rows; each map must contain ItemRouteName and ItemRouteTime,
     * or getView fails on toString.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> list;
        private Context context;
        public MyAdapter(Context context,
                         ArrayList<HashMap<String, String>> list) {
            this.context = context;
            this.list = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Inflates a row only when the list offers no view to recycle; a recycled view brings its
         * ViewHolder through the tag, and its texts are overwritten for the new position.
         */
        @Override
        public View getView(int position,  View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.stop_route_list, null);
                holder.ItemRouteName = (TextView)convertView.findViewById(R.id.ItemRouteName);
                holder.ItemRouteTime = (TextView)convertView.findViewById(R.id.ItemArrivalTime);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.ItemRouteName.setText(list.get(position).get("ItemRouteName").toString());
            holder.ItemRouteTime.setText(list.get(position).get("ItemRouteTime").toString());
            return convertView;
        }
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        public MyOnItemClickListener() { }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    /**
     * Returns false, leaving the map's default marker handling in place wherever this listener is
     * used.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Also called directly by the navigation handlers; it removes the pending timer callback and
     * calls finish() so the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The refresh chain ends with the screen.
        handler.removeCallbacks(CountdownTimer);
        finish();
    }

    /**
     * True only when an active network exists that is both connected and available; a missing
     * network info counts as offline.
     */
    private boolean haveInternet() {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            result = false;
        } else {
            if (!info.isAvailable()) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
