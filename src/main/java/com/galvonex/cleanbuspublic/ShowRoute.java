/*
 * Top-level tab screen that hosts three tabs as the activities Tab1, Tab2 and Tab3, with a bottom
 * row of image buttons that switch to other screens. onCreate builds the tabs, loads the device id
 * and wires the buttons. Most navigation buttons start their target activity and then finish this
 * one, so this screen is not left beneath them. Each onResume starts AlertMsg, which fetches push
 * messages on a background thread and shows them in a dialog on the UI thread, skipping a list
 * whose newest time was already shown.
 */
package com.galvonex.cleanbuspublic;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

public class ShowRoute extends TabActivity {
	private TabHost tabHost;
	private ImageButton ImageArrival,ImageFavorite,ImageStop,ImageAbout,ImageMore;
	private String website_name="";
	String FavoritRouteStr="";
	String count = "";
	String route_no = "";
	String route_branch = "";
	String realRunStr="";
	String routeName="";
	private TextView tv;
	private Button btn;
	SharedPreferences settingsActivity;
	 
	/**
	 * Static, so one value is shared by every instance of this activity; onCreate overwrites it
	 * each time, and AlertMsg and the MY ID dialog read it.
	 */
	private static String deviceID="";
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   	// requestWindowFeature must run before setContentView, because Android throws if a window
	   	// feature is requested after content is set.
	   	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.tabmain);
		ImageArrival = (ImageButton)findViewById(R.id.cButton1);
		ImageFavorite = (ImageButton)findViewById(R.id.cButton2);
		ImageStop = (ImageButton)findViewById(R.id.cButton3);
		ImageAbout = (ImageButton)findViewById(R.id.cButton4);
		ImageMore = (ImageButton)findViewById(R.id.cButton5);
		btn = (Button)findViewById(R.id.btngetid);
		
		createTab();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		 GlobalVariable GV = ((GlobalVariable)getApplicationContext());
		 website_name = GV.website_name;
		 deviceID = GV.deviceID;
		
		 settingsActivity = getSharedPreferences("MyCleanBusPublic", Context.MODE_PRIVATE);
		 // The id stored under "MyDevice" in the MyCleanBusPublic preferences replaces the value
		 // just taken from GlobalVariable; when that key is missing it becomes an empty string.
		 deviceID = settingsActivity.getString("MyDevice", "");
		 
		 ImageArrival.setOnClickListener(new Button.OnClickListener() //路線動態
		 	{
				public void onClick(View v){
					Intent intent = new Intent();
					intent.setClass(ShowRoute.this, RouteMain.class);
					startActivity(intent);
					ShowRoute.this.finish();
						} 
		 	});
		 
		 ImageFavorite.setOnClickListener(new Button.OnClickListener() //我的最愛
		 	{
			    public void onClick(View v){
			    	Intent intent = new Intent();
			    	intent.setClass(ShowRoute.this, MyFavorite.class);
			    	startActivity(intent);
			    	ShowRoute.this.finish();
			    	} 
		 	});
		 
		 ImageStop.setOnClickListener(new Button.OnClickListener() //公車動態
		 	{
			 	public void onClick(View v){
			 		Intent intent = new Intent();
			 		intent.setClass(ShowRoute.this, MainActivity.class);
			 		startActivity(intent);
			 		ShowRoute.this.finish();
			 		} 
		 	});

			ImageAbout.setOnClickListener(new Button.OnClickListener() //我們的話題
			 	{
					public void onClick(View v){
							} 
			 	});

			btn.setOnClickListener(new Button.OnClickListener() //MY ID
				{ 
					public void onClick(View arg0) {   
						// Shows the device id as loaded in onCreate; the OK handler does nothing
						// because an AlertDialog closes itself when a button is pressed.
						new AlertDialog.Builder(ShowRoute.this,AlertDialog.THEME_HOLO_LIGHT).setMessage(deviceID)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
					   } 
						}).show();
					}         	     	
				});

			
			
		ImageMore.setOnClickListener(new View.OnClickListener() {           
               public void onClick(View v) {
		
			// The popup is anchored to the tapped button; each of the two handled entries opens
			// its screen and finishes this one, and returning true marks every click as handled.
			PopupMenu popupMenu = new PopupMenu(ShowRoute.this, v);
		    popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        public boolean onMenuItemClick(MenuItem item) {
		            switch(item.getItemId()) {
		            case R.id.menu1:
		                   popupMenu.dismiss();
		                   item.setChecked(true);
		                   Intent intent = new Intent();
		                   intent.setClass(ShowRoute.this, ReplyInsert.class);
		                   startActivity(intent);
		                   ShowRoute.this.finish();
		                   
		                   break;
	                case R.id.menu2:
	  			 	        popupMenu.dismiss();
		  			 	    item.setChecked(true);
		  			 	    Intent intent1 = new Intent();
		  			 	    intent1.setClass(ShowRoute.this, UseGuide.class);
		  			 	    startActivity(intent1);
		  			 	    ShowRoute.this.finish();
		  			    	   
	  			    	    break;	
		            default :
		                break;
		            }
		        return true;
		        }
		    });
		 popupMenu.show();
		 }
	 });

	}
	
	protected void createTab() {
		tabHost = this.getTabHost();
		this.getIntent().getExtras();

		Intent itRoute = new Intent();
		itRoute.setClass(this, Tab1.class); 
		
	     Intent itReply = new Intent();
	     itReply.setClass(this, Tab2.class); 
	     
	     Intent itNotify = new Intent();
	     itNotify.setClass(this, Tab3.class); 

	    tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createCustomTab("最新消息"))
	    		.setContent(itRoute));
	    tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createCustomTab("意見回覆"))
	    		.setContent(itReply.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
	    tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(createCustomTab("系統公告"))
	    		.setContent(itNotify.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

	    tabHost.setCurrentTab(0);
	    
	    // Layout heights are in pixels, so each tab is 80 pixels tall regardless of screen
	    // density; indices 0 to 2 are the three tabs added above.
	    tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 80;
	    tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 80;
	    tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 80;
	 
	}

	private View createCustomTab(String title) {
	    View view = LayoutInflater.from(this).inflate(R.layout.customer_tab, null, false);//客製化Tab外觀
	    TextView txtTabTitle=(TextView)view.findViewById(R.id.textView1);
	    txtTabTitle.setText(title);
	    
	    return (view);
	}
	


	private void AlertMsg(){
		final showMsg showmsg = new showMsg();
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					// The fetch runs on this worker thread, not the UI thread; any exception it or
					// the checks below throw is caught and only logged, so no dialog appears.
					final List<replyrecord> msgList = showmsg.ReadShowMsg(ShowRoute.this,deviceID, website_name);
					// Only the first entry's time is compared with GlobalVariable.lastShownTime:
					// if a list with times T2, T1 arrives and lastShownTime already equals T2,
					// nothing is shown, while a null first time never matches and is shown on
					// every resume.
					if(msgList != null && msgList.size() > 0) {
						// 取得第一筆的時間
						final String currentMsgTime = msgList.get(0).getntime();
						
						// 防重複彈出：比對 GlobalVariable 中紀錄的時間
						if(currentMsgTime != null && currentMsgTime.equals(GlobalVariable.lastShownTime)) {
							Log.d("AlertMsg", "ShowRoute: 訊息已顯示過，不再重複彈出");
							return;
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked on the UI thread just before showing, so a closing
								// screen gets no dialog and lastShownTime stays unchanged, which
								// lets the same list still be shown later.
								if(isFinishing()) return;
								
								// 紀錄本次顯示時間
								GlobalVariable.lastShownTime = currentMsgTime;
								
								StringBuilder message = new StringBuilder();
								// Each entry adds a newline, its title, a newline, its time and a
								// newline, so titles A and B with times T2 and T1 give
								// "\nA\nT2\n\nB\nT1\n".
								for(int i=0;i<msgList.size();i++){
									message.append("\n").append(msgList.get(i).gettitle());
									message.append("\n").append(msgList.get(i).getntime()).append("\n");
								}  
								new AlertDialog.Builder(ShowRoute.this,AlertDialog.THEME_HOLO_LIGHT)
									.setTitle("推播紀錄")
									.setMessage(message.toString())           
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
					Log.e("API_ERROR", "ShowRoute AlertMsg 發生錯誤: " + e.toString());
				}
			}
		}).start();
	 } 
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate, so the message check repeats
		// whenever the screen returns to the foreground.
		AlertMsg();
	}
	

	
}
