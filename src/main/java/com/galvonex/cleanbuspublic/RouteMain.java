/*
 * Main route-list screen: it restores or asks for a customer area, loads that area's routes from
 * the server and lists them under trash-day headers, then reloads them every 30 seconds. The
 * "MyCustomerID" preference holds a comma-joined record (id, name, title and optionally lon and
 * lat). onCreate reads it, and the area pickers write it, both feeding globalVariable and cID.
 * UdnRssTask calls getBusList on a worker thread, then on the UI thread builds a new MyAdapter and
 * arrPOI side by side, so a tapped list position maps to its route record. CustomerTask fetches
 * the area list when none is stored or the list is still empty on a tap, then opens the picker
 * itself.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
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

public class RouteMain extends Activity {
	private ContextWrapper context;
	private GlobalVariable globalVariable;
	String SelRoute = "";
	String SelBranch = "";
	String SelName = "";
	String SelCnt = "";
	/**
	 * Request code for the stop detail screen; onActivityResult matches it to reload the routes
	 * when that screen returns.
	 */
	private final int STOP_INFO = 1; 
	/**
	 * Static, so every RouteMain instance shares it; each onCreate overwrites it from
	 * globalVariable.
	 */
	private static String deviceID = "";
	private String website_name;
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	/**
	 * Reassigned from the worker thread on every UdnRssTask run with the latest getBusList result.
	 */
	private List<Routes> routeList = new ArrayList<Routes>();
	/**
	 * Filled only by CustomerTask.onPostExecute when it gets a non-empty result; while it is
	 * empty, both area pickers start a new fetch instead of showing rows.
	 */
	private List<Customer> customerList = new ArrayList<Customer>();
	List<AppConfig> lsb;
	SharedPreferences settingsActivity;
	SimpleAdapter listItemAdapter = null;
	String list_title;
	private ImageButton ImageArrival;
	private ImageButton ImageFavorite;
	private ImageButton ImageStop;
	private ImageButton ImageAbout;
	private ImageButton ImageOther;
	private ImageView ImageSel;
	ListView listall;
	private String android_id = "";
	private String cID = "";
	private String customer_name = "";
	private TextView main_title;
	private String titleStr = "";
	/**
	 * First visible row, saved when scrolling stops and restored after each reload, so the
	 * 30-second refresh does not jump back to the top.
	 */
	private int scrolledPosition = 0;
	/**
	 * Dialog id for the managed picker in onCreateDialog; it shares the value 1 with STOP_INFO,
	 * but dialog ids and request codes are matched in separate places.
	 */
	private final int SING_CHOICE_DIALOG = 1;
	/**
	 * Built during field initialization on the main thread, so CountdownTimer runs on the main
	 * thread and may touch views and start AsyncTasks.
	 */
	private Handler handler = new Handler();
	/**
	 * Indices into the loaded route list where a header was inserted, each prefixed by a comma,
	 * for example ",0,2".
	 */
	private String groupStr = "";
	Boolean isSet = false;
	/**
	 * Runs parallel to the adapter rows: "-1" for each header and an eight-field record
	 * (runId;routeNo;routeName;recycleDay;carStatus;statusId;push;carNo) for each route, so an
	 * adapter position indexes it directly.
	 */
	ArrayList<String> arrPOI = new ArrayList<String>();
	private final OkHttpClient client = new OkHttpClient();

	private boolean overlayAlertShown = false;
	private boolean isWarningDialogShowing = false;
    String best;
	private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;

  	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		switch (requestCode) { 
		    // When the stop screen returns, routes reload at once and the timer restarts; removing
		    // the callback first keeps a single pending post, since each timer run reposts itself.
		    case STOP_INFO:
			    new UdnRssTask().execute();
				handler.removeCallbacks(CountdownTimer);
				handler.postDelayed(CountdownTimer, 30000);
				break; 
		} 
	 } 		
     
    @Override 
    protected void onRestart() {
    	super.onRestart();
    	return;
    } 
	
    /**
     * Permissions are requested first, then the bottom buttons are wired, the stored area is
     * restored or the area list fetched, and routes load if a network is present; on a first
     * launch both the privacy dialog and the area picker can appear.
     */
    @Override
    public void onCreate(Bundle b) {
    	super.onCreate(b);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_route_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The cast requires GlobalVariable to be the app's Application class; it carries
        // website_name, the device ids and the chosen customer between screens.
        globalVariable = (GlobalVariable) getApplicationContext();
         			
		// 請求權限
        requestLocationPermission();
        website_name = globalVariable.website_name;
		deviceID	 = globalVariable.deviceID;
		android_id   = globalVariable.android_id;
		
	    ImageArrival = (ImageButton) this.findViewById(R.id.ImageButton1);
	    ImageFavorite = (ImageButton) this.findViewById(R.id.ImageButton2);
	    ImageStop = (ImageButton) this.findViewById(R.id.ImageButton3);
	    ImageAbout = (ImageButton) this.findViewById(R.id.ImageButton4);
	    ImageOther = (ImageButton) this.findViewById(R.id.ImageButton5);
	    ImageSel =(ImageView) this.findViewById(R.id.ItemSel);
	    listall = (ListView) findViewById(R.id.listall);
	    main_title = (TextView) findViewById(R.id.tvTitle);
	    
        // ImageButton
	    ImageArrival.setImageResource(R.drawable.arrivaling_stop_pressed);
        ImageFavorite.setImageResource(R.drawable.my_favorite_normal);
        ImageStop.setImageResource(R.drawable.bus_stop_normal);
        ImageAbout.setImageResource(R.drawable.about_normal);

        ImageArrival.setOnClickListener(new OnClickListener(){
       	//即將到站
       	 	public void onClick(View arg0) {        		
       	 	}
       	});       
          
        ImageFavorite.setOnClickListener(new OnClickListener(){
         	//我的最愛
	      	public void onClick(View arg0) {        		
	      		Intent favorite=new Intent();
	      		favorite.setClass(RouteMain.this, MyFavorite.class);
	      		startActivity(favorite);
	      		// Each navigation button starts its screen and then calls onDestroy here directly,
	      		// which removes the refresh timer and finishes this activity.
	      		RouteMain.this.onDestroy();
	      	}
	    });
          
        ImageStop.setOnClickListener(new OnClickListener(){
          	//清運指南
  			public void onClick(View arg0) {        		
		       	Intent mainpage=new Intent();
		       	mainpage.setClass(RouteMain.this, MainActivity.class);
		       	startActivity(mainpage);
		       	RouteMain.this.onDestroy();
  			}
        });
          
        ImageAbout.setOnClickListener(new OnClickListener(){
        	//關於
       	  	public void onClick(View arg0) {        		
       	  		Intent about=new Intent();
       	  		about.setClass(RouteMain.this, ShowRoute.class);
       	  		startActivity(about);
       	  		RouteMain.this.onDestroy();
       	  	}
        });
          
        ImageOther.setOnClickListener(new OnClickListener(){
            //功能選單
        	public void onClick(View v) {
       	  		//創建彈出式菜單對象
				    final PopupMenu popupMenu = new PopupMenu(RouteMain.this, v);

			        // menu1 opens ReplyInsert and menu2 opens UseGuide, each closing this screen
			        // the same way; any other item is consumed without action by the final return
			        // true.
			        popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());

			        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					    @Override
					    public boolean onMenuItemClick(MenuItem item) {
				             switch (item.getItemId()) {
				                case R.id.menu1:
				                    popupMenu.dismiss();
			                        item.setChecked(true);
			                        Intent intent = new Intent();
		     	       				intent.setClass(RouteMain.this, ReplyInsert.class);
		     	       				startActivity(intent);
		     	       				RouteMain.this.onDestroy();
				                    return true;
				                case R.id.menu2:				                
				                    popupMenu.dismiss();
				                    item.setChecked(true);
			                        Intent webView = new Intent();
			                        webView.setClass(RouteMain.this, UseGuide.class);
			                        startActivity(webView);
			                        RouteMain.this.onDestroy();
				                    return true;
				            }
		                     return true;
		                }  
		            }); 	
		        popupMenu.show();     
        	}
       });
          
       // All persisted state lives in the private "MyCleanBusPublic" preferences file; whether
       // MyCustomerID is empty decides between restoring the area and fetching the area list.
       settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
       String customerID = settingsActivity.getString("MyCustomerID", "");
       String MyFavoriteStop = settingsActivity.getString("MyFavoriteStop", "");
       String MyFavoriteRoute = settingsActivity.getString("MyFavoriteRoute", "");
       String MyFavoriteStop2 = settingsActivity.getString("MyFavoriteStop2", "");
       String MyFavoriteRoute2 = settingsActivity.getString("MyFavoriteRoute2", "");
       String checkprivacy = settingsActivity.getString("checkprivacy", "");
       // checkprivacy stays empty until the accept or decline button is pressed, so the privacy
       // dialog reappears on every launch until then.
       if (checkprivacy.isEmpty()) {
    	   showCustomDialog();
       }
       
       if (!customerID.isEmpty()) {
    	   // MyCustomerID is id,name,title[,lon,lat], and the first three characters of the name
    	   // become the city; for example "7,AbcDefg,Title,121.5,25.0" gives cid "7", city "Abc",
    	   // lon "121.5" and lat "25.0". The value needs at least three fields and a name of three
    	   // or more characters, and more than three fields means five.
    	   String[] MyCustomerID = customerID.split(",");
    	   globalVariable.cid = MyCustomerID[0];    
    	   globalVariable.customer_name = MyCustomerID[1];
    	   globalVariable.customer_title = MyCustomerID[2];
    	   globalVariable.customer_city = MyCustomerID[1].substring(0,3);
    	   if (MyCustomerID.length > 3) {
    		   globalVariable.clon = MyCustomerID[3];
    		   globalVariable.clat = MyCustomerID[4];
    	   }
    	   cID = MyCustomerID[0];
       }
       else {
				// With no stored area, the server is asked to delete every arrival alert for this
				// device, the second favorite stop and route are cleared, and the area list is
				// fetched.
				String deleteUrl = website_name + "/xml/AppArrivalAlertDelete.ashx?stop=all&key=100&device=" + URLEncoder.encode(deviceID);

				// The delete call runs on a plain thread because Android forbids network I/O on
				// the main thread; its outcome is only logged and nothing waits for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 1. 建立 OkHttpClient 物件
						OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(RouteMain.this);

						try {
							// 2. 設定請求 Body (以空 Body 進行 POST)
							MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
							// The parameters travel in the query string, so the POST carries an
							// empty JSON-typed body.
							RequestBody body = RequestBody.create("", mediaType);

							// 3. 建立 Request (含 RequestBody，故使用 .post())
							Request request = new Request.Builder()
									.url(deleteUrl)
									.post(body)
									.header("User-Agent", "Mozilla/5.0 (Android)")
									.build();

							// 4. 執行並釋放資源 (try-with-resources)
							try (Response response = client.newCall(request).execute()) {
								if (response.isSuccessful()) {
									Log.d("API_SUCCESS", "已成功刪除舊有的提醒紀錄");
								} else {
									Log.e("API_ERROR", "刪除失敗，錯誤碼: " + response.code());
								}
							}

						} catch (Exception e) {
							Log.e("API_ERROR", "執行 AppArrivalAlertDelete 發生異常: " + e.toString());
						}
					}
				}).start();
			// commit writes synchronously; any exception is swallowed so startup goes on.
			try{
					SharedPreferences.Editor editor = settingsActivity.edit();				
					editor.putString("MyFavoriteStop2", "");
					editor.putString("MyFavoriteRoute2", "");
					editor.commit();
					}
					catch(Exception e){}
			   //無契約客戶 直接在程式中取得契約客戶畫面
		       new CustomerTask().execute();		  
	   }
       
       // customer_title must be non-null for this equals call; after a restore it shows the stored
       // title.
       if (!globalVariable.customer_title.equals("")) {
    	   main_title.setText(globalVariable.customer_title);   	   
       }
           	
	    // Without a network the first load and the timer are both skipped, and the list stays
	    // empty until an area is confirmed or a stop screen returns.
	    if (!haveInternet()) {
			   Toast.makeText(RouteMain.this, "請連上網路!", Toast.LENGTH_SHORT).show();
		} else {
			   new UdnRssTask().execute();		       
			   handler.removeCallbacks(CountdownTimer);		
		       handler.postDelayed(CountdownTimer, 30000);
		}   
	  
	    // Tapping the area indicator reopens the picker, fetching the area list first if it is
	    // still empty.
	    ImageSel.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {	
        		isSet = false;
        		tryShowCustomerDialog();

        	}
    	});


}

	/**
	 * While the list is empty this only starts a fetch; CustomerTask opens the picker on success,
	 * so the user need not tap again.
	 */
	private void tryShowCustomerDialog() {
		if (customerList == null || customerList.size() == 0) {
			Toast.makeText(this, "正在取得區域清單，請稍候...", Toast.LENGTH_SHORT).show();

			// 重新執行客戶抓取任務
			new CustomerTask().execute();
		} else {
			// 清單已有資料，直接彈出
			showCustomerSelectionDialog();
		}
	}

	/**
	 * Parallel arrays get one slot per customer, so the selected row index picks the matching id,
	 * title, coordinates and type together.
	 */
	private void showCustomerSelectionDialog() {
		// 1. 建立 AlertDialog.Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("設定區域");

		// 2. 準備數據陣列
		final String[] chiceArray = new String[customerList.size()];
		final String[] chiceArrayId = new String[customerList.size()];
		final String[] chiceArrayTitle = new String[customerList.size()];
		final String[] chiceArrayLon = new String[customerList.size()];
		final String[] chiceArrayLat = new String[customerList.size()];
		final String[] chiceArrayType = new String[customerList.size()];

		// The row whose id equals cID is preselected; when none matches, including an empty cID,
		// row 0 is.
		int currentIndex = 0;
		for (int i = 0; i < customerList.size(); i++) {
			chiceArray[i] = customerList.get(i).getcname();
			chiceArrayId[i] = customerList.get(i).getcId();
			chiceArrayTitle[i] = customerList.get(i).getctitle();
			chiceArrayLon[i] = customerList.get(i).getclon();
			chiceArrayLat[i] = customerList.get(i).getclat();
			chiceArrayType[i] = customerList.get(i).getctype();

			// 判斷目前選中的索引
			if (cID.equals(customerList.get(i).getcId())) {
				currentIndex = i;
			}
		}

		// 3. 使用選定的 Listener (注意：必須使用官方 DialogInterface)
		final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
		// Seeding the listener means pressing OK without touching a row confirms the preselected
		// row, not row 0.
		choiceListener.which = currentIndex; // 初始化預設勾選

		builder.setSingleChoiceItems(chiceArray, currentIndex, choiceListener);

		// 4. 設置確定按鈕
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 取得使用者選取的索引
				int selectedIndex = choiceListener.getWhich();
				// The city is the first three characters of the name, so names must have at least
				// three; "AbcDefg" gives "Abc".
				String selectedName = chiceArray[selectedIndex];

				main_title.setText(chiceArrayTitle[selectedIndex]);

				globalVariable.cid = chiceArrayId[selectedIndex];
				globalVariable.customer_title = chiceArrayTitle[selectedIndex];
				globalVariable.customer_city = selectedName.substring(0, 3);
				globalVariable.customer_name = selectedName;
				globalVariable.clon = chiceArrayLon[selectedIndex];
				globalVariable.clat = chiceArrayLat[selectedIndex];
				globalVariable.customer_type = chiceArrayType[selectedIndex];
				cID = globalVariable.cid;

				// 儲存設定
				SharedPreferences.Editor editor = settingsActivity.edit();
				// Written in the same comma order onCreate parses, always with lon and lat, so a
				// restart takes the five-field branch; a comma inside any field would shift every
				// later field when read back.
				editor.putString("MyCustomerID", chiceArrayId[selectedIndex] + "," +
						selectedName + "," +
						chiceArrayTitle[selectedIndex] + "," +
						chiceArrayLon[selectedIndex] + "," +
						chiceArrayLat[selectedIndex]);
				// commit finishes writing before the reload below starts; the reload uses the new
				// cID at once.
				editor.commit();

				// 重新整理路線
				new UdnRssTask().execute();
			}
		});

		// 5. 設置取消按鈕
		builder.setNegativeButton("取消", (dialog, which) -> {
			dialog.dismiss();
		});

		// 顯示 Dialog
		builder.show();
	}

	/**
	 * Consent dialog: the first two buttons open external pages and close it without recording a
	 * choice, the third stores checkprivacy "1" and the fourth "0". Either stored value is
	 * non-empty, which keeps onCreate from showing it again; closing with Back also records
	 * nothing.
	 */
	private void showCustomDialog() {
		// One editor is shared by the accept and decline buttons; each commits only its own value.
		SharedPreferences.Editor editor = settingsActivity.edit();
		// 創建一個LayoutInflater來從XML加載自定義布局
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_four_buttons, null);

		// 通過自定義布局創建一個AlertDialog
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(view)
				.create();

		// 設置自定義布局中的按鈕監聽器
		Button button1 = (Button) view.findViewById(R.id.button1);
		Button button2 = (Button) view.findViewById(R.id.button2);
		Button button3 = (Button) view.findViewById(R.id.button3);
		Button button4 = (Button) view.findViewById(R.id.button4);

		button1.setOnClickListener(v -> {
			// 處理按鈕1的點擊事件
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/PAGE/privacy.html")));
			dialog.dismiss();
		});

		button2.setOnClickListener(v -> {
			// 處理按鈕2的點擊事件
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/PAGE/personal.html")));
			dialog.dismiss();
		});

		button3.setOnClickListener(v -> {
			// 處理按鈕3的點擊事件
			editor.putString("checkprivacy", "1");
			editor.commit();
			dialog.dismiss();
		});

		button4.setOnClickListener(v -> {
			editor.putString("checkprivacy", "0");
			editor.commit();
			dialog.dismiss();
		});

		// 顯示對話框
		dialog.show();
	}

	 
	 @Override 
	 public void onStart() { 
		 super.onStart();
	 }

	/**
	 * 顯示螢幕覆蓋警告
	 */
	private void showOverlayWarning(String topAppPackage) {
		// The positive button opens the system screen for the draw-over-other-apps permission,
		// scoped to this app by the package: URI.
		new AlertDialog.Builder(this)
				.setTitle("安全警告")
				.setMessage("檢測到螢幕覆蓋應用 ，請關閉其他應用程式的螢幕覆蓋功能以繼續使用。")
				.setPositiveButton("前往設定", (dialog, which) -> {
					// 跳轉到螢幕覆蓋權限設定
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				})
				.setNegativeButton("取消", null)
				.show();
	}


	/**
	 * Managed-dialog version of the same area picker as showCustomerSelectionDialog. With an empty
	 * customerList it starts a fetch and returns null, so nothing is shown on that call.
	 */
	@Override  
     protected Dialog onCreateDialog(int id) {  
         Dialog dialog = null;  //定義返回值
         switch(id) { 
             case SING_CHOICE_DIALOG:   
                 // 對話框屬性及控件
                 AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
                 singleChoiceDialog.setTitle("設定區域");

             	 //取得契約車廠資訊
            	 ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
            	 
 		    	 //無契約客戶 直接在程式中取得契約客戶畫面
                 if (customerList.size() == 0) {
             		// The fetch is asynchronous, so the arrays below are still built from the
             		// empty list and no dialog is created here; a successful fetch opens the
             		// picker through CustomerTask.
             		new CustomerTask().execute(); 
            	 }
                 
 		    	 final String[] chiceArray = new String[customerList.size()];               
 		    	 final String[] chiceArrayId = new String[customerList.size()];
 		    	 final String[] chiceArrayTitle = new String[customerList.size()];
 		    	 final String[] chiceArrayLon = new String[customerList.size()];
 		    	 final String[] chiceArrayLat = new String[customerList.size()];
 		    	 final String[] chiceArrayType = new String[customerList.size()];
				int which = 0;
     
 		    	 for (int i=0; i<customerList.size(); i++) {     		    		 
 		    		 chiceArray[i] = customerList.get(i).getcname();
 		        	 chiceArrayId[i] = customerList.get(i).getcId(); 
 		        	 chiceArrayTitle[i] = customerList.get(i).getctitle();
					chiceArrayLon[i] = customerList.get(i).getclon();
					chiceArrayLat[i] = customerList.get(i).getclat();
					chiceArrayType[i] = customerList.get(i).getctype();
     
 		    		 
 			    	 // Same preselection rule as the other picker: the row whose id equals cID,
 			    	 // otherwise row 0.
 			    	 if(cID.equals(customerList.get(i).getcId())) {
 			    		 which = i;
 			    	 }
 		    	 }
 		    	 
 		    	 choiceListener.which = which;
 		    	 
                 singleChoiceDialog.setSingleChoiceItems(chiceArray,
                 				which, choiceListener);
                 singleChoiceDialog.setPositiveButton("確定",
      	        		new DialogInterface.OnClickListener() {
      	        			public void onClick(DialogInterface dialog, int buttonId) {
      	        				 // buttonId is the button id (BUTTON_POSITIVE, a negative value), so
      	        				 // the row index comes from the listener.
      	        				 int which = choiceListener.getWhich();
         			    		 String selectedName = chiceArray[which];
                   	   
                   	   			 // Unlike showCustomerSelectionDialog, this path also shows the
                   	   			 // chosen name in a toast.
                   	   			 Toast.makeText(RouteMain .this, selectedName , Toast.LENGTH_SHORT).show();

                   	   			 main_title.setText(chiceArrayTitle[which]);
                   	   
                   	        	 globalVariable.cid = chiceArrayId[which];
                   	        	 globalVariable.customer_title = chiceArrayTitle[which];  
                   	        	 globalVariable.customer_city = selectedName.substring(0,3);
                   	        	 globalVariable.customer_name = selectedName;  
								 globalVariable.clon = chiceArrayLon[which];
								 globalVariable.clat = chiceArrayLat[which];
								 globalVariable.customer_type = chiceArrayType[which];
                   	        	 cID = globalVariable.cid;
                   	        	 
                   	   			SharedPreferences.Editor editor = settingsActivity.edit();
                   	   			
                   	   			editor.putString("MyCustomerID", chiceArrayId[which] +","+ selectedName +","+ chiceArrayTitle[which]
												+","+ chiceArrayLon[which]+","+ chiceArrayLat[which]
										 );
                   	   			editor.commit(); 
                   	   			UdnRssTask task = new UdnRssTask();
								task.execute();           	   
      	        			}
      	        		}
        		 	); 
                 
                 isSet = false;
             
                 if (customerList.size() > 0 ) {
         	    	 dialog = singleChoiceDialog.create();
                 }
         
                 break;  
         }
         return dialog;  
     }  
          
     @Override  
     public void onPrepareDialog(int id, Dialog dialog) {  
         switch (id) {  
        
             case SING_CHOICE_DIALOG:  
                // 移除對話框，下次顯示時重新建立
            	 removeDialog(id);
            	 break;
		 }  
     }  

     /**
      * Remembers the last row tapped in a single-choice list; negative values such as button ids
      * are ignored, so only row indices are kept.
      */
     private class ChoiceOnClickListener implements DialogInterface.OnClickListener {  
         private int which = 0;  
          
         public void onClick(DialogInterface dialog, int which) {  
             if (which >= 0) {
            	 this.which = which;             
             }
         }  
              
         public int getWhich() {  
             return which;  
         }  
     }  
 						  
	/**
	 * Grant results are not handled; the screen goes on the same way whether or not the
	 * permissions were granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Collects only the permissions not yet granted into one request; when all three are held it
	 * returns without prompting.
	 */
	private void requestLocationPermission() {
		Log.e("check1", "check1");
		List<String> permissionsToRequest = new ArrayList<>();
		String[] permissions = {
				"android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION",
				"android.permission.READ_EXTERNAL_STORAGE"
		};
		// 只請求尚未授予的權限
		for (int i = 0; i < permissions.length; i++) {
			if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				permissionsToRequest.add(permissions[i]);
			}
		}
		if (permissionsToRequest.isEmpty()) {
			return;
		}
		requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_FINE_LOCATION_PERMISSION);
	}


	/**
	 * Blocking network call, so it must run off the main thread, as in UdnRssTask. deviceID is
	 * URL-encoded, while cID and android_id go into the URL as they are. The XML reply is parsed
	 * by BusXMLHandler; a failed or non-success reply returns an empty list, which shows as an
	 * empty screen.
	 */
	public List<Routes> getBusList(){
		List<Routes> routeList = new ArrayList<>();
		OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(this);
		try {
			String encDevice = URLEncoder.encode(this.deviceID, "UTF-8");
			String url = this.website_name + "/xml/approute.ashx?device=" + encDevice
					+ "&customer_id=" + cID + "&android_id=" + this.android_id;

			Request request = new Request.Builder()
					.url(url.trim())
					.header("User-Agent", "Mozilla/5.0 (Android)")
					.build();

			// try-with-resources closes the response and its body stream once parsing ends.
			try (Response response = client.newCall(request).execute()) {
				if (response.isSuccessful() && response.body() != null) {
					InputSource is = new InputSource(response.body().byteStream());
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					XMLReader xmlReader = spf.newSAXParser().getXMLReader();

					BusXMLHandler xmlHandler = new BusXMLHandler();
					xmlReader.setContentHandler(xmlHandler);
					xmlReader.parse(is);
					routeList = xmlHandler.getParsedData();
				}
			}
		} catch (Exception e) {
			Log.e("API_ERROR", "getBusList Exception: " + e.toString());
		}
		return routeList;
	}

	/**
	 * Reads push-message records on a worker thread and, if any exist, shows them all in one
	 * dialog on the UI thread; unlike AlertMsgTask it does not compare lastShownTime, so every
	 * call shows them.
	 */
	private void AlertMsg() {
		final showMsg showmsg = new showMsg();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<replyrecord> msgList = showmsg.ReadShowMsg(RouteMain.this, deviceID, website_name);
					if (msgList != null && msgList.size() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each record adds a block of title and time; two records give
								// "\nT1\nt1\n\nT2\nt2\n".
								String message = "";
								for (int i = 0; i < msgList.size(); i++) {
									message = message + "\n" + msgList.get(i).gettitle() + "\n"
											+ msgList.get(i).getntime() + "\n";
								}
								new AlertDialog.Builder(RouteMain.this)
										.setTitle("推播紀錄")
										.setMessage(message)
										.setPositiveButton("確定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}).show();
							}
						});
					}
				} catch (Exception e) {
					Log.e("API_ERROR", "AlertMsg 發生錯誤: " + e.toString());
				}
			}
		}).start();
	}

	/**
	 * Fetches the area list with key=1 and status=0 in the background; on a non-empty result it
	 * stores the list and opens the picker.
	 */
	public class CustomerTask extends AsyncTask<Void, Void, List<Customer>> {

		@Override
		protected List<Customer> doInBackground(Void... voids) {
			// This local list shadows the activity field, so the field changes only in
			// onPostExecute on the UI thread.
			List<Customer> customerList = new ArrayList<>();

			// 1. 取得 OkHttpClient
			OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(RouteMain.this);

			// 2. 建立 API URL
			int key = 1;
			// deviceID is appended here without URL encoding.
			String customerUrl = globalVariable.website_name + "/xml/appCustomer.ashx?key=" + key + "&status=0&device=" + deviceID;

			// 3. 使用 Header "User-Agent", "Mozilla/5.0 (Android)"
			Request request = new Request.Builder()
					.url(customerUrl)
					.header("User-Agent", "Mozilla/5.0 (Android)")
					.build();

			// 4. 執行請求與資源釋放
			try (Response response = client.newCall(request).execute()) {
				if (response.isSuccessful() && response.body() != null) {
					// 解析 XML
					InputSource is = new InputSource(response.body().byteStream());
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser parser = spf.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();

					CustomerXMLHandler xmlHandler = new CustomerXMLHandler();
					xmlReader.setContentHandler(xmlHandler);
					xmlReader.parse(is);
					customerList = xmlHandler.getParsedData();
				}
			} catch (Exception e) {
				// 5. Log TAG 指定
				Log.e("API_ERROR", "CustomerTask Failed: " + e.toString());
			}

			return customerList;
		}

		@Override
		protected void onPostExecute(List<Customer> result) {
			// A null or empty result keeps the previous list and only shows a toast.
			if (result != null && result.size() > 0) {
				customerList = result;
				showCustomerSelectionDialog();
			} else {
				Toast.makeText(RouteMain.this, "無法取得區域清單，請檢查網路", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Loads routes through getBusList in the background, copies each Routes record into a map
	 * keyed by Item names, and on the UI thread rebuilds the list with day headers.
	 */
	public class UdnRssTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {
		@Override
		protected void onPreExecute() { }

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(Void... voids) {
			ArrayList<HashMap<String, Object>> result = new ArrayList<>();
			// An exception part way, such as a null trash day reaching trim, ends the loop but
			// returns the rows already built.
			try {
				routeList = getBusList();
				int count = routeList.size();

				for (int i = 0; i < count; i++) {
					HashMap<String, Object> map = new HashMap<>();
					map.put("ItemRouteNo", routeList.get(i).getrouteNo());
					map.put("ItemRouteBranch", routeList.get(i).getrouteBranch());
					map.put("ItemRouteName", routeList.get(i).getrouteName());
					map.put("ItemRouteCnt", routeList.get(i).getrouteCnt());
					map.put("ItemRunId", routeList.get(i).getrun_id());
					map.put("ItemRecycle_day", routeList.get(i).getrecycle_day());

					// 1. 回收日期處理
					if (!routeList.get(i).gettrash_day().trim().equals("")) {
						map.put("ItemTrash_day", routeList.get(i).gettrash_day());
					} else {
						map.put("ItemTrash_day", "");
					}

					// 2. 車輛動態屬性抓取
					map.put("ItemCar_status", routeList.get(i).getcar_status());
					map.put("ItemCar_status_id", routeList.get(i).getstatus_id());
					map.put("Itemcustomer_name", routeList.get(i).getcustomer());
					map.put("ItemGroup_id", routeList.get(i).getgroup_id());
					map.put("ItemPush", routeList.get(i).getpush());
					map.put("ItemCarno", routeList.get(i).getcar_no());
					result.add(map);
				}
			} catch (Exception e) {
			}

			// 回傳生成的 ListItem 清單給介面
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> listItem) {
			// A new adapter each run drops the old rows; arrPOI is cleared and refilled in the
			// same order so adapter positions and arrPOI indices stay aligned.
			MyAdapter adapter=new MyAdapter();

			groupStr = "";
			arrPOI.clear();
			String lastTrashDay = "";

			for(int i=0;i<listItem.size();i++) {
				try {
					// A header is inserted whenever the trash day differs from the previous row,
					// so the server must send equal days together or a day gets several headers.
					// Leading rows with an empty day get no header, because lastTrashDay starts as "".
					if(!listItem.get(i).get("ItemTrash_day").toString().equals(lastTrashDay))
					{
						// For trash days A, A, B the adapter gets header A, route, route, header
						// B, route; arrPOI gets "-1", r0, r1, "-1", r2; and groupStr becomes
						// ",0,2".
						groupStr = groupStr + "," + String.valueOf(i);

						// Headers start with "0" and have five fields ending in "-1", so getView
						// first fills them as a five-field row and then its "0" check restyles
						// them as headers.
						adapter.addSeparatorItem("0;"+listItem.get(i).get("ItemTrash_day")+";"+listItem.get(i).get("ItemTrash_day")+";"+listItem.get(i).get("ItemTrash_day")+";-1");
						arrPOI.add("-1");
					}
					adapter.addItem(listItem.get(i).get("ItemRouteNo")+";" + listItem.get(i).get("ItemRouteName")+";" + listItem.get(i).get("ItemRecycle_day")+";" + listItem.get(i).get("ItemCar_status")+";"+listItem.get(i).get("ItemCar_status_id")+";"+listItem.get(i).get("ItemCarno"));
					lastTrashDay = listItem.get(i).get("ItemTrash_day").toString();

					// This eight-field record is what MyOnItemClickListener splits when the row is
					// tapped.
					arrPOI.add(listItem.get(i).get("ItemRunId") + ";" + listItem.get(i).get("ItemRouteNo") + ";" + listItem.get(i).get("ItemRouteName") + ";" + listItem.get(i).get("ItemRecycle_day") +
							";" + listItem.get(i).get("ItemCar_status") + ";" + listItem.get(i).get("ItemCar_status_id") + ";" + listItem.get(i).get("ItemPush")+";"+listItem.get(i).get("ItemCarno"));
				}catch (Exception e) {
				}
			}

			// The saved scroll row is restored after each reload, and the listeners are set again,
			// replacing the previous ones.
			listall.setAdapter(adapter);
			listall.setOnScrollListener(new MyOnScrollListener());
			listall.setSelection(scrolledPosition);
			listall.setOnItemClickListener(new MyOnItemClickListener());
			// Alpha 0 makes the divider invisible while its height stays.
			listall.getDivider().setAlpha(0);
		}
	}

	/**
	 * Runs on each onResume and shows the push records only when the first record's time differs
	 * from GlobalVariable.lastShownTime, which is static and so shared by every screen while the
	 * process lives.
	 */
	public class AlertMsgTask extends AsyncTask<Void, Void, List<replyrecord>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<replyrecord> doInBackground(Void... params) {
			try {
				showMsg showmsg = new showMsg();
				// 請確保 deviceID 與 website_name 已初始化
				return showmsg.ReadShowMsg(RouteMain.this, deviceID, website_name);
			} catch (Exception e) {
				Log.e("API_ERROR", "AlertMsgTask 錯誤: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<replyrecord> result) {
			if (result != null && result.size() > 0) {
				// 1. 取得最新一筆的時間戳記
				String latestTime = result.get(0).getntime();

				// 2. 核心判定：如果與上次顯示的時間相同，直接結束，不彈出
				if (latestTime != null && latestTime.equals(GlobalVariable.lastShownTime)) {
					Log.d("AlertMsg", "訊息已顯示過，不再重複彈出");
					return;
				}

				// 3. 組裝訊息內容
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < result.size(); i++) {
					sb.append("\n").append(result.get(i).gettitle())
							.append("\n").append(result.get(i).getntime())
							.append("\n");
				}

				// 4. 彈出對話框 (確保 Activity 沒結束)
				if (!isFinishing()) {
					// 紀錄此次時間，避免下一次切換頁面又觸發
					GlobalVariable.lastShownTime = latestTime;

					new AlertDialog.Builder(RouteMain.this)
							.setTitle("推播紀錄")
							.setMessage(sb.toString()) // setMessage 必須是 CharSequence
							.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
				}
			}
		}
	}

	/**
	 * Fetches and parses the area list like CustomerTask, but with a parser that is not
	 * namespace-aware and no UI step afterwards.
	 */
	public class GetCustomer extends AsyncTask<Void, Void, List<Customer>> {

		@Override
		protected List<Customer> doInBackground(Void... params) {
			List<Customer> customerList = new ArrayList<>();
			OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(RouteMain.this);

			try {
				String customerUrl = website_name + "/xml/appCustomer.ashx?key=1&status=0&device=" + deviceID;
				Request request = new Request.Builder()
						.url(customerUrl)
						.header("User-Agent", "Mozilla/5.0 (Android)")
						.build();

				try (Response response = client.newCall(request).execute()) {
					if (response.isSuccessful() && response.body() != null) {
						InputStream is = response.body().byteStream();
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp = spf.newSAXParser();
						XMLReader xmlReader = sp.getXMLReader();
						CustomerXMLHandler xmlHandler = new CustomerXMLHandler();
						xmlReader.setContentHandler(xmlHandler);
						xmlReader.parse(new InputSource(is));
						customerList = xmlHandler.getParsedData();
					}
				}
			} catch (Exception e) {
				Log.e("API_ERROR", "GetCustomer 失敗: " + e.toString());
			}
			return customerList;
		}
	}

	/**
	 * True only when an active network exists and reports itself both connected and available;
	 * with no active network the result is false.
	 */
	private boolean haveInternet() {
		boolean result = false;
		ConnectivityManager conn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();

		if (network != null && network.isConnected()) {
			if (!network.isAvailable()) {

			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Opens StopTimeSearch for a tapped route row with fields from its arrPOI record, waiting for
	 * a result so onActivityResult can reload; header rows hold "-1" and do nothing.
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
 		@Override
 		public void onItemClick(AdapterView<?> parent, View view,
 		int position, long id) {
 			// The adapter position indexes arrPOI because headers hold "-1"
 			// there.
 			StringBuffer sb=new StringBuffer();
			sb.append(arrPOI.get(position));
			if(sb.toString().trim().equals("-1") || position<0)
			{
			}
			else
			{
				String[] arrySendData = sb.toString().split(";", -1);
				sb.setLength(0);

				Intent intent=new Intent();
				intent.setClass(RouteMain.this, StopTimeSearch.class);

				// The bundle gets runId, route name, recycle day with the same prefix as the list,
				// status id, push and car number; the route number and car status text are not
				// passed.
				Bundle bundle = new Bundle();
				bundle.putString("runId", arrySendData[0]);
				bundle.putString("routeName",  arrySendData[2]);
				bundle.putString("recycle", "回收日:"+  arrySendData[3]);
				bundle.putString("status_id",  arrySendData[5]);
				bundle.putString("push",  arrySendData[6]);
				// split keeps trailing empty strings, so an empty push or car number still gives
				// eight fields.
				if(arrySendData.length==7)
				{
					bundle.putString("car_no",  "");
				}
				else
				{
					bundle.putString("car_no",  arrySendData[7]);
				}

				intent.putExtras(bundle);

				startActivityForResult(intent, STOP_INFO);
	    	 }
    	}
	}

	private class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	// The position is saved only once scrolling stops.
	    	if(scrollState==SCROLL_STATE_IDLE) {
	    		// 記住顯示範圍第一列數字
	    		scrolledPosition = listall.getFirstVisiblePosition();
	    	}
	    }

		@Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    }
	}

	 /**
	  * Adapter over semicolon-joined strings; separator positions in mSeparatorsSet give the list
	  * two view types, so recycled views are reused only for rows of the same type.
	  */
	 public class MyAdapter extends BaseAdapter { 
         private LayoutInflater mInflater;
 		private ArrayList<String> mData = new ArrayList<String>();
 		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
 		
 		private static final int TYPE_ITEM = 0;
 		private static final int TYPE_SEPARATOR = 1;
 		private static final int TYPE_MAX_COUNT = 2;
 		
 		public void addItem(final String s) {
 			mData.add(s);
 			notifyDataSetChanged();
 		}

 		public void addSeparatorItem(final String s) {
 			mData.add(s);
 			// Records the index the string was just stored at; items are only ever appended, so
 			// stored positions never shift.
 			mSeparatorsSet.add(mData.size() - 1);
 			notifyDataSetChanged();
 		}

 		@Override
 		public int getItemViewType(int position) {
 			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
 		}

         /**
          * getSystemService is the enclosing activity's, so the adapter must be created from a
          * RouteMain instance.
          */
         public MyAdapter() {
        	 super();
                                      
             // 初始化LayoutInflater
        	 mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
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

        // 項目格式 0:ItemRouteNo 1:ItemRouteName 2:ItemRecycle_day 3:ItemCar_status 4:ItemCar_status_id 5:ItemCarno

 		@Override
 		public View getView(int position, View convertView, ViewGroup parent) {
 			ViewHolder holder = null;

			int type = getItemViewType(position);

 			// The list recycles views per type, so a convertView passed in has the layout for this
 			// position's type and its holder fits.
 			if (convertView == null) {
 				holder = new ViewHolder();	
 				
 				switch (type) {
 				case TYPE_ITEM:
 					convertView = this.mInflater.inflate(R.layout.tablelist_main, null);
 					holder.ItemRouteName = (TextView)convertView.findViewById(R.id.itemroutename);
 					holder.ItemTrash = (TextView)convertView.findViewById(R.id.itemtrash);       
 					holder.ItemStatus = (TextView)convertView.findViewById(R.id.itemstatus);
 					holder.myTable=(RelativeLayout)convertView.findViewById(R.id.RelativeLayoutList);
 					break;
 				case TYPE_SEPARATOR:
 					convertView = this.mInflater.inflate(R.layout.tablemain_header, null);
 					holder.ItemRouteName = (TextView)convertView.findViewById(R.id.addexam_list_item_text);
 					holder.ItemTrash = (TextView)convertView.findViewById(R.id.header1);       
 					holder.ItemStatus = (TextView)convertView.findViewById(R.id.header2); 					
 					holder.myTable=(RelativeLayout)convertView.findViewById(R.id.RelativeLayoutList);
 					break;
 				}
 				
 				convertView.setTag(holder);
 			} else {
 				holder = (ViewHolder) convertView.getTag();
 			}
 			
 			String str = this.mData.get(position);
 			String[] result = str.split(";");
 			
 			if(result.length>=5)
 			{
 				// split drops trailing empty strings, so a route with an empty car number has five
 				// fields and shows its name alone: "12;North;Mon;Idle;0;" shows "North", while
 				// "12;North;Mon;Idle;0;AB-1" shows "North(AB-1)". With fewer than five fields no
 				// text is set at all.
 				if(result.length==5)
				{
					holder.ItemRouteName.setText(result[1]);
				}
				else
				{
					holder.ItemRouteName.setText(result[1]+ "("+result[5]+")");
				}
 				holder.ItemTrash.setText("回收日:"+result[2]);
 				holder.ItemStatus.setText(result[3]);

 				// Stripes follow the adapter position, which counts headers too.
 				if(position%2==0) {
 	 				holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
 				}
 				else {
 					holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));
 				}
 				
				// Only status ids 0, 2, 23 and 245 get a status background; any other id leaves
				// the background as it was.
				if (result[4].equals("0")) {
					holder.ItemStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.status0));
				} else if (result[4].equals("2")) {
					holder.ItemStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.status2));
				} else if (result[4].equals("23")) {
					holder.ItemStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.status23));
				} else if (result[4].equals("245")) {
					holder.ItemStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.status245));
				}
 			}
			
 			// A first field of "0" marks a header; hiding the two text views is enough, since
 			// header views are reused only for headers.
 			if(result[0].equals("0"))
 			{
 				holder.ItemRouteName.setText("清運日:"+ result[1]);
 				holder.ItemTrash.setVisibility(View.GONE);
 				holder.ItemStatus.setVisibility(View.GONE);
 				
 				holder.myTable.setBackgroundColor(getResources().getColor(R.color.headerback));
 			}
 			
 			return convertView;
 		}

         public void onClick(View v) {

         }
	 }

     /**
      * Caches a row's views so each inflated view is searched once; the header and route layouts
      * fill the same four fields from different ids.
      */
     public final class ViewHolder {
    	public TextView ItemRouteName;        	
        public TextView ItemTrash;
    	public TextView ItemStatus;
        public RelativeLayout myTable;
     }

		/**
		 * Calls SSLSelfSender.send once and reports "1" when it returns non-empty text and "0"
		 * when it throws. An empty reply leaves result null, which onPostExecute treats like "0",
		 * showing the error dialog whose OK finishes the activity.
		 */
		private class MyTask extends AsyncTask<Void, Void, String> {
			String result;

			@Override
			protected String doInBackground(Void... params) {

				CharSequence url = "https://www.service.example";
				try {
					SSLSelfSender sslSelfSender = new SSLSelfSender();
					// 連線網路取得回傳值。
					CharSequence Chk = sslSelfSender.send(RouteMain.this, url.toString());

					if (Chk.toString().length() > 0)
						result = "1";

				} catch (Exception e) {
					result = "0";
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!"1".equals(result)) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							RouteMain.this);

					builder.setMessage("憑證錯誤 無法使用");
					builder.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									RouteMain.this.finish();
								}
							});

					builder.create().show();
				}

				super.onPostExecute(result);
			}

		}

		@Override
		protected void onPause() {
			super.onPause();

			String checkprivacy = settingsActivity.getString("checkprivacy", "");

		}

		/**
		 * Runs on the main thread: each run starts a route reload and posts itself again in 30
		 * seconds. When the network is down it only shows a toast and does not repost, so the
		 * refreshing stops until onActivityResult restarts it.
		 */
		public Runnable CountdownTimer = new Runnable() {
			public void run() {
				
				if (!haveInternet()) {
					Toast.makeText(RouteMain.this, "網路暫時無法連線!", Toast.LENGTH_SHORT).show();
				} else {
				
					new UdnRssTask().execute();
					handler.postDelayed(this, 30000);
				}
			}
			
		};
		
		/**
		 * AlertMsgTask runs on every resume, including the first one after onCreate; its
		 * lastShownTime check keeps the same records from popping up again.
		 */
		@Override
		public void onResume() {
			super.onResume();
			new AlertMsgTask().execute();
		}
		/**
		 * Removing the callback stops the timer from posting to a destroyed screen; finish also
		 * runs when the navigation handlers call onDestroy directly.
		 */
		@Override
		protected void onDestroy(){
			super.onDestroy();
			handler.removeCallbacks(CountdownTimer);
			finish();
		}
}
