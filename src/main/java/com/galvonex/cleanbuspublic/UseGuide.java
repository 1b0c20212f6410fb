/*
 * Shows the usage guide as a web page on a portrait screen, with a bottom row of navigation
 * buttons and a popup menu. onCreate copies the site name and device ID from GlobalVariable, wires
 * each button to start another activity and finish this one, and loads the guide into the WebView.
 * Each time the screen resumes, AlertMsg reads push records through showMsg using those copied
 * values and lists them in a dialog if any exist.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.util.List;

public class UseGuide extends Activity {
	private ImageButton ImageArrival;
	private ImageButton ImageFavorite;
	private ImageButton ImageStop;
	private ImageButton ImageMore;
	private ImageButton ImageAbout;
    /**
     * Copied from GlobalVariable in onCreate; onResume always runs after onCreate, so AlertMsg
     * sees the copied values.
     */
    private String website_name="";
    private String deviceID="";
    private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.use_guide);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ImageArrival = (ImageButton) findViewById(R.id.ImagerUBtn1);
		ImageFavorite = (ImageButton) findViewById(R.id.ImagerUBtn2);
		ImageStop = (ImageButton) findViewById(R.id.ImagerUBtn3);
		ImageAbout = (ImageButton) findViewById(R.id.ImagerUBtn4);
		ImageMore = (ImageButton) findViewById(R.id.ImagerUBtn5);

        GlobalVariable global=(GlobalVariable)getApplicationContext();
        website_name=global.website_name;
        deviceID= global.deviceID;

		// Each navigation button starts its target and then calls finish(), so this screen is not
		// left on the back stack.
		ImageArrival.setOnClickListener(new Button.OnClickListener() {

					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(UseGuide.this,
								RouteMain.class);
						startActivity(intent);
						finish();
					}
				});

		ImageFavorite.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(UseGuide.this,
						MyFavorite.class);
				startActivity(intent);
				finish();
			}
		});

        ImageStop.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(UseGuide.this,
                        MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

		ImageAbout.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(UseGuide.this,
                        ShowRoute.class);
				startActivity(intent);
				finish();
			}
		});

		ImageMore.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				PopupMenu popupMenu = new PopupMenu(UseGuide.this, v);
				popupMenu.getMenuInflater().inflate(R.menu.popupmenu,
						popupMenu.getMenu());
				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// Both menu entries finish this activity after starting the next
								// one; menu2 starts a fresh UseGuide, which runs onCreate again
								// and reloads the page.
								switch (item.getItemId()) {
								case R.id.menu1:
									popupMenu.dismiss();
									item.setChecked(true);
									Intent intent1 = new Intent();
									intent1.setClass(UseGuide.this,
                                            ReplyInsert.class);
									startActivity(intent1);
									finish();
									break;
								case R.id.menu2:
									popupMenu.dismiss();
									item.setChecked(true);
									Intent intent2 = new Intent();
									intent2.setClass(UseGuide.this,
											UseGuide.class);
									startActivity(intent2);
									finish();
									break;
								}
								// Returns true for any item, which marks the click as handled even
								// for ids not listed in the switch.
								return true;
							}
						});
				popupMenu.show();
			}
		});

        //据页面中的唯一WebView组件
        webView = (WebView) findViewById(R.id.webView1);
        //启用支持JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //允许访问文件
        webView.getSettings().setAllowFileAccess(true);
        //显示放大缩小的按钮
        webView.getSettings().setBuiltInZoomControls(true);
        // Any certificate error cancels the load, so the guide page is not shown in that case.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 處理 SSL 錯誤 - 取消載入
                handler.cancel();
            }
        });

        //显示WebView加载的网络地址页面
        try
        {
            String url = website_name + "/app/usedoc_android.htm";
            if(url.startsWith("http") == false)
                url = "https://"+url;
            webView.loadUrl(url);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
	}

	@Override
	public void onStart () {
		super.onStart();
	}


    private void AlertMsg() {
        showMsg showmsg = new showMsg();
        // Uses the fields copied in onCreate rather than reading GlobalVariable again.
        List<replyrecord> results = showmsg.ReadShowMsg(this,deviceID,website_name);

        // No dialog is shown when there are no records.
        if(results.size()>0)
        {
            String message="";
            // Each record adds a newline, its title, another newline and its time, so two records
            // give "\nT1\n08:00\nT2\n09:00", which begins with a blank line.
            for (int i=0;i<results.size();i++)
                message = message + "\n" + results.get(i).gettitle() + "\n" + results.get(i).getntime();

            new AlertDialog.Builder(this)
                    .setTitle("推播紀錄")
                    .setMessage(message)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        // Called on every resume, so the dialog reappears whenever the user returns to this screen
        // while records exist.
        AlertMsg();
	}
}
