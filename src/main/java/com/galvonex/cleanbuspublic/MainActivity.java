/*
 * Shows collection stops and vehicles on a map around the device, a dragged pin or a searched
 * place, and lets users open stop details or save favorites. onMapReady centers the camera, then
 * init and updateStat draw the position, its range circle and the first stops, fetched on a worker
 * thread. queryTask then redraws stops for a dragged pin, a name search or an address search, on a
 * search, drag, range change, marker click or timer tick every 30 seconds. Each marker added is
 * followed by one arrPOI entry, which marker clicks read back by marker number.
 */
package com.galvonex.cleanbuspublic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * The activity is itself the map-ready callback and the marker click and drag listener; updateStat
 * and each queryTask redraw register it as the click and drag listener on the map.
 */
public class MainActivity extends Activity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

    private ImageView btn;
    /**
     * Application object shared with other screens; this class reads website_name, cid,
     * customer_type and deviceID from it and also writes range and the clat/clon strings, which
     * setUpMap and updateStat parse as the fallback position.
     */
    private GlobalVariable globalVariable; //User參數

    private ImageButton ImageRoute, ImageStop, ImageAbout, ImageFavorite, ImageMore;
    private ImageView Imagereset, ImageSel;
    private EditText et;
    private View infoWindow;
    private GoogleMap map;
    MapFragment mapFragment;
    SharedPreferences settingsActivity;
    Handler mHandler;
    String best;//最佳提供者
    private static final int REQUEST_CODE = 1;
    private LocationManager mLocationManager;
    /**
     * Set to true only by init when the GPS provider is on; onPause then removes location updates,
     * while onDestroy removes them whenever mLocationManager exists.
     */
    private boolean enableTool;

    Drawable drawable;
    Drawable topimg;
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
     * discards it again, so each showDialog rebuilds from the current pressed_id and range.
     */
    private final int SING_CHOICE_DIALOG = 1;
    private final int SELECT_CHOICE_DIALOG = 2;
    private final int ADD_CHOICE_DIALOG = 3;

    private final int STOP_INFO = 1;
    /**
     * Favorite stops as ";"-separated records runId/stopName/stopId/cycle/flag, read in onCreate
     * where older four-field records get a fifth field; AddMyFavorite reads the preference again
     * rather than this field.
     */
    String FavoritStr = "";//最愛站牌
    String FavoritRouteStr = "";//最愛路線
    /**
     * Set to true by each text search that passes validation; onMarkerClick acts only when this is
     * true or arrPOI holds more than one entry.
     */
    Boolean isFirst = false;

    /**
     * Query string for the AppRangeStop service. updateStat builds it with key=123 for getBusList,
     * and each queryTask branch rebuilds it with its own coordinates and time-based key.
     */
    String stopStr = "";
    /**
     * Counts timer refreshes since the last reset. A text search, a drag, onResetMap and the GPS
     * prompt paths set it to 0, and CountdownTimer adds 1 before each run; queryTask moves the
     * camera only while it is 0 after a drag or at most 1 after a search.
     */
    int times = 0;

    /**
     * Stops and vehicles of the last fetch. queryTask returns it unchanged when it has nothing new
     * to fetch, and in the name search it is rebuilt as the stops of all POIs in pList order.
     */
    List<Stop> stopList = new ArrayList<Stop>();
    /**
     * POIs from the last short name search; replaced only when AppPoiSearch answers successfully,
     * so a failed request keeps the previous list.
     */
    List<PoiSearchList>pList = new ArrayList<PoiSearchList>();
    /**
     * After a place-name search stopList holds the stops around every POI in pList order;
     * poiStopEnd[i] is where the stops of POI i end.
     */
    int[] poiStopEnd = new int[0];

    /**
     * True from a marker drag until the next text search, so timer refreshes in between keep
     * searching around move_lon/move_lat.
     */
    boolean is_move = false;
    double move_lon = 0, move_lat = 0;
    /**
     * arrPOI index of the last clicked marker, read when the single-choice and multi-choice route
     * dialogs are built.
     */
    int pressed_id = 0;
    String SelRun = "", SelStop = "";
    /**
     * "lat,lon" from requestLocation for an address search; left as "" when the lookup fails,
     * which onPostExecute reports as not found.
     */
    String LonlatStr = "", CID = "", CITY = "";
    /**
     * SearchTxt is the search text after the city prefix, or the address updateStat looked up, and
     * null when no address was found. customer_type "0" leads to arrival alert questions and
     * StopTimeSearch, any other value to CarRoute.
     */
    String SearchTxt = "",customer_type="";

    //字串比對用:點選圖示
    String click_run = "";
    /**
     * Set to true by each marker click that gets as far as reading its id, and by the cancel
     * buttons of the favorite prompts; it is never set back to false here, so once true every
     * later handled click starts queryTask.
     */
    boolean updatedata = false;
    /**
     * One entry per marker, in the order the markers were added: "top" for a position or POI
     * marker, "-1" for a vehicle, or runId/stopName/stopId/cycle/stoptime1/push for a stop.
     * Entries are only appended in this class and are kept across map.clear().
     */
    ArrayList<String> arrPOI = new ArrayList<String>();
    /**
     * Replaced in onCreate by the "MyDevice" preference, "" when none is stored; sent URL-encoded
     * to the alert services and as it is to the stop services.
     */
    private String deviceID = "";
    private String website_name = "";
    /**
     * Created while the activity is constructed on the main thread, so CountdownTimer runs there
     * and may start AsyncTasks and show toasts.
     */
    private Handler handler = new Handler();

    private boolean opengps = false;// 開啟GPS

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Media type for the empty POST bodies sent to the alert services.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Only ever "1" in this class; init and updateStat skip location access when it holds anything
     * else.
     */
    String privacy = "1";//0:關閉GPS,1:開啟GPS

    /**
     * Search radius as a string, loaded from the "range" preference; globalVariable.range carries
     * the live value, sent as range= and used as the circle radius in metres.
     */
    private String range = ""; //搜尋範圍

    //點選圖示時建立站牌資訊對話框(未顯示)
    private GoogleMap.OnMarkerClickListener userMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (isFirst || arrPOI.size() > 1) {
                try {
                    String PoiID = marker.getId().substring(1, marker.getId().length());
                    StringBuffer PoiInfo = new StringBuffer();
                    PoiInfo.append(arrPOI.get(Integer.parseInt(PoiID) - 1));
                    if (!PoiInfo.toString().trim().equals("top") && !PoiInfo.toString().trim().equals("-1")) {
                        String[] items = PoiInfo.toString().split(";");
                        PoiInfo.setLength(0);
                        String strInfo1 = items[1];
                        String strInfo2 = items[2];
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(marker.getTitle());
                        builder.setMessage(strInfo1 + "\n" + strInfo2);
                        builder.setCancelable(false);
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }
    };

    /**
     * Geocodes an address with a Traditional Chinese geocoder and returns the first match as
     * "lat,lon"; for example latitude 1.5 and longitude 2.5 give "1.5,2.5". With no match, or a
     * failing geocoder, it throws; queryTask catches this and keeps LonlatStr at "".
     */
    private String requestLocation(String address) throws Exception {
        Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
        List<Address> addressList = geocoder.getFromLocationName(address, 1);
        double latitude = addressList.get(0).getLatitude();
        double longitude = addressList.get(0).getLongitude();
        return String.valueOf(latitude) + "," + String.valueOf(longitude);
    }

    /**
     * Reads settings, wires the bottom buttons, search box and range selector, requests the map
     * asynchronously, schedules the refresh timer, sends an alert deletion when no favorites are
     * stored and upgrades stored favorite records.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // The cast requires the manifest to declare GlobalVariable as the application class;
        // otherwise it throws ClassCastException.
        globalVariable = (GlobalVariable) getApplicationContext();//User參數
        deviceID = globalVariable.deviceID;
        // 記錄Device ID
        settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        // The device id taken from globalVariable is overwritten by the stored preference; when
        // none is stored it becomes "", which skips the alert deletion below and leaves device=
        // empty in queries.
        deviceID = settingsActivity.getString("MyDevice", "");
        // The default "200" matches the range dialog's default row, index 2.
        range = settingsActivity.getString("range", "200");
        globalVariable.range = range;
        website_name = globalVariable.website_name;
        CID = globalVariable.cid;
        // Fixed city name that executeQuery prefixes to street-like input.
        CITY = "台東市";
        customer_type = globalVariable.customer_type;
        ImageRoute = (ImageButton) findViewById(R.id.BtnMainRoute);
        ImageFavorite = (ImageButton) findViewById(R.id.BtnMainFavorite);
        ImageStop = (ImageButton) findViewById(R.id.BtnMainMap);
        ImageAbout = (ImageButton) findViewById(R.id.BtnMainReply);
        ImageMore = (ImageButton) findViewById(R.id.BtnMainMore);
        Imagereset = (ImageView) findViewById(R.id.img_reset);
        ImageSel = (ImageView) findViewById(R.id.ItemSel);

        //開啟 ImageButton
        ImageRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, RouteMain.class);
                startActivity(intent);
                // Calling onDestroy directly stops the refresh timer and location updates, and its
                // finish() closes this screen; the system later calls onDestroy again while
                // destroying the activity, so anything added there has to tolerate running twice.
                // The other navigation buttons and menu items close the screen the same way.
                MainActivity.this.onDestroy();
            }
        });

        ImageFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, MyFavorite.class);
                startActivity(intent);
                MainActivity.this.onDestroy();
            }
        });

        ImageStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        ImageAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ShowRoute.class);
                startActivity(intent);
                MainActivity.this.onDestroy();
            }
        });

        ImageMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Popup with two entries, one opening ReplyInsert and one opening UseGuide; both
                // close this screen after starting the new one.
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu1:
                                popupMenu.dismiss();
                                item.setChecked(true);
                                //跳提問
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, ReplyInsert.class);
                                startActivity(intent);
                                MainActivity.this.onDestroy();
                                break;
                            case R.id.menu2:
                                popupMenu.dismiss();
                                item.setChecked(true);
                                //跳使用說明

                                intent = new Intent();
                                intent.setClass(MainActivity.this, UseGuide.class);
                                startActivity(intent);
                                MainActivity.this.onDestroy();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        }
        );

        Imagereset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike onResetMap this keeps times, which only affects camera moves in later
                // queryTask drawings, since updateStat moves the camera itself.
                if (map == null)
                    return;
                map.clear();
                init();
            }
        });

        ImageSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Range dialog; confirming it stores the new range and starts queryTask.
                showDialog(SELECT_CHOICE_DIALOG);
            }
        });

        et = (EditText) findViewById(R.id.EditText01);

        btn = (ImageView) findViewById(R.id.btnAdd);
        // The search button runs executeQuery, which checks the text and starts queryTask.
        btn.setOnClickListener(executeQuery);

        drawable = getResources().getDrawable(R.drawable.stop);

        topimg = getResources().getDrawable(R.drawable.top3);

        // The map field is still null at this point, so the map always arrives through onMapReady,
        // which calls setUpMap and then init.
        if (map == null) {
            // Try to obtain the map from the MapFragment.
            mapFragment = ((MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map));
            mapFragment.getMapAsync(this);
        } else
            setUpMap();
        //2秒後開始定時查詢
        handler.removeCallbacks(CountdownTimer);
        // removeCallbacks drops any pending run of the timer on this handler before its first run
        // is scheduled 2000 ms from now; the timer then reschedules itself every 30000 ms.
        handler.postDelayed(CountdownTimer, 2000);

        settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        FavoritStr = settingsActivity.getString("MyFavoriteStop2", "");//最愛站牌
        FavoritRouteStr = settingsActivity.getString("MyFavoriteRoute2", "");//最愛路線
        // With no favorite stops or routes stored and a known device id, a request to the arrival
        // alert delete service with stop=all is sent on a background thread; the outcome is only
        // logged.
        if( FavoritStr.trim().equals("") && FavoritRouteStr.trim().equals("") ){
            if( !deviceID.equals("") )
            {
               //呼叫服務刪除推播設定
                String query = "device=" + URLEncoder.encode(deviceID) + "&key=1" + "&stop=all";
                String http = website_name + "/xml/AppArrivalAlertDelete.ashx?" + query;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MainActivity.this);
                        try
                        {
                            // The request is a POST with an empty JSON body; the parameters travel
                            // in the query string.
                            RequestBody formBody = RequestBody.create("", JSON);
                            Request request = new Request.Builder()
                                    .url(http)
                                    .post(formBody)
                                    .header("User-Agent", "Mozilla/5.0 (Android)")
                                    .build();

                            try (Response response = client.newCall(request).execute()) {
                                if (response.isSuccessful()) {
                                    Log.d("API_DELETE", "成功刪除推播設定");
                                } else {
                                    Log.e("API_DELETE", "刪除失敗，錯誤碼: " + response.code());
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("API_ERROR", "AppArrivalAlertDelete 發生錯誤: " + e.toString());
                        }
                    }
                }).start();
            }
        }

        //清除前端資料路線格式(舊IP)
        if( FavoritStr.trim().length() > 0 ){
            // Each ";"-separated favorite record is rebuilt: four fields get a fifth "/0", longer
            // records keep their first five fields. For example "R1/S/12/c" becomes "R1/S/12/c/0",
            // and "R1/S/12/c/1/x" becomes "R1/S/12/c/1". The rewritten list is stored back only
            // when it is non-empty.
            String splitList[] = FavoritStr.split(";");
            String newFavoritStr = "";
            for( int i = 0; i < splitList.length; i++ ){
                String sinItem = "";
                String item[] = splitList[i].split("/");
                if( item.length==4 ){
                    sinItem = item[0] + "/" + item[1] + "/" + item[2] + "/" + item[3] + "/0"; // Equals 0
                }else{
                    sinItem = item[0] + "/" + item[1] + "/" + item[2] + "/" + item[3] + "/" + item[4];
                }
                if( newFavoritStr.length() > 0  )
                    newFavoritStr += ";" + sinItem;
                else
                    newFavoritStr = sinItem;
            }
            if( newFavoritStr.trim().length() > 0 )
            {
                FavoritStr = newFavoritStr;
                SharedPreferences.Editor editor = settingsActivity.edit();
                editor.putString("MyFavoriteStop2", FavoritStr);
                editor.commit();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clear-map handler: besides clearing and redrawing like the reset image, it zeroes times so
     * later search drawings may move the camera again.
     */
    public void onResetMap(View v) {
        if (map == null)
            return;
        map.clear();
        times = 0;
        init();
    }

    private void showCustomDialog() {
        SharedPreferences.Editor editor = settingsActivity.edit();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_four_buttons, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        Button btnPrivacy = (Button) view.findViewById(R.id.button1);
        Button btnPersonal = (Button) view.findViewById(R.id.button2);
        Button btnAgree = (Button) view.findViewById(R.id.button3);
        Button btnDisagree = (Button) view.findViewById(R.id.button4);
        btnPrivacy.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.app.example/PAGE/privacy.html")));
            dialog.dismiss();
        });
        btnPersonal.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.app.example/PAGE/personal.html")));
            dialog.dismiss();
        });
        btnAgree.setOnClickListener(v -> {
            editor.putString("checkprivacy", "1");
            editor.commit();
            dialog.dismiss();
        });
        btnDisagree.setOnClickListener(v -> {
            editor.putString("checkprivacy", "0");
            editor.commit();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Search button handler: builds SearchTxt from the text box, rejects empty, over-long or
     * disallowed input with a toast, and otherwise starts queryTask in search mode.
     */
    private View.OnClickListener executeQuery = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            is_move = false;
            // A city prefix is added when the text lacks the city name and contains a street
            // marker after its first character; "X路" has "路" at index 1 and becomes CITY + "X路",
            // while text starting with "路" is left alone.
            if (et.getText().toString().indexOf(CITY) < 0 && (et.getText().toString().indexOf("路") > 0 || et.getText().toString().indexOf("街") > 0))
                SearchTxt = CITY + et.getText().toString().trim();
            else
                SearchTxt = et.getText().toString().trim();
            //Des:搜尋條件限制
            if (SearchTxt.equals("")) {
                Toast.makeText(MainActivity.this, "請輸入內容！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Length is counted after the prefix, so the 50-character limit includes the
            // three-character city name.
            if (SearchTxt.length() > 50)
            {
                Toast.makeText(MainActivity.this, "輸入內容太長！", Toast.LENGTH_SHORT).show();
                return;
            }
            //SearchTxt含有英數、漢字、-、_以外的字元時不搜尋
            String regStrChk = "[^a-zA-Z0-9\u4E00-\u9FA5-_]";
            // Only ASCII letters and digits, CJK ideographs from U+4E00 to U+9FA5, hyphen and
            // underscore pass; "A-1_b" is searched, while "A 1" is refused because of the space.
            Pattern pattern;
            pattern = Pattern.compile(regStrChk);
            Matcher matcher = pattern.matcher(SearchTxt);
            if (matcher.find()) {
                Toast.makeText(MainActivity.this, "輸入字元可能有危險", Toast.LENGTH_SHORT).show();
                return;
            }
            // times is zeroed after execute but still on the UI thread, before onPostExecute can
            // run, so the drawing of this search sees 0 and moves the camera.
            new queryTask().execute();
            isFirst = true;
            times = 0;
        }
    };

    //地圖載入完成後設定地圖
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the fragment's map is ready: stores it, centers it on the stored position,
        // then draws the current location and nearby stops.
        map = googleMap;
        setUpMap();
        init();
    }

    /**
     * Enables zoom controls and the my-location button and centers on globalVariable.clat/clon at
     * zoom 14; both strings must parse as numbers.
     */
    private void setUpMap() {
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        LatLng myP = new LatLng(Double.parseDouble(globalVariable.clat), Double.parseDouble(globalVariable.clon));
        map.moveCamera(CameraUpdateFactory
                .newLatLngZoom(myP, 14));
    }

    /**
     * Only when privacy is "1": with the GPS provider on, enables location use and draws at once;
     * otherwise asks the user to open location settings or to go on without them. Exceptions are
     * printed, not rethrown.
     */
    private void init() {
        try {
            if (privacy.equals("1")) {
                //判斷是否啟動GPS
                LocationManager locationManager = (LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
                if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    //設定全域參數
                    enableTool = true;
                    updateStat();
                } else {
                    new AlertDialog.Builder(this).setTitle("請開啟GPS")
                            .setMessage("您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")
                            .setCancelable(false)
                            .setPositiveButton("好", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Returning from settings reaches onActivityResult, which
                                    // resets times and runs init again, so the prompt reappears
                                    // while GPS stays off.
                                    startActivityForResult(myIntent, REQUEST_CODE);
                                }
                            })
                            .setNegativeButton("不需要", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(MainActivity.this, "未開啟定位服務，部份功能不能使用!!", Toast.LENGTH_SHORT).show();
                                    // Going on without GPS still runs updateStat, which uses any
                                    // enabled provider's last fix or the stored coordinates.
                                    times = 0;
                                    updateStat();
                                }
                            })
                    .show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                times = 0;
                init();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when there is an active network that is both connected and available; no
     * active network gives false.
     */
    private boolean haveInternet() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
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

    /**
     * Works out a position, draws it with its range circle, fills the search box with its address
     * and starts the first stop fetch. With location permission the last known fix of the best
     * enabled provider is used and stored in globalVariable; otherwise, or without a fix, the
     * stored clat/clon strings are parsed.
     */
    private void updateStat() {
        double lon, lat;// 經度,緯度
        // Either fine or coarse location permission is enough to read a fix.
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && privacy.equals("1")) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // 取得系統定位服務
            // Requests updates every 10000 ms or 10 m. multiListener ignores them, onPause
            // removes it when enableTool is set, and onDestroy removes it in any case.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, multiListener);// 更新資訊
            // 使用預設的精確度
            Criteria criteria = new Criteria();

            //自動取得最佳提供者
            best = mLocationManager.getBestProvider(criteria, true);
            // getLastKnownLocation returns null when the provider has no fix yet; the stored
            // globalVariable coordinates are used then, as without a provider.
            Location loc = best != null ? mLocationManager.getLastKnownLocation(best) : null;
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
                // Saving the fix as strings lets setUpMap and later fallbacks reuse it.
                globalVariable.clon = String.valueOf(lon);
                globalVariable.clat = String.valueOf(lat);
            } else {
                lon = Double.parseDouble(globalVariable.clon);
                lat = Double.parseDouble(globalVariable.clat);
            }
        } else {
            lon = Double.parseDouble(globalVariable.clon);
            lat = Double.parseDouble(globalVariable.clat);
        }

        // Only a positive longitude is drawn; for a longitude of 0 or less nothing is drawn,
        // stopStr is not rebuilt and no stops are fetched.
        if (lon > 0) {
            LatLng myP = new LatLng(lat, lon);
            String addressLine = null;

            Geocoder geocoder = null;
            List<Address> addresses = null;

            // Geocoding is attempted only for coordinates within the valid latitude and longitude
            // ranges; a failed lookup is printed and leaves addresses null.
            if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
                geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE); //初始化 Geocoder
                //嘗試從給定的經緯度查找本地地址訊息
                try {
                    addresses = geocoder.getFromLocation(lat, lon, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //如果找到了訊息,將它放在一個字串中
            if (addresses != null && addresses.size() > 0) {
                // Only the first address line of the first result is used.
                addressLine = addresses.get(0).getAddressLine(0);
            }
            // addressLine stays null when no address is found. The box is then cleared and
            // SearchTxt becomes null; queryTask then skips the text search until a search is made.
            et.setText(addressLine);

            SearchTxt = addressLine;
            // Click and drag handling is registered here; every queryTask redraw registers it
            // again after map.clear().
            map.setOnMarkerClickListener(this);
            map.setOnMarkerDragListener(this);
            // The circle radius is the search range in metres, so "200" draws a 200 m circle
            // around the position.
            map.addCircle(new CircleOptions()
                    .center(myP)
                    .radius(Double.parseDouble(globalVariable.range))
                    .strokeWidth(5)
                    .strokeColor(getResources().getColor(R.color.maprange)));
            // This marker is the only draggable one drawn here; dragging it ends in
            // onMarkerDragEnd.
            map.addMarker(new MarkerOptions()
                    .position(myP)
                    .title("現在位置")
                    .snippet(addressLine)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
                    .draggable(true));
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(myP, 14));
            // Query for getBusList around this position; the key is fixed to 123 here, while
            // queryTask sends its time-based key.
            stopStr = "lon=" + lon + "&lat=" + lat + "&range=" + globalVariable.range + "&customer_id=" + CID + "&device=" + deviceID + "&key=123";

            // The "top" entry sits at the index of the position marker added just before it.
            arrPOI.add("top");//代表現在位置
            // getBusList performs its HTTP request on a worker thread; the stops and vehicles are
            // drawn on the UI thread once the response is parsed.
            new Thread(() -> {
                // getBusList blocks on the network, so it runs on this worker thread and only the
                // drawing is posted back.
                List<Stop> list = getBusList();
                runOnUiThread(() -> {
                    // The fetched list replaces stopList on the UI thread, where the markers are
                    // added.
                    stopList = list;
                    // Entries with a blank latitude get neither a marker nor an arrPOI entry,
                    // which keeps markers and entries aligned.
                    for (int i = 0; i < stopList.size(); i++) {
                        if (!stopList.get(i).getstopLat().trim().equals("")) {
                            LatLng pos = new LatLng(Double.parseDouble(stopList.get(i).getstopLat()), Double.parseDouble(stopList.get(i).getstopLon()));
                            // Type "s" is a stop; every other type is drawn as a vehicle. A stop
                            // whose time text contains 已清運 after its first character gets the
                            // passed icon, e.g. "X已清運" has it at index 1, while text starting with
                            // it gets the normal stop icon.
                            if (stopList.get(i).gettype().equals("s")) {
                                //已清運的站牌顯示不同icon
                                if( stopList.get(i).getstoptime1().indexOf("已清運") > 0)
                                    map.addMarker(new MarkerOptions()
                                            .position(pos)
                                            .title(stopList.get(i).getstopName())
                                            .snippet(stopList.get(i).getstoptime1())
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pass)));
                                else
                                    map.addMarker(new MarkerOptions()
                                            .position(pos)
                                            .title(stopList.get(i).getstopName())
                                            .snippet(stopList.get(i).getstoptime1())
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));
                                // Stop record read back by onMarkerClick and the route dialogs:
                                // run ids, stop names, stop ids, cycle days, time text and push
                                // flags; the dialogs split fields 0 to 3 and 5 by comma and field
                                // 4 by semicolon.
                                arrPOI.add(stopList.get(i).getrunID() + "/" + stopList.get(i).getstopName() + "/" + stopList.get(i).getstopId() + "/" + stopList.get(i).getcycle_day() + "/" + stopList.get(i).getstoptime1() + "/" + stopList.get(i).getpush());
                            } else {
                                int iResourceID;
                                int iDirection;
                                String tmpstr;
                                tmpstr = stopList.get(i).getdirection();
                                // A blank direction becomes "0", which no case matches, so the
                                // first icon of the set is kept.
                                if( tmpstr.trim().equals("") )
                                    tmpstr = "0";
                                // ctype "0" vehicles use the dir icon set, others the recycle set;
                                // directions 2 to 8 pick the icon with that number and any other
                                // number keeps icon 1, so "5" gives dir5 and "9" gives dir1.
                                if( stopList.get(i).getctype().equals("0") )//0.清運車
                                {
                                    iDirection = Integer.parseInt(tmpstr);
                                    iResourceID = R.drawable.dir1;
                                    switch (iDirection) {
                                        case 2:
                                            iResourceID = R.drawable.dir2;
                                            break;
                                        case 3:
                                            iResourceID = R.drawable.dir3;
                                            break;
                                        case 4:
                                            iResourceID = R.drawable.dir4;
                                            break;
                                        case 5:
                                            iResourceID = R.drawable.dir5;
                                            break;
                                        case 6:
                                            iResourceID = R.drawable.dir6;
                                            break;
                                        case 7:
                                            iResourceID = R.drawable.dir7;
                                            break;
                                        case 8:
                                            iResourceID = R.drawable.dir8;
                                            break;
                                    }
                                } else {
                                    iDirection = Integer.parseInt(tmpstr);
                                    iResourceID = R.drawable.recycle1;
                                    switch (iDirection) {
                                        case 2:
                                            iResourceID = R.drawable.recycle2;
                                            break;
                                        case 3:
                                            iResourceID = R.drawable.recycle3;
                                            break;
                                        case 4:
                                            iResourceID = R.drawable.recycle4;
                                            break;
                                        case 5:
                                            iResourceID = R.drawable.recycle5;
                                            break;
                                        case 6:
                                            iResourceID = R.drawable.recycle6;
                                            break;
                                        case 7:
                                            iResourceID = R.drawable.recycle7;
                                            break;
                                        case 8:
                                            iResourceID = R.drawable.recycle8;
                                            break;
                                    }
                                }
                                //繪製車輛圖示
                                Bitmap bmp = Bitmap.createBitmap(230, 200, Bitmap.Config.ARGB_8888);
                                // The icon is composed on a 230 by 200 bitmap: the direction image
                                // drawn at (10, 15) and the car number in bold black 36 px text
                                // with its baseline at (45, 50).
                                Canvas canvas = new Canvas(bmp);
                                Paint paint = new Paint();
                                paint.setColor(Color.WHITE);
                                Paint tPaint = new Paint();
                                tPaint.setColor(Color.BLACK);
                                tPaint.setTextSize(36);
                                canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), iResourceID), 10, 15, paint);
                                tPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                tPaint.setFakeBoldText(true);
                                canvas.drawText(stopList.get(i).getcar_no(), 45, 50, tPaint);

                                // Vehicle markers are titled "car_no(car_status)" and show the
                                // route name as snippet.
                                map.addMarker(new MarkerOptions()
                                        .position(pos)
                                        .title(stopList.get(i).getcar_no() + "(" + stopList.get(i).getcar_status() + ")")
                                        .snippet(stopList.get(i).getroute_name())
                                        .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                                // "-1" marks a vehicle, which onMarkerClick shows as a plain
                                // information dialog.
                                arrPOI.add("-1");//代表清運車
                            }
                        }
                    }
                });
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push message records are checked each time the screen comes to the front.
        AlertMsg();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed here only when init enabled location use; onDestroy removes them in
        // any case.
        if (enableTool && mLocationManager != null) {
            mLocationManager.removeUpdates(multiListener);
        }
    }

    /**
     * Fetches stops on a background thread and redraws the map on the UI thread. doInBackground
     * picks the mode: after a drag the dragged point, otherwise a POI name search for text of up
     * to 5 characters or a geocoded address for longer text. onPostExecute uses the same tests to
     * choose how to draw.
     */
    private class queryTask extends AsyncTask<Void, Void, List<Stop>> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns the fetched list, or stopList unchanged when there is no search text, no POI
         * match or a failure before any fetch.
         */
        @Override
        protected List<Stop> doInBackground(Void... params) {
            OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MainActivity.this);

            try {
                //設定Timestamp
                Calendar ct = Calendar.getInstance();
                // The key is (year times hour of day plus month number) times 10000 plus 1000, so
                // it stays fixed within one hour; at hour 0 in January the year drops out and it
                // is (0 + 0 + 1) * 10000 + 1000 = 11000.
                int keyDate = ((ct.get(Calendar.YEAR) * ct.get(Calendar.HOUR_OF_DAY)) + ct.get(Calendar.MONTH) + 1) * 10000 + 1000;
                // Without a drag, an empty text box or a null SearchTxt returns the old list and
                // onPostExecute draws nothing; once updateStat has filled in an address, timer
                // refreshes search for it like a typed address.
                if (!is_move) {
                    //取得Input中的文字
                    if (Objects.equals(et.getText().toString().trim(), "") || SearchTxt == null)
                        return stopList;
                    //Des:搜尋條件限制
                    String SearchTxt_tmp = SearchTxt;
                    // Length decides the mode after trimming, counting any city prefix: "X路"
                    // becomes CITY + "X路", 5 characters, and is a name search, while "XY路" becomes
                    // 6 characters and is geocoded.
                    if (SearchTxt_tmp.trim().length() <= 5) {
                        // The name is URL-encoded as UTF-8; device and customer ids are appended
                        // as they are.
                        String query = "name=" + URLEncoder.encode(SearchTxt_tmp.trim(), "UTF-8") + "&device=" + deviceID + "&customer_id=" + CID + "&key=" + keyDate;
                        String url = website_name + "/XML/AppPoiSearch.ashx?" + query;

                        Request request = new Request.Builder()
                                .url(url)
                                .header("User-Agent", "Mozilla/5.0 (Android)")
                                .build();

                        try (Response response = client.newCall(request).execute()) {
                            if (response.isSuccessful() && response.body() != null) {
                                InputStream is = response.body().byteStream();
                                SAXParserFactory spf = SAXParserFactory.newInstance();
                                spf.setNamespaceAware(true);
                                // External general and parameter entities are turned off, so
                                // entity references in the response do not make the parser load
                                // outside content; each parser in this class is set up the same
                                // way.
                                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                XMLReader xr = spf.newSAXParser().getXMLReader();
                                PoiXMLHandler myXMLHandler = new PoiXMLHandler();
                                xr.setContentHandler(myXMLHandler);
                                xr.parse(new InputSource(is));
                                pList = myXMLHandler.getParsedData();
                            }
                        }

                        // With no POI match the old stopList is returned; onPostExecute then sees
                        // the empty pList and shows a not-found toast.
                        if (pList == null || pList.size() < 1)
                            return stopList;

                        // Each pass appends the stops around one POI to stopList and records where
                        // they end, so onPostExecute draws each POI's own stops around it.
                        stopList = new ArrayList<Stop>();
                        poiStopEnd = new int[pList.size()];
                        for (int i = 0; i < pList.size(); i++) {
                            // Each POI's latitude and longitude strings must parse as numbers; a
                            // bad value ends the run through the outer catch with the stops
                            // collected so far.
                            Double lat = Double.parseDouble(pList.get(i).getlat());
                            Double lon = Double.parseDouble(pList.get(i).getlon());
                            stopStr = "lon=" + lon + "&lat=" + lat + "&range=" + globalVariable.range + "&device=" + deviceID + "&customer_id=" + CID + "&key=" + keyDate;
                            String stopUrl = website_name + "/XML/AppRangeStop.ashx?" + stopStr;

                            Request stopRequest = new Request.Builder()
                                    .url(stopUrl)
                                    .header("User-Agent", "Mozilla/5.0 (Android)")
                                    .build();

                            try (Response response = client.newCall(stopRequest).execute()) {
                                if (response.isSuccessful() && response.body() != null) {
                                    InputStream is = response.body().byteStream();
                                    SAXParserFactory spf = SAXParserFactory.newInstance();
                                    spf.setNamespaceAware(true);
                                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    XMLReader xr = spf.newSAXParser().getXMLReader();
                                    StopXMLHandler stopXmlHandler = new StopXMLHandler();
                                    xr.setContentHandler(stopXmlHandler);
                                    xr.parse(new InputSource(is));
                                    stopList.addAll(stopXmlHandler.getParsedData());
                                }
                            }
                            // A failed request leaves the end equal to the previous one, so that
                            // POI gets no stops. For example with 3 stops for POI 0 and 2 for POI
                            // 1, poiStopEnd becomes [3, 5].
                            poiStopEnd[i] = stopList.size();
                        }
                    } else {//以地址取得座標後搜尋

                        try {
                            // Cleared before the lookup so any failure leaves "" for onPostExecute
                            // to report.
                            LonlatStr = "";
                            LonlatStr = requestLocation(SearchTxt);
                            if (LonlatStr != null && LonlatStr.contains(",")) {
                                String[] parts = LonlatStr.split(",");
                                // requestLocation returns latitude first, so part 1 is the
                                // longitude.
                                double lon = Double.parseDouble(parts[1]);
                                double lat = Double.parseDouble(parts[0]);

                                stopStr = "lon=" + lon + "&lat=" + lat + "&range=" + globalVariable.range + "&device=" + deviceID + "&customer_id=" + CID + "&key=" + keyDate;
                                String url = website_name + "/XML/AppRangeStop.ashx?" + stopStr;

                                Request request = new Request.Builder()
                                        .url(url.trim())
                                        .header("User-Agent", "Mozilla/5.0 (Android)")
                                        .build();

                                try (Response response = client.newCall(request).execute()) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        InputStream is = response.body().byteStream();
                                        SAXParserFactory spf = SAXParserFactory.newInstance();
                                        spf.setNamespaceAware(true);
                                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                        XMLReader xr = spf.newSAXParser().getXMLReader();
                                        StopXMLHandler stopXmlHandler = new StopXMLHandler();
                                        xr.setContentHandler(stopXmlHandler);
                                        xr.parse(new InputSource(is));
                                        // Only a successful response replaces stopList; otherwise
                                        // the previous list is returned.
                                        stopList = stopXmlHandler.getParsedData();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("API_ERROR", "座標搜尋或解析失敗: " + e.getMessage());
                        }
                    }
                } else {
                    //drag 拖曳的使用經緯度搜尋
                    stopStr = "lon=" + move_lon + "&lat=" + move_lat + "&range=" + globalVariable.range + "&customer_id=" + CID + "&device=" + deviceID + "&key=" + keyDate;
                    // The dragged position is queried with the same range and time-based key as
                    // the other branches.
                    String url = website_name + "/XML/AppRangeStop.ashx?" + stopStr;

                    Request request = new Request.Builder()
                            .url(url.trim())
                            .header("User-Agent", "Mozilla/5.0 (Android)")
                            .build();

                    try (Response response = client.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            InputStream is = response.body().byteStream();
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            spf.setNamespaceAware(true);
                            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            XMLReader xr = spf.newSAXParser().getXMLReader();
                            StopXMLHandler stopXmlHandler = new StopXMLHandler();
                            xr.setContentHandler(stopXmlHandler);
                            xr.parse(new InputSource(is));
                            // As in the address branch, a failed request keeps the previous
                            // stopList.
                            stopList = stopXmlHandler.getParsedData();
                        }
                    }
                }
            } catch (Exception e) {
                // Any other error is logged and the list as it stands is returned.
                Log.e("API_ERROR", "doInBackground 發生嚴重錯誤: " + e.toString());
            }
            return stopList;
        }

        @Override
        protected void onPostExecute(List<Stop> result) {
            // After a drag this draws the dragged pin with its circle and every returned stop and
            // vehicle; otherwise the POIs or the geocoded point with their stops, or a not-found
            // toast. The map is cleared first and each marker is followed by its arrPOI entry.
            if (is_move) {//拖曳後
                map.clear();
                map.setOnMarkerClickListener(MainActivity.this);
                map.setOnMarkerDragListener(MainActivity.this);
                LatLng myP = new LatLng(move_lat, move_lon);
                // The new pin is titled with the search box text and stays draggable, so the user
                // can drag again.
                map.addMarker(new MarkerOptions()
                        .position(myP)
                        .title(et.getText().toString().trim())
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
                        .draggable(true));
                // The camera follows only the first drawing after a drag, which set times to 0;
                // timer refreshes leave the view where the user put it.
                if (times == 0)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myP, 16));
                arrPOI.add("top");//代表現在位置

                map.addCircle(new CircleOptions()
                        .center(myP)
                        .radius(Double.parseDouble(globalVariable.range))
                        .strokeWidth(5)
                        .strokeColor(getResources().getColor(R.color.maprange)));

                for (int i = 0; i < result.size(); i++) {
                    //Add check 座標有值
                    if (!result.get(i).getstopLat().equals("")) {
                        // Stop and vehicle coordinates must parse as numbers; only an empty
                        // latitude is skipped.
                        LatLng pos = new LatLng(Double.parseDouble(result.get(i).getstopLat()), Double.parseDouble(result.get(i).getstopLon()));
                        if (result.get(i).gettype().equals("s")) {
                            if( result.get(i).getstoptime1().indexOf("已清運") > 0)
                                map.addMarker(new MarkerOptions()
                                        .position(pos)
                                        .title(result.get(i).getstopName())
                                        .snippet(result.get(i).getstoptime1())
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pass)));
                            else
                                map.addMarker(new MarkerOptions()
                                        .position(pos)
                                        .title(result.get(i).getstopName())
                                        .snippet(result.get(i).getstoptime1())
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));

                            arrPOI.add(result.get(i).getrunID() + "/" + result.get(i).getstopName() + "/" + result.get(i).getstopId() + "/" + result.get(i).getcycle_day() + "/" + result.get(i).getstoptime1() + "/" + result.get(i).getpush());
                        } else {
                            int iResourceID;
                            int iDirection;
                            String tmpstr;
                            tmpstr = result.get(i).getdirection();
                            if( tmpstr.trim().equals("") )
                                tmpstr = "0";
                            if( result.get(i).getctype().equals("0") ) {//0.清運車
                                // Vehicles on the run of the last clicked stop, click_run, use the
                                // car icon set: after clicking a stop of run "S001" its vehicles
                                // show car01 to car08 by direction while others keep the dir set.
                                // click_run stays "" until a stop is clicked.
                                if( result.get(i).getrunID().equals(click_run) ) {//EX:S001
                                    iDirection = Integer.parseInt(tmpstr);
                                    iResourceID = R.drawable.car01;
                                    switch (iDirection) {
                                        case 2:
                                            iResourceID = R.drawable.car02;
                                            break;
                                        case 3:
                                            iResourceID = R.drawable.car03;
                                            break;
                                        case 4:
                                            iResourceID = R.drawable.car04;
                                            break;
                                        case 5:
                                            iResourceID = R.drawable.car05;
                                            break;
                                        case 6:
                                            iResourceID = R.drawable.car06;
                                            break;
                                        case 7:
                                            iResourceID = R.drawable.car07;
                                            break;
                                        case 8:
                                            iResourceID = R.drawable.car08;
                                            break;
                                    }
                                } else {//無點選ICON
                                    iDirection = Integer.parseInt(tmpstr);
                                    iResourceID = R.drawable.dir1;
                                    switch (iDirection) {
                                        case 2:
                                            iResourceID = R.drawable.dir2;
                                            break;
                                        case 3:
                                            iResourceID = R.drawable.dir3;
                                            break;
                                        case 4:
                                            iResourceID = R.drawable.dir4;
                                            break;
                                        case 5:
                                            iResourceID = R.drawable.dir5;
                                            break;
                                        case 6:
                                            iResourceID = R.drawable.dir6;
                                            break;
                                        case 7:
                                            iResourceID = R.drawable.dir7;
                                            break;
                                        case 8:
                                            iResourceID = R.drawable.dir8;
                                            break;
                                    }
                                }
                            } else {
                                iDirection = Integer.parseInt(tmpstr);
                                iResourceID = R.drawable.recycle1;
                                switch (iDirection) {
                                    case 2:
                                        iResourceID = R.drawable.recycle2;
                                        break;
                                    case 3:
                                        iResourceID = R.drawable.recycle3;
                                        break;
                                    case 4:
                                        iResourceID = R.drawable.recycle4;
                                        break;
                                    case 5:
                                        iResourceID = R.drawable.recycle5;
                                        break;
                                    case 6:
                                        iResourceID = R.drawable.recycle6;
                                        break;
                                    case 7:
                                        iResourceID = R.drawable.recycle7;
                                        break;
                                    case 8:
                                        iResourceID = R.drawable.recycle8;
                                        break;
                                }
                            }

                            //繪製車輛圖示
                            Bitmap bmp = Bitmap.createBitmap(230, 200, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);
                            Paint tPaint = new Paint();
                            tPaint.setColor(Color.BLACK);
                            tPaint.setTextSize(36);
                            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), iResourceID), 10, 15, paint);
                            tPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            tPaint.setFakeBoldText(true);
                            canvas.drawText(result.get(i).getcar_no(), 45, 50, tPaint);

                            map.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(result.get(i).getcar_no() + "(" + result.get(i).getcar_status() + ")")
                                    .snippet(result.get(i).getroute_name())
                                    .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                            arrPOI.add("-1");//代表清運車
                        }
                    }
                }
            } else {
                // Mirrors the early return in doInBackground: with no search text nothing is drawn
                // and the map keeps its markers.
                if (!et.getText().toString().trim().equals("") && SearchTxt != null) {
                    String SearchTxt_tmp = SearchTxt;
                    if (SearchTxt_tmp.trim().length() <= 5) {
                        // No POI found: a toast is shown and the previous markers stay.
                        if (pList.size() < 1) {
                            Toast.makeText(MainActivity.this, "搜尋不到，請重新輸入!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The map is cleared and the click and drag listeners registered again
                        // before the POIs are drawn.
                        map.clear();
                        map.setOnMarkerClickListener(MainActivity.this);
                        map.setOnMarkerDragListener(MainActivity.this);
                        // Each POI gets a draggable pin titled with its name, a range circle and
                        // its own slice of the result.
                        for (int i = 0; i < pList.size(); i++) {
                            Double lat = Double.parseDouble(pList.get(i).getlat());
                            Double lon = Double.parseDouble(pList.get(i).getlon());
                            String PoiAddress = pList.get(i).getstopName();
                            LatLng myP = new LatLng(Double.parseDouble(pList.get(i).getlat()), Double.parseDouble(pList.get(i).getlon()));
                            map.addMarker(new MarkerOptions()
                                    .position(myP)
                                    .title(PoiAddress)
                                    .snippet("")
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
                                    .draggable(true));
                            // The camera moves for every POI while times is at most 1, so it ends
                            // on the last POI. A search sets times to 0 and the next timer tick
                            // raises it to 1 before running, so the first refresh still recenters
                            // and later ones do not.
                            if (times <= 1)
                                map.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(new LatLng(Double.parseDouble(pList.get(i).getlat()), Double.parseDouble(pList.get(i).getlon())), 16));
                            arrPOI.add("top");//代表現在位置

                            map.addCircle(new CircleOptions()
                                    .center(new LatLng(Double.parseDouble(pList.get(i).getlat()), Double.parseDouble(pList.get(i).getlon())))
                                    .radius(Double.parseDouble(globalVariable.range))
                                    .strokeWidth(5)
                                    .strokeColor(getResources().getColor(R.color.maprange)));

                            // The slice for POI i runs from poiStopEnd[i - 1], or 0 for the first,
                            // to poiStopEnd[i], capped at result.size(); with poiStopEnd [3, 5]
                            // POI 0 draws entries 0 to 2 and POI 1 entries 3 and 4.
                            for (int j = i > 0 ? poiStopEnd[i - 1] : 0; j < poiStopEnd[i] && j < result.size(); j++) {
                                //Add check 座標有值
                                if (!result.get(j).getstopLat().equals("")) {
                                    LatLng pos = new LatLng(Double.parseDouble(result.get(j).getstopLat()), Double.parseDouble(result.get(j).getstopLon()));
                                    if (result.get(j).gettype().equals("s")) {
                                        if( result.get(j).getstoptime1().indexOf("已清運") > 0)//清運車清運完畢
                                            map.addMarker(new MarkerOptions()
                                                    .position(pos)
                                                    .title(result.get(j).getstopName())
                                                    .snippet(result.get(j).getstoptime1())
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pass)));
                                        else
                                            map.addMarker(new MarkerOptions()
                                                    .position(pos)
                                                    .title(result.get(j).getstopName())
                                                    .snippet(result.get(j).getstoptime1())
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));
                                        arrPOI.add(result.get(j).getrunID() + "/" + result.get(j).getstopName() + "/" + result.get(j).getstopId() + "/" + result.get(j).getcycle_day() + "/" + result.get(j).getstoptime1() + "/" + result.get(j).getpush());
                                    } else {
                                        int iResourceID;
                                        int iDirection;
                                        String tmpstr;
                                        tmpstr = result.get(j).getdirection();
                                        if( tmpstr.trim().equals("") )
                                            tmpstr = "0";
                                        if( result.get(j).getctype().equals("0") ) {//0.清運車
                                            if( result.get(j).getrunID().equals(click_run) ) {//EX:S001
                                                iDirection = Integer.parseInt(tmpstr);
                                                iResourceID = R.drawable.car01;
                                                switch (iDirection) {
                                                    case 2:
                                                        iResourceID = R.drawable.car02;
                                                        break;
                                                    case 3:
                                                        iResourceID = R.drawable.car03;
                                                        break;
                                                    case 4:
                                                        iResourceID = R.drawable.car04;
                                                        break;
                                                    case 5:
                                                        iResourceID = R.drawable.car05;
                                                        break;
                                                    case 6:
                                                        iResourceID = R.drawable.car06;
                                                        break;
                                                    case 7:
                                                        iResourceID = R.drawable.car07;
                                                        break;
                                                    case 8:
                                                        iResourceID = R.drawable.car08;
                                                        break;
                                                }
                                            } else {//無點選ICON
                                                iDirection = Integer.parseInt(tmpstr);
                                                iResourceID = R.drawable.dir1;
                                                switch (iDirection) {
                                                    case 2:
                                                        iResourceID = R.drawable.dir2;
                                                        break;
                                                    case 3:
                                                        iResourceID = R.drawable.dir3;
                                                        break;
                                                    case 4:
                                                        iResourceID = R.drawable.dir4;
                                                        break;
                                                    case 5:
                                                        iResourceID = R.drawable.dir5;
                                                        break;
                                                    case 6:
                                                        iResourceID = R.drawable.dir6;
                                                        break;
                                                    case 7:
                                                        iResourceID = R.drawable.dir7;
                                                        break;
                                                    case 8:
                                                        iResourceID = R.drawable.dir8;
                                                        break;
                                                }
                                            }
                                        } else {
                                            iDirection = Integer.parseInt(tmpstr);
                                            iResourceID = R.drawable.recycle1;
                                            switch (iDirection) {
                                                case 2:
                                                    iResourceID = R.drawable.recycle2;
                                                    break;
                                                case 3:
                                                    iResourceID = R.drawable.recycle3;
                                                    break;
                                                case 4:
                                                    iResourceID = R.drawable.recycle4;
                                                    break;
                                                case 5:
                                                    iResourceID = R.drawable.recycle5;
                                                    break;
                                                case 6:
                                                    iResourceID = R.drawable.recycle6;
                                                    break;
                                                case 7:
                                                    iResourceID = R.drawable.recycle7;
                                                    break;
                                                case 8:
                                                    iResourceID = R.drawable.recycle8;
                                                    break;
                                            }
                                        }
                                        //繪製車輛圖示
                                        Bitmap bmp = Bitmap.createBitmap(230, 200, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bmp);
                                        Paint paint = new Paint();
                                        paint.setColor(Color.WHITE);
                                        Paint tPaint = new Paint();
                                        tPaint.setColor(Color.BLACK);
                                        tPaint.setTextSize(36);
                                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), iResourceID), 10, 15, paint);
                                        tPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                        tPaint.setFakeBoldText(true);
                                        canvas.drawText(result.get(j).getcar_no(), 45, 50, tPaint);
                                        map.addMarker(new MarkerOptions()
                                                .position(pos)
                                                .title(result.get(j).getcar_no() + "(" + result.get(j).getcar_status() + ")")
                                                .snippet(result.get(j).getroute_name())
                                                .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                                        arrPOI.add("-1");//代表清運車
                                    }
                                }
                            }
                        }
                    } else {//以地址座標搜尋
                        // An empty LonlatStr means geocoding failed; a toast is shown and the map
                        // kept.
                        if (LonlatStr.isEmpty()) {
                            Toast.makeText(MainActivity.this, "搜尋不到，請重新輸入!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (map != null) {
                            map.clear();
                            map.setOnMarkerClickListener(MainActivity.this);
                            map.setOnMarkerDragListener(MainActivity.this);
                            // LonlatStr is "lat,lon", so the text before the comma is the latitude
                            // and the rest the longitude.
                            LatLng myP = new LatLng(Double.parseDouble(LonlatStr.substring(0, LonlatStr.indexOf(","))), Double.parseDouble(LonlatStr.substring(LonlatStr.indexOf(",") + 1, LonlatStr.length())));
                            map.addMarker(new MarkerOptions()
                                    .position(myP)
                                    .title(SearchTxt_tmp)
                                    .snippet("")
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
                                    .draggable(true));
                            // Same camera rule as the name search: only while times is at most 1.
                            if (times <= 1)
                                map.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(myP, 16));
                            // As in the other branches, the "top" entry follows the pin marker,
                            // keeping marker numbers and arrPOI indexes in step.
                            arrPOI.add("top");//代表現在位置

                            map.addCircle(new CircleOptions()
                                    .center(myP)
                                    .radius(Double.parseDouble(globalVariable.range))
                                    .strokeWidth(5)
                                    .strokeColor(getResources().getColor(R.color.maprange)));

                            // Unlike the name search, all returned entries belong to the single
                            // geocoded point, so the whole result is drawn.
                            for (int j = 0; j < result.size(); j++) {
                                //Add check 座標有值
                                if (!result.get(j).getstopLat().equals("")) {
                                    LatLng pos = new LatLng(Double.parseDouble(result.get(j).getstopLat()), Double.parseDouble(result.get(j).getstopLon()));
                                    if (result.get(j).gettype().equals("s")) {
                                        if( result.get(j).getstoptime1().indexOf("已清運") > 0 )//清運車以清運完畢
                                            map.addMarker(new MarkerOptions()
                                                    .position(pos)
                                                    .title(result.get(j).getstopName())
                                                    .snippet(result.get(j).getstoptime1())
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pass)));
                                        else
                                            map.addMarker(new MarkerOptions()
                                                    .position(pos)
                                                    .title(result.get(j).getstopName())
                                                    .snippet(result.get(j).getstoptime1())
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));
                                        arrPOI.add(result.get(j).getrunID() + "/" + result.get(j).getstopName() + "/" + result.get(j).getstopId() + "/" + result.get(j).getcycle_day() + "/" + result.get(j).getstoptime1() + "/" + result.get(j).getpush());
                                    } else {
                                        int iResourceID;
                                        int iDirection;
                                        String tmpstr;
                                        tmpstr = result.get(j).getdirection();
                                        if( tmpstr.trim().equals("") )
                                            tmpstr = "0";
                                        if( result.get(j).getctype().equals("0") ) {//0.清運車
                                            if( result.get(j).getrunID().equals(click_run) ) {//EX:S001
                                                iDirection = Integer.parseInt(tmpstr);
                                                iResourceID = R.drawable.car01;
                                                switch (iDirection) {
                                                    case 2:
                                                        iResourceID = R.drawable.car02;
                                                        break;
                                                    case 3:
                                                        iResourceID = R.drawable.car03;
                                                        break;
                                                    case 4:
                                                        iResourceID = R.drawable.car04;
                                                        break;
                                                    case 5:
                                                        iResourceID = R.drawable.car05;
                                                        break;
                                                    case 6:
                                                        iResourceID = R.drawable.car06;
                                                        break;
                                                    case 7:
                                                        iResourceID = R.drawable.car07;
                                                        break;
                                                    case 8:
                                                        iResourceID = R.drawable.car08;
                                                        break;
                                                }
                                            } else {//無點選ICON
                                                iDirection = Integer.parseInt(tmpstr);
                                                iResourceID = R.drawable.dir1;
                                                switch (iDirection) {
                                                    case 2:
                                                        iResourceID = R.drawable.dir2;
                                                        break;
                                                    case 3:
                                                        iResourceID = R.drawable.dir3;
                                                        break;
                                                    case 4:
                                                        iResourceID = R.drawable.dir4;
                                                        break;
                                                    case 5:
                                                        iResourceID = R.drawable.dir5;
                                                        break;
                                                    case 6:
                                                        iResourceID = R.drawable.dir6;
                                                        break;
                                                    case 7:
                                                        iResourceID = R.drawable.dir7;
                                                        break;
                                                    case 8:
                                                        iResourceID = R.drawable.dir8;
                                                        break;
                                                }
                                            }
                                        } else {
                                            iDirection = Integer.parseInt(tmpstr);
                                            iResourceID = R.drawable.recycle1;
                                            switch (iDirection) {
                                                case 2:
                                                    iResourceID = R.drawable.recycle2;
                                                    break;
                                                case 3:
                                                    iResourceID = R.drawable.recycle3;
                                                    break;
                                                case 4:
                                                    iResourceID = R.drawable.recycle4;
                                                    break;
                                                case 5:
                                                    iResourceID = R.drawable.recycle5;
                                                    break;
                                                case 6:
                                                    iResourceID = R.drawable.recycle6;
                                                    break;
                                                case 7:
                                                    iResourceID = R.drawable.recycle7;
                                                    break;
                                                case 8:
                                                    iResourceID = R.drawable.recycle8;
                                                    break;
                                            }
                                        }
                                        //繪製車輛圖示
                                        Bitmap bmp = Bitmap.createBitmap(230, 200, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bmp);
                                        Paint paint = new Paint();
                                        paint.setColor(Color.WHITE);
                                        Paint tPaint = new Paint();
                                        tPaint.setColor(Color.BLACK);
                                        tPaint.setTextSize(36);
                                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), iResourceID), 10, 15, paint);
                                        tPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                        tPaint.setFakeBoldText(true);
                                        canvas.drawText(result.get(j).getcar_no(), 45, 50, tPaint);

                                        map.addMarker(new MarkerOptions()
                                                .position(pos)
                                                .title(result.get(j).getcar_no() + "(" + result.get(j).getcar_status() + ")")
                                                .snippet(result.get(j).getroute_name())
                                                .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                                        arrPOI.add("-1");//代表清運車
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills infoWindow with the marker's title and snippet, turning each ";" into a line break
     * when the first ";" comes after position 0; infoWindow must already be inflated by
     * MyInfoWindowAdapter.
     */
    public void displayView(Marker marker) {
        TextView tv = (TextView) infoWindow.findViewById(R.id.ItemRouteNo);
        tv.setText(marker.getTitle());
        tv = (TextView) infoWindow.findViewById(R.id.ItemStopName);
        if (marker.getSnippet().toString().indexOf(";") > 0) {
            tv.setText(marker.getSnippet().replace(";", "\n"));
        } else
            tv.setText(marker.getSnippet());
    }

    /**
     * Looks up the clicked marker's arrPOI entry: a position or vehicle marker gets a plain
     * dialog, a stop gets a dialog to add it to favorites, view its route or cancel. Returning
     * true keeps the map from showing its own info window or moving the camera.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        //把點入圖示的id解析
        if (isFirst || arrPOI.size() > 1) {
            try {
                // The text after the first character of the marker id is read as a number and used
                // as the arrPOI index, so marker n must match arrPOI entry n; a non-numeric or
                // missing index throws into the empty catch and no dialog is shown.
                int PoiID = Integer.parseInt(marker.getId().substring(1, marker.getId().length()));
                final StringBuffer PoiInfo = new StringBuffer();
                pressed_id = PoiID;
                // pressed_id is kept for the route dialogs that showDialog builds later.
                updatedata = true;
                PoiInfo.append(arrPOI.get(PoiID));
                final String[] RouteInfo = PoiInfo.toString().split("/");
                // "top" and "-1" entries carry no route fields; the dialog shows the marker title
                // and, when non-blank, its snippet.
                if (PoiInfo.toString().trim().equals("top") || PoiInfo.toString().trim().equals("-1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(marker.getTitle());
                    if (marker.getSnippet() != null && marker.getSnippet().trim().equals("") == false)
                        builder.setMessage(marker.getSnippet());
                    builder.setPositiveButton(
                            "取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Storing the run id makes the refresh started below draw that run's vehicles
                    // with the car icons.
                    click_run = RouteInfo[0];
                    String strTxt = marker.getTitle();
                    // The title is cut at its first comma when that comma comes after the first
                    // character.
                    if (strTxt.indexOf(",") > 0)
                        strTxt = strTxt.substring(0, strTxt.indexOf(","));
                    builder.setTitle(strTxt);
                    builder.setCancelable(false);
                    builder.setNeutralButton("加入我的最愛", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Several comma-separated run ids mean the stop is shared, so a
                            // multi-choice dialog lets the user pick runs; a single run is added
                            // through a direct prompt.
                            if (RouteInfo[0].indexOf(",") > 0) {
                                showDialog(ADD_CHOICE_DIALOG);
                            } else {
                                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MainActivity.this);
                                // customer_type "0" asks whether arrival alerts are wanted: Yes
                                // adds with an alert, No adds without, Cancel adds nothing. Other
                                // types ask only whether to add. The message is the time text up
                                // to its first comma.
                                if (customer_type.equals("0")) {
                                    confirmBuilder.setTitle("是否需要到站提醒?").setMessage(RouteInfo[4].substring(0, RouteInfo[4].indexOf(",")))
                                            .setPositiveButton(
                                                    "是", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Record fields 0, 1, 2, 3 and 5 give run id, stop
                                                            // name, stop id, cycle and push; field 4, the time
                                                            // text, is not stored.
                                                            AddMyFavorite(true, RouteInfo[0], RouteInfo[1], RouteInfo[2], RouteInfo[3], RouteInfo[5]);
                                                        }
                                                    })
                                            .setNeutralButton(
                                                    "否", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            AddMyFavorite(false, RouteInfo[0], RouteInfo[1], RouteInfo[2], RouteInfo[3], RouteInfo[5]);
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    "取消", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            updatedata = true;
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                                } else {
                                    confirmBuilder.setTitle("是否加入我的最愛?").setMessage(RouteInfo[4].substring(0, RouteInfo[4].indexOf(",")))
                                            .setNeutralButton(
                                                    "是", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            AddMyFavorite(false, RouteInfo[0], RouteInfo[1], RouteInfo[2], RouteInfo[3], RouteInfo[5]);
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    "取消", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            updatedata = true;
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                                }


                            }
                        }
                    });
                    // View: a shared stop opens the single-choice run dialog; a single run opens
                    // StopTimeSearch for customer_type "0", otherwise CarRoute, with the run, stop
                    // and route name taken from the record.
                    builder.setNegativeButton("查看", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (RouteInfo[0].indexOf(",") > 0) {
                                showDialog(SING_CHOICE_DIALOG);
                            } else {
                                if (customer_type.equals("0")) {
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, StopTimeSearch.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("runId", RouteInfo[0]);
                                    bundle.putString("routeName", RouteInfo[4].substring(0, RouteInfo[4].indexOf(",")));
                                    // The cycle text is passed with a label prefix; status_id "0"
                                    // and an empty car_no are fixed here.
                                    bundle.putString("recycle", "回收日:" + RouteInfo[3]);
                                    bundle.putString("status_id", "0");
                                    bundle.putString("stopName", RouteInfo[1]);
                                    bundle.putString("push", RouteInfo[5]);
                                    bundle.putString("car_no", "");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, CarRoute.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("RunId", RouteInfo[0]);
                                    bundle.putString("StopId", RouteInfo[2]);
                                    bundle.putString("stopName", RouteInfo[1]);
                                    bundle.putString("runName", RouteInfo[4].substring(0, RouteInfo[4].indexOf(",")));
                                    bundle.putString("car_no", "");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                    builder.setPositiveButton(
                            "取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            } catch (Exception e) {

            }
            // The refresh runs right after the dialog is shown, while it is still open.
            if (updatedata)//更新前端資料
                new queryTask().execute();
        }
        return true;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Builds the dialog for the given id; unknown ids return null. The view and add dialogs read
     * the arrPOI entry at pressed_id, which must be a stop record with six "/" fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case SING_CHOICE_DIALOG: {//查看
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("查看");

                final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();

                // Example: fields "R1,R2/S,S/10,11/c1,c2/RouteA,A;RouteB,B/1,0" give run ids R1
                // and R2, labels A and B and route names RouteA and RouteB. Each field must hold
                // at least as many comma or semicolon parts as there are run ids.
                String[] fields = arrPOI.get(pressed_id).toString().split("/");
                String[] chicerun = fields[0].split(","); //RunId
                String chiceArray[] = new String[chicerun.length];
                String[] chiceArrayRunName = fields[4].split(";"); //runName
                String[] chiceArrayRunId = new String[chicerun.length];
                String[] chiceArrayCycle = fields[3].split(",");//回收日
                String[] chiceArrayStopName = fields[1].split(",");//站牌名
                String[] chiceArrayStopId = fields[2].split(",");
                String[] chiceArrayRunName2 = new String[chicerun.length];
                String[] chiceArrayRunLabel = new String[chicerun.length];
                String[] chiceArrayPush = fields[5].split(","); //1 push 0 no_push

                for (int i = 0; i < chicerun.length; i++) {
                    chiceArrayRunName2[i] = chiceArrayRunName[i].split(",")[0];
                    chiceArrayRunLabel[i] = chiceArrayRunName[i].split(",")[1];
                    chiceArrayRunId[i] = chicerun[i];
                    chiceArrayCycle[i] = chiceArrayCycle[i];
                    chiceArrayStopName[i] = chiceArrayStopName[i];
                    chiceArray[i] = chiceArrayStopId[i];
                    chiceArrayPush[i] = chiceArrayPush[i];
                }
                // The listener starts at 0, matching the preselected first row, so confirming
                // without a tap picks run 0.
                choiceListener.which = 0;
                builder.setSingleChoiceItems(chiceArrayRunLabel, 0, choiceListener);
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmed run is the last row the user tapped.
                        int pos = choiceListener.getWhich();
                        if (customer_type.equals("0")) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, StopTimeSearch.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("runId", chiceArrayRunId[pos]);
                            bundle.putString("routeName", chiceArrayRunName2[pos]);
                            bundle.putString("recycle", "回收日:" + chiceArrayCycle[pos]);
                            bundle.putString("status_id", "0");
                            bundle.putString("stopName", chiceArrayStopName[pos]);
                            bundle.putString("push", chiceArrayPush[pos]);
                            bundle.putString("car_no", "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, CarRoute.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("RunId", chiceArrayRunId[pos]);
                            bundle.putString("StopId", chiceArray[pos]);
                            bundle.putString("stopName", chiceArrayStopName[pos]);
                            bundle.putString("runName", chiceArrayRunName2[pos]);
                            bundle.putString("car_no", "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
                builder.setNegativeButton(
                        "取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case SELECT_CHOICE_DIALOG: {// 設定搜尋範圍

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("設定範圍");

                final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();

                // Choosable radii as strings; the chosen one is saved to the "range" preference.
                final String[] rangeOptions = {"50", "100", "200", "300", "400", "500"};
                choiceListener.which = 0;
                // The preselected row follows the current range, e.g. "300" preselects index 3; a
                // value not in the list preselects index 2, "200".
                int index = 2;
                if (Integer.valueOf(globalVariable.range) == 300) {
                    index = 3;
                } else if (Integer.valueOf(globalVariable.range) == 400) {
                    index = 4;
                } else if (Integer.valueOf(globalVariable.range) == 500) {
                    index = 5;
                } else if (Integer.valueOf(globalVariable.range) == 50) {
                    index = 0;
                } else if (Integer.valueOf(globalVariable.range) == 100) {
                    index = 1;
                } else if (Integer.valueOf(globalVariable.range) == 200) {
                    index = 2;
                }

                builder.setSingleChoiceItems(rangeOptions, index, choiceListener);
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int pos = choiceListener.getWhich();
                        // The chosen radius goes to globalVariable, which later queries and
                        // circles read, and is stored so onCreate restores it; queryTask then
                        // refreshes with it.
                        MainActivity.this.globalVariable.range = rangeOptions[pos];
                        SharedPreferences.Editor editor = settingsActivity.edit();
                        // 記錄range
                        editor.putString("range", MainActivity.this.globalVariable.range);

                        editor.commit();
                        Toast.makeText(MainActivity.this, "範圍設定為:" + rangeOptions[pos], Toast.LENGTH_SHORT).show();
                        new queryTask().execute();
                    }
                });
                builder.setNegativeButton(
                        "取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case ADD_CHOICE_DIALOG: {//加入最愛
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("加入我的最愛");

                // Same record fields as the single-choice dialog; each run gets a checkbox
                // labelled with its route name.
                String[] arrayRunStopItem = arrPOI.get(pressed_id).toString().split("/");
                String[] arrayRunID3 = arrayRunStopItem[0].split(",");
                String[] arrayRunName = arrayRunStopItem[4].split(";");
                String[] arrayStopName3 = arrayRunStopItem[1].split(",");
                String[] arrayCycle3 = arrayRunStopItem[3].split(",");
                String[] arrayStopID3 = arrayRunStopItem[2].split(",");
                String[] arrayPush = arrayRunStopItem[5].split(",");
                // One flag per run id; only the first starts checked.
                boolean[] ItemsChecked = new boolean[ arrayRunID3.length ];

                //預設只勾選第一條路線
                for( int i=0; i< ItemsChecked.length; i++ ) {
                    if( i==0 )
                        ItemsChecked[i] = true;
                    else
                        ItemsChecked[i] = false;
                }

                final String[] chiceArrayRunId = new String[arrayRunID3.length];
                final String[] chiceArrayCycle = new String[arrayRunID3.length];
                final String[] chiceArrayRunName = new String[arrayRunID3.length];
                final String[] chiceArrayStopName = new String[arrayRunID3.length];
                final String[] chiceArrayStopId = new String[arrayRunID3.length];
                final String[] chiceArrayPush = new String[arrayRunID3.length];

                for (int i = 0; i < arrayRunID3.length; i++) {
                    chiceArrayRunName[i] = arrayRunName[i].split(",")[0];
                    chiceArrayRunId[i] = arrayRunID3[i];
                    chiceArrayCycle[i] = arrayCycle3[i];// 出車日
                    chiceArrayStopName[i] = arrayStopName3[i];//站牌名
                    chiceArrayStopId[i] = arrayStopID3[i];
                    chiceArrayPush[i] = arrayPush[i];
                }
                builder.setMultiChoiceItems(chiceArrayRunName, ItemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void  onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Ticks are kept in ItemsChecked, which the confirm handlers read.
                        ItemsChecked[which] = isChecked;
                    }
                });

                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With nothing checked a toast is shown; otherwise, like the single-stop
                        // prompt, customer_type "0" asks about arrival alerts and every checked
                        // run is added through AddMyFavorite.
                        int isSelect = 0;
                        for(int p=0;p<ItemsChecked.length;p++){
                            if(ItemsChecked[p])
                            isSelect=1;
                        }
                        if (isSelect == 0) {
                            Toast.makeText(MainActivity.this, "請至少選擇一條路線!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MainActivity.this);
                        if (customer_type.equals("0")) {
                            // The prompt shows the first run's stop name.
                            confirmBuilder.setTitle("是否需要到站提醒?").setMessage(chiceArrayStopName[0])
                                    .setPositiveButton(
                                            "是", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    for(int q=0;q<ItemsChecked.length;q++)
                                                    {
                                                        if (ItemsChecked[q]){
                                                            AddMyFavorite(true, chiceArrayRunId[q], chiceArrayStopName[q], chiceArrayStopId[q], chiceArrayCycle[q], chiceArrayPush[q]);
                                                        }
                                                    }
                                                }
                                            })
                                    .setNeutralButton(
                                            "否", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    for(int q=0;q<ItemsChecked.length;q++)
                                                    {
                                                        if (ItemsChecked[q]){
                                                            AddMyFavorite(false, chiceArrayRunId[q], chiceArrayStopName[q], chiceArrayStopId[q], chiceArrayCycle[q], chiceArrayPush[q]);
                                                        }
                                                    }
                                                }
                                            })
                                    .setNegativeButton(
                                            "取消", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                        } else {
                            confirmBuilder.setTitle("是否加入我的最愛?").setMessage(chiceArrayStopName[0])
                                    .setNeutralButton(
                                            "是", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    for(int q=0;q<ItemsChecked.length;q++)
                                                    {
                                                        if (ItemsChecked[q]){
                                                            AddMyFavorite(false, chiceArrayRunId[q], chiceArrayStopName[q], chiceArrayStopId[q], chiceArrayCycle[q], chiceArrayPush[q]);
                                                        }
                                                    }
                                                }
                                            })
                                    .setNegativeButton(
                                            "取消", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                        }
                    }
                });
                builder.setNegativeButton(
                        "取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Each managed dialog is removed once prepared, so every showDialog builds a fresh one
        // through onCreateDialog that reflects the current pressed_id or range.
        switch (id) {
            case SING_CHOICE_DIALOG:
                removeDialog(id);// 先remove,再重新onCreate
                break;
            case SELECT_CHOICE_DIALOG:
                removeDialog(id);
                //强制加载，必须，否则第二次key的查询为前者存储的值
                break;
            case ADD_CHOICE_DIALOG:
                removeDialog(id);
                break;
        }
    }

    /**
     * Saves a favorite stop record runId/stopName/stopId/cycle/flag in "MyFavoriteStop2" and, when
     * flag is true, sends an arrival alert add request for runId and stopId. An identical record
     * is not added twice.
     */
    private void AddMyFavorite(boolean flag, String runId, String stopName, String stopId, String cycle, String push) {

        // The alert request runs in the background while the preference is written at once, so a
        // failing server call does not stop the local save.
        if (flag) {
            AddDBTask regTask = new AddDBTask();
            try {
                regTask.execute(new String[]{runId + "," + stopId});
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The fifth field is "1" with an alert; without one it is "2" when push is "False" and
        // customer_type is "1", and "0" otherwise, so push "True" without an alert gives "0".
        String cycle_final = "1";
        if( !flag )
        {
            if( "False".equals(push) && "1".equals(customer_type) )
                cycle_final = "2";
            else
                cycle_final = "0";
        }

        //加入到[MyFavoriteStop2]欄位
        SharedPreferences settings = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
        String NameList = settings.getString("MyFavoriteStop2", "");
        // The search wraps the list and the record in ";" so only whole records match; a stored
        // "A/x/1/c/0" blocks the same record but not "A/x/1/c/1".
        if(NameList.trim().equals(""))
            NameList = runId + "/" + stopName + "/" + stopId + "/" + cycle + "/" + cycle_final;
        else
        if( (";" + NameList + ";").indexOf(";" + runId + "/" + stopName + "/" + stopId + "/" + cycle + "/" + cycle_final + ";") <  0 )
            NameList += ";" + runId + "/" + stopName + "/" + stopId + "/" + cycle + "/" + cycle_final;
        SharedPreferences.Editor editor = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE).edit();
        editor.putString("MyFavoriteStop2", NameList);
        editor.commit();

    }

    /**
     * Posts an empty JSON body to the arrival alert add service for the "runId,stopId" pair in
     * req[0]; returns "200" after a successful response and "0" otherwise, logging exceptions.
     */
    public class AddDBTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... req) {
            String status = "0";
            // req[0] must contain a comma; the run part is list[0] and the stop part list[1].
            String list[] = req[0].split(",");
            //將到站提醒設定寫入DB
            String query = "device=" + URLEncoder.encode(deviceID) + "&run=" + list[0] + "&stop=" + list[1] + "&key=1";
            // device is URL-encoded while run and stop ids are sent as they are, with key fixed to
            // 1.
            String http = website_name + "/xml/AppArrivalAlertAdd.ashx?" + query;

            OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MainActivity.this);

            try
            {
                RequestBody formBody = RequestBody.create("", JSON);
                Request request = new Request.Builder()
                        .url(http)
                        .post(formBody)
                        .header("User-Agent", "Mozilla/5.0 (Android)")
                        .build();

                // try-with-resources closes the response whatever the outcome.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        status = "200";
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("API_ERROR", "AddDBTask failed: " + e.toString());
            }
            return status;
        }
    }

    /**
     * Sends an arrival alert add request for RunId and StopId on a new thread without waiting; the
     * key uses the same hourly formula as queryTask.
     */
    public void doSetObject(String RunId, String StopId) throws JSONException {
        Calendar ct = Calendar.getInstance();
        int keyDate = (ct.get(Calendar.YEAR) * ct.get(Calendar.HOUR_OF_DAY) + (ct.get(Calendar.MONTH) + 1)) * 10000 + 1000;
        String query = "device=" + URLEncoder.encode(deviceID) + "&run=" + RunId + "&stop=" + StopId + "&key=" + keyDate;
        String http = website_name + "/xml/AppArrivalAlertAdd.ashx?" + query;

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MainActivity.this);
                try
                {
                    RequestBody formBody = RequestBody.create("", JSON);
                    Request request = new Request.Builder()
                            .url(http)
                            .post(formBody)
                            .header("User-Agent", "Mozilla/5.0 (Android)")
                            .build();

                    // The response is only closed to release the connection; failures are only
                    // logged.
                    Response response = client.newCall(request).execute();
                    if (response != null) {
                        response.close();
                    }
                }
                catch (Exception e)
                {
                    Log.e("API_ERROR", "doSetObject failed: " + e.toString());
                }
            }
        }).start();
    }

    @Override
    public void onMarkerDrag(Marker arg0) {
    }

    /**
     * After a pin drag, searches around the drop point through the drag branch of queryTask and
     * lets its first drawing recenter on it.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        is_move = true;
        times = 0;
        //抓出地圖上的經緯度
        move_lon = marker.getPosition().longitude;
        // These coordinates drive every query in drag mode until the next text search.
        move_lat = marker.getPosition().latitude;
        new queryTask().execute();

    }

    @Override
    public void onMarkerDragStart(Marker arg0) {

    }

    //取清運車位置
    public List<Stop> getBusList() {
        // Fetches stops and vehicles around the position in stopStr and parses them; returns an
        // empty list when the request fails or throws. It blocks, so updateStat runs it on a
        // worker thread.
        List<Stop> stops = new ArrayList<Stop>();
        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(MainActivity.this);

        try {
            String url = website_name + "/XML/AppRangeStop.ashx?" + stopStr;

            Request request = new Request.Builder()
                    .url(url.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    InputStream is = response.body().byteStream();
                    InputSource inputSource = new InputSource(is);

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    XMLReader xr = spf.newSAXParser().getXMLReader();
                    StopXMLHandler myXMLHandler = new StopXMLHandler();
                    xr.setContentHandler(myXMLHandler);
                    xr.parse(inputSource);

                    // Only a successful response with a body replaces the empty list.
                    stops = myXMLHandler.getParsedData();
                } else {
                    Log.e("API_ERROR", "getBusList response failed: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e("API_ERROR", "getBusList Exception: " + e.toString());
        }
        return stops;
    }

    public List<PoiSearchList> getPoiList() {
        // Runs the name search with the text box contents and returns the parsed POIs, or an empty
        // list on any error. Unlike queryTask, the parser opens the URL itself through the
        // InputSource system id rather than through the OkHttp client, and the name has no city
        // prefix.
        List<PoiSearchList> pois = new ArrayList<PoiSearchList>();
        try {
            Calendar ct = Calendar.getInstance();
            int keyDate = ((ct.get(Calendar.YEAR) * ct.get(Calendar.HOUR_OF_DAY)) + ct.get(Calendar.MONTH) + 1) * 10000 + 1000;

            String query = "name=" + URLEncoder.encode(et.getText().toString().trim(), "UTF-8") + "&device=" + deviceID + "&customer_id=" + CID + "&key=" + keyDate;
            String url = website_name + "/XML/AppPoiSearch.ashx?" + query;
            InputSource inputSource;
            inputSource = new InputSource(url);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xr = spf.newSAXParser().getXMLReader();
            xr.setFeature("http://xml.org/sax/features/allow-java-encodings", true);
            PoiXMLHandler myXMLHandler = new PoiXMLHandler();
            xr.setContentHandler(myXMLHandler);
            xr.parse(inputSource);

            pois = myXMLHandler.getParsedData();

        } catch (Exception e) {
        }
        return pois;
    }

    private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
        /**
         * Last non-negative index passed to onClick; starts at 0.
         */
        private int which = 0;

        /**
         * Single-choice rows pass their row index; negative values, which DialogInterface uses for
         * its buttons, are ignored.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0)
                this.which = which;
        }

        public int getWhich() {
            return which;
        }
    }

    /**
     * onPause and onDestroy remove whichever listener this field holds when they run.
     */
    public LocationListener getMyLocationListener() {
        return multiListener;
    }

    /**
     * Replaces the listener used by later requestLocationUpdates and removeUpdates calls.
     */
    public void setMyLocationListener(LocationListener myLocationListener) {
        this.multiListener = myLocationListener;
    }

    /**
     * requestLocationUpdates needs a listener; all four callbacks are empty, so position changes
     * are not used.
     */
    private LocationListener multiListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    };

    /**
     * Reads stored push records for this device and, when there are any, shows each title and time
     * on their own lines in one dialog.
     */
    private void AlertMsg() {
        String replymsg = "";
        //取出推播紀錄
        List<replyrecord> list = new showMsg().ReadShowMsg(this, deviceID, website_name);

        // Nothing is shown when there are no records.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                replymsg += "\n" + list.get(i).gettitle() + "\n" + list.get(i).getntime();
            }
            new AlertDialog.Builder(this).setTitle("推播紀錄")
                    .setMessage(replymsg)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    //每30秒重新查詢一次
    private Runnable CountdownTimer = new Runnable() {
        // Refresh timer: without an active connection it shows a toast and does not reschedule, so
        // refreshing stops until onCreate posts it again; otherwise it counts the tick, starts
        // queryTask and reschedules itself.
        public void run() {
            if (!haveInternet()) {
                Toast.makeText(MainActivity.this, "請連上網路!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    times++;
                    new queryTask().execute();
                    // Rescheduling comes after execute, so an exception from execute ends the
                    // repeating.
                    handler.postDelayed(this, 30000);
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the timer and location updates before the activity goes away.
        handler.removeCallbacks(CountdownTimer);
        if (mLocationManager != null)
            mLocationManager.removeUpdates(multiListener);
        super.onDestroy();
        // finish() here lets the navigation buttons close the screen by calling onDestroy
        // directly.
        finish();
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Info window adapter built on the stop_info_window layout; its constructor inflates
     * infoWindow, which displayView needs.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        MyInfoWindowAdapter() {
            infoWindow = getLayoutInflater()
                    .inflate(R.layout.stop_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Each call refills the same infoWindow view for the marker being shown.
            displayView(marker);
            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker arg0) {
            // Returning null from getInfoWindow makes the map draw its default frame around the
            // view from getInfoContents.
            return null;
        }
    }

}
