/*
 * Shows one bus stop on a map together with the route line, the other stops and the live vehicles
 * of the chosen route, all loaded from a web service. onCreate reads the stop and route from the
 * launching intent, asks for the map and starts a UdnRssTask. A handler runnable then starts a new
 * task after 2 seconds and reposts itself every 30 seconds as long as each check finds a network.
 * Each task fetches the route geometry through getRunList and the stop detail XML on a worker
 * thread, then onPostExecute redraws markers and polylines on the UI thread. Marker taps fetch
 * arrival text for the tapped stop on a plain thread and post it back to the info window.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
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

@SuppressWarnings("deprecation")
public class StopRoute extends Activity implements OnMapReadyCallback {

	private GoogleMap map;
    MapFragment mapFragment;
	private ImageButton ImageArrival, ImageFavorite, ImageStop, ImageAbout,
			ImageMore;
	/**
	 * Filled from the intent extras in onCreate. lat and lon are the stop position and must be
	 * numeric strings, since setUpMap and onPostExecute parse them. stopStr keeps the query string
	 * of the latest detail request.
	 */
	String stop_id = "", stop_name = "", RunId = "", lon = "", lat = "",
			stopStr = "", STime = "";
	private ImageView imageinfo, ImageCar;
	private TextView tv;
	/**
	 * The first three values come from the application object and go into every request URL.
	 * car_lon and car_lat stay empty until onPostExecute draws a vehicle, and then hold the last
	 * vehicle drawn, which the ImageCar button centers on.
	 */
	private String website_name = "", deviceID = "", CID = "", car_lon = "", car_lat = "";
	/**
	 * Route name from the intent. onPostExecute draws only vehicles whose route name equals it
	 * exactly.
	 */
	String SelName = "";
	private Handler handler = new Handler();
	ArrayList<LatLng> linepoints = null;
	/**
	 * Counts timer-driven refreshes. It is 0 for the task started in onCreate, and the camera
	 * jumps to the stop only at that value, so later refreshes keep the user's view.
	 */
	int times = 0;
	/**
	 * Route-time text of the last "s" entry in a result, with commas turned into spaces. Every
	 * stop marker drawn in that refresh uses it as its snippet.
	 */
	String show_data = "";
	private Marker selected_marker = null;
	/**
	 * Holds two kinds of key: car number plus "_" plus drawable id for composed vehicle icons, and
	 * the bare resource id for getIcon. Nothing is ever removed, so it grows with each distinct
	 * car and direction pair for the life of the activity.
	 */
	private HashMap<String, com.google.android.gms.maps.model.BitmapDescriptor> iconCache = new HashMap<>();

	/**
	 * Reset to empty lists on each successful onPostExecute, but not filled there.
	 */
	private ArrayList<HashMap<String, String>> listItem, listCarItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.stop_route);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The application object must be GlobalVariable, or this cast throws ClassCastException.
		final GlobalVariable globalvariable = (GlobalVariable) getApplicationContext();
		website_name = globalvariable.website_name;
		deviceID = globalvariable.deviceID;
		CID = globalvariable.cid;

		ImageArrival = (ImageButton) findViewById(R.id.Imagestop1);
		ImageFavorite = (ImageButton) findViewById(R.id.Imagestop2);
		ImageStop = (ImageButton) findViewById(R.id.Imagestop3);
		ImageAbout = (ImageButton) findViewById(R.id.Imagestop4);
		ImageMore = (ImageButton) findViewById(R.id.Imagestop5);
		imageinfo = (ImageView) findViewById(R.id.Itemruninfo);
		ImageCar = (ImageView) findViewById(R.id.ItemCarCenter);

		// ====== 初始化設定 Google Play/Map ======
		if (map == null) {
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}else {
			setUpMap();
		}

		MapsInitializer.initialize(this);
		// ====== 結束 ======

		ImageArrival.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ImageFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StopRoute.this, MyFavorite.class);
				startActivity(intent);
				// onDestroy here removes the pending refresh and calls finish, so the opened
				// screen replaces this one.
				onDestroy();
			}
		});

		ImageStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StopRoute.this, MainActivity.class);
				startActivity(intent);
				onDestroy();
			}
		});

		ImageAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StopRoute.this, ShowRoute.class);
				startActivity(intent);
				onDestroy();
			}
		});

		ImageMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				PopupMenu popupMenu = new PopupMenu(StopRoute.this, view);

				popupMenu.getMenuInflater().inflate(R.menu.popupmenu,
						popupMenu.getMenu());

				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {

								switch (item.getItemId()) {

								case R.id.menu1:
									popupMenu.dismiss();
									item.setChecked(true);

									Intent intent1 = new Intent();
									intent1.setClass(StopRoute.this,
											ReplyInsert.class);
									startActivity(intent1);
									onDestroy();
									break;

								case R.id.menu2:
									popupMenu.dismiss();
									item.setChecked(true);
									Intent intent2 = new Intent();
									intent2.setClass(StopRoute.this,
											UseGuide.class);
									startActivity(intent2);
									onDestroy();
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

		imageinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDestroy();
			}
		});

		ImageCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until a vehicle has been drawn. It uses the same zoom 16 as the
				// stop view.
				if ((!car_lon.equals("")) && (!car_lat.equals(""))) {
					double myLatitude = Double.parseDouble(car_lat);
					double myLongitude = Double.parseDouble(car_lon);
					LatLng location = new LatLng(myLatitude, myLongitude);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
				}
			}
		});

		tv = (TextView) findViewById(R.id.stopName);
		// The extras must carry these keys. StopLat and StopLon are parsed later without a
		// fallback in setUpMap.
		Bundle bundle = this.getIntent().getExtras();

		stop_name = bundle.getString("StopName");
		stop_id = bundle.getString("StopId");
		lon = bundle.getString("StopLon");
		lat = bundle.getString("StopLat");
		STime = bundle.getString("StopSTime");

		RunId = bundle.getString("RunId");

		SelName = bundle.getString("RouteName");

		tv.setText(stop_name);

		// This first task runs with times at 0. The timer's first run, 2 seconds later, raises
		// times to 1 before starting its own task.
		new UdnRssTask().execute(stop_id);

		// Removing first leaves at most one pending copy of the runnable in the queue.
		handler.removeCallbacks(CountdownTimer);
		handler.postDelayed(CountdownTimer, 2000);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		setUpMap();
	}

	/**
	 * Needs a ready map. It throws NumberFormatException if the stop coordinates are not numbers,
	 * since nothing here catches it.
	 */
	private void setUpMap() {
		// 顯示放大縮小控制鈕
		map.getUiSettings().setZoomControlsEnabled(true);
		// 插入右上角我的位置按鈕
		map.getUiSettings().setMyLocationButtonEnabled(true);

		double myLatitude = Double.parseDouble(lat);
		double myLongitude = Double.parseDouble(lon);
		LatLng location = new LatLng(myLatitude, myLongitude);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));

		map.setInfoWindowAdapter(new MyInfoWindowAdapter());
	}

	/**
	 * getInfoWindow returns null, so the map keeps its default window frame and fills it with the
	 * view from getInfoContents. The marker title goes into the route-number field and the snippet
	 * into the stop-name field.
	 */
	private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoContents(Marker markerItem) {
			View v = getLayoutInflater().inflate(R.layout.stop_info_window, null);

			TextView tvName = (TextView) v.findViewById(R.id.ItemRouteNo);
			tvName.setText(markerItem.getTitle());

			TextView tvCity = (TextView) v.findViewById(R.id.ItemStopName);
			tvCity.setText(markerItem.getSnippet());

			return v;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	private class MyOnItemClickListener implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long arg3) {
		}
	}

	/**
	 * Makes a blocking network call, so it must run off the main thread; doInBackground is its
	 * caller. It returns an empty list on a non-success response or any exception, and the key
	 * parameter is fixed at 1.
	 */
	public List<RunList> getRunList() {
		List<RunList> list = new ArrayList<>();
		
		// --- 1. 準備 OkHttpClient ---
		OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(StopRoute.this);
		
		try {
			int key = 1;
			// --- 2. 準備 URL ---
			String Url1 = website_name + "/xml/apprunline.ashx?run=" + RunId + "&key=" + key;

			// --- 3. 建立請求 (使用 Builder 模式) ---
			okhttp3.Request request = new Request.Builder()
					.url(Url1)
					.header("User-Agent", "Mozilla/5.0 (Android)") // 模擬瀏覽器的 Header
					.build();

			// --- 4. 執行請求並用 try-with-resources 自動管理 response 資源 ---
			try (okhttp3.Response response = client.newCall(request).execute()) {

				// --- 5. 檢查請求是否成功 ---
				if (response.isSuccessful() && response.body() != null) {

					// --- 6. 從 OkHttp 的響應中獲取 byteStream ---
					InputStream isr = response.body().byteStream();
					InputSource mysrc = new InputSource(isr);

					// --- 7. XML 解析 ---
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// Turning off external entities stops the parser from loading outside
					// resources named in the document.
					spf.setNamespaceAware(true);
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();

					RunXMLHandler myXMLHandler = new RunXMLHandler();
					xr.setContentHandler(myXMLHandler);
					xr.parse(mysrc);

					// --- 8. 從 XML Handler 中取出最終結果 ---
					list = myXMLHandler.getParsedData();
					
				} else {
					// 處理請求失敗的情況
					Log.e("API_ERROR", "getRunList response code: " + response.code());
				}
			}
			
		} catch (Exception e) {
			// 處理所有可能的錯誤 (網路、解析等)
			Log.e("API_ERROR", "getRunList Exception: " + e.toString());
		}
		
		return list;
	}

	/**
	 * Takes the stop id as its only parameter. It also acts as the map's marker click listener, so
	 * taps are matched against the stop list of the task that drew the map last.
	 */
	public class UdnRssTask extends AsyncTask<String, Integer, List<StopRouteList>>
			implements GoogleMap.OnMarkerClickListener {
		List<StopRouteList> result;
		List<RunList> runList = new ArrayList<>();
		// Each task builds its own stop list and line count on the worker thread. onPostExecute
		// and onMarkerClick, on the UI thread, read those of the task that drew the map.
		ArrayList<HashMap<String, Object>> listItem1 = new ArrayList<>();
		int line_count = 0;

		@SuppressWarnings({"resource", "unchecked"})
		@Override
		protected List<StopRouteList> doInBackground(String... params) {
			result = new ArrayList<>();

			// --- 1. 準備 OkHttpClient ---
			OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(StopRoute.this);
			
			try {
				// 取得路線列表
				if (runList.size() == 0) {
					runList = getRunList();
				}

				// Copies each route entry into a map. For attrs "0", "1", "s", "s", line_count
				// ends at 2, and the drawing loop treats the first two entries as line points.
				int runCount = runList.size();
				for (int i = 0; i < runCount; i++) {
					HashMap<String, Object> item = new HashMap<>();
					item.put("ItemType", runList.get(i).getattr());
					item.put("ItemStopLon", runList.get(i).getlon());
					item.put("ItemStopLat", runList.get(i).getlat());
					item.put("ItemStopId", runList.get(i).getstopid());
					item.put("ItemStopName", runList.get(i).getname());
					item.put("ItemStopColor", runList.get(i).getstopcolor());
					listItem1.add(item);

					// line_count counts every entry whose attr is not "s". onPostExecute reads it
					// when splitting line points from stops.
					if (!runList.get(i).getattr().equals("s")) {
						line_count++;
					}
				}

				// 產生 stopStr
				Calendar systemTime = Calendar.getInstance();
				int month = systemTime.get(Calendar.MONTH) + 1;
				int year = systemTime.get(Calendar.YEAR);
				int hour = systemTime.get(Calendar.HOUR_OF_DAY);
				// Worked example: at hour 0 in month 3 the year term is zero, so key = (0 + 3) *
				// 10000 + 1000 = 31000. The largest year-times-hour values still fit in an int
				// after the multiply.
				int key = (year * hour + month) * 10000 + 1000;

				// params[0] is the stop id passed to execute.
				stopStr = "stop=" + params[0] + "&device=" + deviceID + "&customer_id=" + CID + "&key=" + key;

				String Url = website_name + "/XML/Appstopdetailinfo.ashx?" + stopStr;
				Log.e("http_request", Url);

				// --- 使用 OkHttp 建立請求 ---
				okhttp3.Request request = new Request.Builder()
						.url(Url.trim())
						.header("User-Agent", "Mozilla/5.0 (Android)")
						.build();

				// --- 4. 執行請求 ---
				try (okhttp3.Response response = client.newCall(request).execute()) {
					if (response.isSuccessful() && response.body() != null) {
						// --- 5. 從 OkHttp 獲取 byteStream ---
						InputStream isr = response.body().byteStream();

						// --- 6. XML 解析 ---
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();

						StopRouteXMLHandler myXMLHandler = new StopRouteXMLHandler();
						xr.setContentHandler(myXMLHandler);

						InputSource mysrc = new InputSource(isr);
						xr.parse(mysrc);

						// --- 7. 從 Handler 取出最終結果 ---
						result = myXMLHandler.getParsedData();
					} else {
						Log.e("API_ERROR", "Response failed: " + response.code());
						result = null; // a failed load keeps what is drawn
					}
				}

			} catch (Exception e) {
				Log.e("API_ERROR", "doInBackground 發生錯誤: " + e.toString());
				e.printStackTrace();
				result = null; // a failed load keeps what is drawn
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(List<StopRouteList> result) {
			// When map is still null the whole redraw is skipped. The next refresh tries again.
			if (result != null) {
				listItem = new ArrayList<>();
				listCarItem = new ArrayList<>();

				// 直接使用 map 添加 Marker
				if (map != null) {
					// 清空舊的標記
					map.clear();
					MapsInitializer.initialize(StopRoute.this);

					for (int index = 0; index < result.size(); index++) {
						// ====== 要 get 哪個 Pin ======
						StopRouteList item = result.get(index);
						// Non-"s" entries are vehicles and are drawn only for the selected route.
						// The "s" entries set show_data, and since each one overwrites it, the
						// last "s" entry wins.
						if (!item.gettype().equals("s")) {
							if (SelName.equals(item.getRouteName())) {
								try {
									String posLat = item.getlat();
									String posLon = item.getlon();
									// An empty lon with a valid lat throws in parseDouble, and the
									// empty catch below drops that vehicle without a marker.
									if (posLat != null && posLon != null && !posLat.isEmpty()) {

										car_lon = posLon;
										car_lat = posLat;

										// 現在位置
										double carLatitude = Double.parseDouble(posLat);
										double carLongitude = Double.parseDouble(posLon);
										LatLng location = new LatLng(carLatitude, carLongitude);

										// ====== 車輛圖示 ======
										String dir = item.getdirection();
										if (dir == null || dir.trim().equals("")) {
											dir = "0";
										}
										// Example: direction "3" picks index 3, the third
										// direction icon. Both 0 and 1 map to the first icon,
										// values outside 0 to 8 fall back to it, and a non-numeric
										// value throws, so that vehicle is skipped.
										int k = Integer.parseInt(dir);

										int icon;
										// A ctype of "0" picks the dir icon set, and any other
										// value picks the recycle set.
										if (item.getctype().equals("0")) {
											int [] iconArray = {R.drawable.dir1, R.drawable.dir1, R.drawable.dir2, R.drawable.dir3, R.drawable.dir4,
													R.drawable.dir5, R.drawable.dir6, R.drawable.dir7, R.drawable.dir8};
											icon = (k >= 0 && k <= 8) ? iconArray[k] : R.drawable.dir1;
										}else {
											int [] iconArray = {R.drawable.recycle1, R.drawable.recycle1, R.drawable.recycle2, R.drawable.recycle3, R.drawable.recycle4,
													R.drawable.recycle5, R.drawable.recycle6, R.drawable.recycle7, R.drawable.recycle8};
											icon = (k >= 0 && k <= 8) ? iconArray[k] : R.drawable.recycle1;
										}

										String carNo = item.getcarno();
										// Example: a car numbered A12 heading in direction 3 uses
										// the key "A12_" plus the id of dir3. A new direction
										// makes a new entry, while a repeat reuses the composed
										// bitmap.
										String cacheKey = carNo + "_" + icon;

										if (!iconCache.containsKey(cacheKey)) {
											// 建立新的 Bitmap（寬 x 高）
											int width = 200; // 可依據文字長度調整
											int height = 100;
											// Uses a 200 by 100 canvas, with the icon drawn at
											// offset (10, 15) and the car number's text baseline
											// at (45, 50), to the right of the icon.
											Bitmap markerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
											Canvas canvas = new Canvas(markerBitmap);

											// 畫筆設定
											Paint paint = new Paint();
											paint.setColor(Color.BLACK); // 文字顏色
											paint.setTextSize(36);       // 文字大小
											paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // 粗體
											paint.setFakeBoldText(true); // 再加強筆畫

											// 畫圖示
											Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), icon);
											if (iconBmp != null) {
												canvas.drawBitmap(iconBmp, 10, 15, null);
												iconBmp.recycle(); // 釋放記憶體
											}

											// 畫文字（放在圖示右側）
											canvas.drawText(carNo, 45, 50, paint);

											// 快取結果
											// markerBitmap is not recycled: the cached descriptor draws from it on this and later refreshes.
											iconCache.put(cacheKey,com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerBitmap));
										}

										// 使用快取 Marker
										map.addMarker(new MarkerOptions()
												.position(location)
												.title(carNo)
												.icon(iconCache.get(cacheKey))
										);
									}
								} catch (Exception e) {
								}
							}
						} else {
							// ====== 要 get 哪個 Pin ======
							show_data = result.get(index).getRoutetime()
									.replace(",", " ");
						}
					}

					// Runs only on the first load, while times is 0. Parse failures are ignored,
					// so the camera then stays where it is.
					try {
						// 首次載入時將鏡頭移到站點位置
						double stopLatitude = Double.parseDouble(lat);
						double stopLongitude = Double.parseDouble(lon);
						LatLng location = new LatLng(stopLatitude, stopLongitude);
						if (times == 0) {
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									location, 16));
						}
					} catch (Exception e) {
					}

					// ====== 畫路線 ======
					PolylineOptions po = new PolylineOptions();
					// listItem1 was built in doInBackground from the same task's runList, so the
					// line always matches the stops listed there.
					for (int i = 0; i < listItem1.size(); i++) {
						try {
							HashMap<String, Object> item = listItem1.get(i);

							// 安全地從 Map 中獲取所有值
							String itemType = String.valueOf(item.get("ItemType"));
							String itemLat = String.valueOf(item.get("ItemStopLat"));
							String itemLon = String.valueOf(item.get("ItemStopLon"));

							// --- 前 line_count 筆為路線點 ---
							if (i <= line_count - 1) {
								if ((!itemLat.equals("")) && (!itemLon.equals(""))) {
									po.add(new LatLng(Double.parseDouble(itemLat),
											Double.parseDouble(itemLon)));
									// An entry of type "1" closes the segment. Types
									// "0","0","1","0","1" give two polylines, of 3 and 2 points.
									// The next segment does not start at the closing point, and
									// points after the last "1" are never added to the map.
									if (itemType.equals("1")) {
										po.width(10);
										po.color(getResources().getColor(
												R.color.mapline));
										map.addPolyline(po);
										po = new PolylineOptions();
									}
								}
								continue;
							}

							// --- 其餘為站點 ---
							if ((itemLat.equals("")) || (itemLat.equals("null"))) {
								continue;
							}

							double markerLatitude = Double.parseDouble(itemLat);
							double markerLongitude = Double.parseDouble(itemLon);
							LatLng markerLocation = new LatLng(markerLatitude, markerLongitude);

							String markerTitle = String.valueOf(item.get("ItemStopName"));
							String markerId = String.valueOf(item.get("ItemStopId"));

							int icon;
							// The queried stop gets the top3 icon and has its info window reopened
							// on every refresh, and it is stored so marker taps can replace it.
							if (stop_id.equals(markerId)) {
								// (目前查詢的站點，同時記錄為 selected_marker)
								BitmapDescriptor bmp = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.top3);
								MarkerOptions opt = new MarkerOptions()
										.position(markerLocation).title(markerTitle)
										.snippet(show_data).icon(bmp);
								Marker m = map.addMarker(opt);
								selected_marker = m; // 儲存參考

								if (times <= 1) {
									m.showInfoWindow();
								} else {
									if (selected_marker != null) {
										selected_marker.showInfoWindow();
									}
								}
							} else {
								// (這是一般的站點 Marker)
								String stopColor = String.valueOf(item.get("ItemStopColor"));
								// A stop color of "y" picks the stop icon. Anything else,
								// including "null", picks stop_pass.
								icon = stopColor.equals("y") ? R.drawable.stop : R.drawable.stop_pass;
								
								map.addMarker(new MarkerOptions().position(markerLocation).title(markerTitle).snippet(show_data)
										.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(icon)));
							}
						} catch (Exception e) {
						}
					}
					// Registering this task replaces the previous listener, so taps read the
					// newest listItem1.
					map.setOnMarkerClickListener(this);
				}
			}
		}

		// --- 標記點擊事件 ---
		@Override
		public boolean onMarkerClick(final Marker marker) {
			final String title = marker.getTitle();
			String stopId = "0";
			// Markers are matched to stops by title, and the first stop with that name wins. A
			// vehicle marker, titled by car number, normally finds no match and keeps stopId at "0".
			for (int i = 0; i < listItem1.size(); i++) {
				// Example: stops A, B, A give stop A the id of the first A.
				if (listItem1.get(i).get("ItemStopName").toString().equals(title)) {
					stopId = listItem1.get(i).get("ItemStopId").toString();
					break;
				}
			}

			// Stop taps use key 0 rather than the time-based key of doInBackground, and run the
			// request on a new thread because it blocks.
			if (!stopId.equals("0")) {
				final String final_stop_id = stopId;
				// 啟動背景執行緒
				new Thread(new Runnable() {
					public void run() {
						// 1. 準備好 OkHttpClient 和 URL
						OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(StopRoute.this);
						int key = 0;
				
						try {
							String stopStr2 = "stop=" + final_stop_id + "&device="
									+ deviceID + "&customer_id=" + CID + "&key=" + key;
				
							String Url = website_name + "/XML/Appstopdetailinfo.ashx?" + stopStr2;
							okhttp3.Request request = new Request.Builder()
									.url(Url)
									.header("User-Agent", "Mozilla/5.0 (Android)")
									.build();
				
							// 3. 執行請求並用 try-with-resources 管理 response
							try (okhttp3.Response response = client.newCall(request).execute()) {
								if (response.isSuccessful() && response.body() != null) {
									// 4. XML 解析
									InputStream isr = response.body().byteStream();
									InputSource mysrc = new InputSource(isr);
									SAXParserFactory spf = SAXParserFactory.newInstance();
									spf.setNamespaceAware(true);
									spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
									spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									SAXParser sp = spf.newSAXParser();
									XMLReader xr = sp.getXMLReader();
									StopRouteXMLHandler myXMLHandler = new StopRouteXMLHandler();
									xr.setContentHandler(myXMLHandler);
									xr.parse(mysrc);
									List<StopRouteList> result = myXMLHandler.getParsedData();
									// Used when the response has no "s" entry. Otherwise the last
									// "s" entry's route time wins, with commas replaced by spaces.
									String snippet = "暫無即時資訊";
									for (int i = 0; i < result.size(); i++) {
										if (result.get(i).gettype().equals("s"))
											snippet = result.get(i).getRoutetime().replace(",", " ");
									}

									// 跳回主執行緒更新 UI
									final String finalSnippet = snippet;
									// Marker calls must run on the UI thread. If the request fails
									// or throws, the info window is not opened for that tap.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											marker.setSnippet(finalSnippet);
											marker.showInfoWindow();
											selected_marker = marker;
										}
									});
								}
							}
						} catch (Exception e) {
							Log.e("API_ERROR", "StopRoute onMarkerClick error: " + e.toString());
						}
					}
				}).start();
			} else {
				// Vehicle markers, and titles that match no stop, show their current snippet at
				// once without a request.
				marker.showInfoWindow();
				selected_marker = marker;
			}
			// Returning true consumes the tap, so the map skips its default centering and info
			// window and shows only what this method opens.
			return true;
		}
	}

	/**
	 * When offline it shows a toast and does not repost itself, so periodic refreshing stops for
	 * this screen.
	 */
	private Runnable CountdownTimer = new Runnable() {
		public void run() {
			if (!haveInternet()) {
				Toast.makeText(StopRoute.this, "請連上網路!", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					// Incremented before the task starts, so every timer-driven task sees times at
					// 1 or more, and the camera stays where the user left it.
					times++;
					new UdnRssTask().execute(stop_id);
					handler.postDelayed(CountdownTimer, 30000); // 30秒更新一次
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Expects a list of maps keyed ItemRouteName and ItemRouteTime, and reuses row views through
	 * ViewHolder tags.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<HashMap<String, String>> list;
		private LayoutInflater mInflater;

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

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			final View view;
			if (convertView == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.stop_route_list, null);

				holder.ItemRouteName = (TextView) view
						.findViewById(R.id.ItemRouteName);
				holder.ItemRouteTime = (TextView) view
						.findViewById(R.id.ItemArrivalTime);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// A row missing either key throws NullPointerException at toString.
			holder.ItemRouteName.setText("" + list.get(position).get("ItemRouteName").toString());
			holder.ItemRouteTime.setText("" + list.get(position).get("ItemRouteTime").toString());

			return view;
		}

	}

	public final class ViewHolder {
		public TextView ItemRouteName;
		public TextView ItemRouteTime;
	}

	/**
	 * Returns one shared descriptor per resource id. The bare numeric keys cannot clash with
	 * vehicle keys, which always contain "_".
	 */
	private BitmapDescriptor getIcon(int resId) {
		String cacheKey = String.valueOf(resId);
		if (!iconCache.containsKey(cacheKey)) {
			iconCache.put(cacheKey, BitmapDescriptorFactory.fromResource(resId));
		}
		return iconCache.get(cacheKey);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onLocationChanged(Location location) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * True only when there is an active network, and it is both connected and available.
	 */
	private boolean haveInternet() {
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		if (info == null || !info.isConnected())
			result = false;
		else {
			if (!info.isAvailable())
				result = false;
			else
				result = true;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// finish runs after the callback is removed, so the handler posts no further refresh once
		// the screen is closing.
		super.onDestroy();
		// The refresh chain ends with the screen.
		handler.removeCallbacks(CountdownTimer);

		finish();
	}

	/**
	 * Each record adds its title and its time, each on its own line after a newline, so the
	 * message opens with a blank line. The dialog appears only when at least one record is
	 * returned.
	 */
	private void AlertMsg() {

		String title;
		showMsg ShowMsg = new showMsg();
		List list;
		list = ShowMsg.ReadShowMsg(this, deviceID, website_name);
		if (list.size() > 0) {
			String message = "";
			for (int i = 0; i < list.size(); i++) {
				title = ((replyrecord) list.get(i)).gettitle();
				message = message + "\n" + title;
				message = message + "\n" + ((replyrecord) list.get(i)).getntime();
			}
			new AlertDialog.Builder(this)
					.setTitle("推播紀錄")
					.setMessage(message)
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();

								}
							}).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AlertMsg();
	}
}
