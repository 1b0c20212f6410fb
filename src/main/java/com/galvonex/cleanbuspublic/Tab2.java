/*
 * Shows the reply records for this device in an expandable list, where each group row carries a
 * title, a time and a new-message marker and opens to one child row with the record's text.
 * onCreate starts a plain thread that calls getBusList, which downloads appsendmsg.ashx with the
 * device id and parses it with replyXMLHandler. The result is handed to the UI thread, which
 * builds one group map and one child map per record at the same index and gives both lists to
 * ExpandableAdapter.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Tab2 extends Activity {


	/**
	 * Replaced on the UI thread by the fetched list before the group and child maps are built from
	 * it.
	 */
	private List<replyrecord> nList = new ArrayList<replyrecord>();


	SharedPreferences settingsActivity;
	
	/**
	 * Counts UdnRssTask starts in this activity; only the first start shows the progress dialog.
	 */
	private int count_first = 0;
	private TextView tview;
	FileOutputStream fos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tabview2);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	    ExpandableListView listView = (ExpandableListView) findViewById(R.id.mExpandableListView);
	    
	    tview=(TextView)this.findViewById(R.id.tview);

	    
	    // Fetched on a worker thread, then the adapter is built on the UI thread. An empty list shows
	    // the empty-state text and leaves the adapter with no groups.
	    new Thread(new Runnable() { public void run() {
	    // The network call stays on this worker thread; Android throws
	    // NetworkOnMainThreadException for network access on the main thread.
	    final List<replyrecord> fetched = getBusList();
	    // View changes and setAdapter must run on the UI thread, so the rest is posted there.
	    runOnUiThread(new Runnable() { public void run() {
	    int i=0;
	    nList=fetched;
	    int size = nList.size();
	     
	    int len = size;
	    if(len==0)
		{
			tview.setText("目前無意見回覆");
		}
		else
		{
			tview.setText("");
		}
	    List<Map<String, String>>  groups = new ArrayList<Map<String, String>> ();    
        // group[i] corresponds to nList entry i; the first loop stores the title under "group".
        Map[] group = new HashMap[len];      
        for (i = 0; i < len; i++) {      
            group[i] = new HashMap<String, String>();      
            group[i].put("group", nList.get(i).gettitle());
        } 
        
        // Adds time and isnew to each group map and appends it, keeping groups in nList order.
        for (i = 0; i < len; i++) {
        	
        	group[i].put("group_time", nList.get(i).getntime());
        	String isnew=nList.get(i).getisnew();
        	group[i].put("isnew", isnew);
        	
        	groups.add(group[i]);
        }
        
	    List<Map<String, String>>    childs = new ArrayList<Map<String, String>> ();    
        // Each child map holds one key, "child", with the record's text, so each group later
        // reports one child.
        Map[] child = new HashMap[len];  
        
        for (i = 0; i < len; i++) {      
            child[i] = new HashMap<String, String>();
            child[i].put("child", nList.get(i).getnewsdata());    
            
            childs.add(child[i]);    
        }   
        // groups and childs are aligned by index, which ExpandableAdapter relies on to pair a
        // group with its child map.
        listView.setAdapter(new ExpandableAdapter(Tab2.this, groups, childs));      
	    }});
	    }}).start();
        
	}

	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	private boolean haveInternet()
	{
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = connManager.getActiveNetworkInfo();
	 
	    if (info == null || !info.isConnected())
	    {
	      result = false;
	    }
	    else
	    {
	      if (!info.isAvailable())
	      {
	        result = false;
	      }
	      else
	      {
	        result = true;
	      }
	    }
	    return result;
	}
	/**
	 * Returns the parsed replies, or an empty list when the response fails or any step throws.
	 */
	public List<replyrecord> getBusList()  {
		List<replyrecord> list = new ArrayList<replyrecord>();
	    OkHttpClient trustedClient = HttpsUtils.getTrustedOkHttpClient(this);
	    try {
	    		GlobalVariable global = (GlobalVariable)getApplicationContext();
	            String website_name = global.website_name;
	            String deviceID = global.deviceID;
	            String CID = global.cid;
	            // URLEncoder encodes the device id as UTF-8, so characters such as '&' or spaces
	            // in it stay inside the device parameter.
	            String url = website_name + "/xml/appsendmsg.ashx?key=1&type=0&device=" + URLEncoder.encode(deviceID,"UTF-8");
	            Log.e("http_tab2", url);
			    Request http_request = new Request.Builder()
			            .url(url.trim())
			            .header("User-Agent", "Mozilla/5.0 (Android)")
			            .build();
			    
			    // The response is closed when this block ends, so parsing has to complete inside
			    // it.
			    try (Response response = trustedClient.newCall(http_request).execute()) {
			        if (response.isSuccessful() && response.body() != null) {
			            InputStream inputStream = response.body().byteStream();
			            InputSource is = new InputSource(inputStream);
			            
		                SAXParserFactory spf = SAXParserFactory.newInstance();
		                // Namespace awareness supplies localName to the handler, and the two
		                // features below keep the parser from loading external entities.
		                spf.setNamespaceAware(true);
		                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		                SAXParser sp = spf.newSAXParser();
		                XMLReader xr = sp.getXMLReader();
		                replyXMLHandler handler = new replyXMLHandler();
		                xr.setContentHandler(handler);
		                xr.parse(is);
		                list = handler.getParsedData();
			        } else {
			            Log.e("API_ERROR", "Tab2 getBusList failed code: " + response.code());
			        }
			    }
		}  catch (Exception exception) {
			Log.e("API_ERROR", "Tab2 getBusList Exception: " + exception.toString());
	    }
		return list;
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	public class UdnRssTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog_show;
		
		@Override
		protected void onPreExecute() {
			// count_first is an activity field, so the dialog appears for the first task started
			// here and not for later ones.
			if (count_first == 0) {
	            dialog_show = new ProgressDialog(Tab2.this);
		        dialog_show.setTitle("更新資料中");
		        dialog_show.setMessage("請稍候..."); 
		        dialog_show.setCancelable(false);
	
	            if(!dialog_show.isShowing())
	            	dialog_show.show();
			}
			count_first++;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Runs on the worker thread and replaces nList directly.
				nList=getBusList();
			} catch (Exception e) {
			} 
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// dialog_show stays null on runs after the first, hence the null check before
			// dismissing.
			if ( dialog_show != null && dialog_show.isShowing())
				dialog_show.dismiss();
		}
	}
	
	/**
	 * Serves group and child rows from the two index-aligned lists of maps built in onCreate.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter{      
        private Context context;      
        List<Map<String, String>>    groups;      
        List<Map<String, String>>    childs;      
        
        public ExpandableAdapter(Context context,      List<Map<String, String>>  groups ,      List<Map<String, String>>  childs      ){      
            this.groups  = groups;      
            this.childs  = childs;      
            this.context = context; 
        }      
        
        public Object getChild(int groupPosition, int childPosition) {      
                return childs.get(groupPosition).get(childPosition);      
        }      
      
        public long getChildId(int groupPosition, int childPosition) {      
                return childPosition;      
        }      
      
        public View getChildView(int groupPosition, int childPosition,      
    			boolean isLastChild, View convertView, ViewGroup parent) {
    	
    	    // Reads the group's child map directly, so every childPosition shows the same text.
    	    String childText = childs.get(groupPosition).get("child");
    	    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    // A new layout is inflated for each call rather than reusing convertView.
    	    RelativeLayout listLayout = (RelativeLayout)mInflater.inflate(R.layout.child, null);
    	    TextView textView = (TextView) listLayout.findViewById(R.id.child_tv);
    	    textView.setText(childText); 
    	    ImageView image = (ImageView) listLayout.findViewById(R.id.child_iv);
    	    image.setImageResource(R.drawable.icon2);

    	    return listLayout;       
    	}      
    	
    	
        public int getChildrenCount(int groupPosition) {      
                // Returns the child map's size; with only the "child" key stored it is 1, so each
                // group expands to one row.
                return childs.get(groupPosition).size();      
        }      
        
        
        public Object getGroup(int groupPosition) {      
                return groups.get(groupPosition);      
        }      
      
        public int getGroupCount() {      
                return groups.size();      
        }      
        
        public long getGroupId(int groupPosition) {      
                return groupPosition;      
        }      
        
        public View getGroupView(int groupPosition, boolean isExpanded,      
                                                        View convertView, ViewGroup parent) {   
        		
        		
			    String text = groups.get(groupPosition).get("group");
			    
			    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    RelativeLayout listLayout = (RelativeLayout)mInflater.inflate(R.layout.group, null);
			    TextView textView = (TextView) listLayout.findViewById(R.id.group_tv);
			    textView.setText(text); 
			    
			    TextView textView_time = (TextView) listLayout.findViewById(R.id.group_time);
			    
			    ImageView image = (ImageView) listLayout.findViewById(R.id.groupnew);
	    	    image.setImageResource(R.drawable.newmsg);
	    	    
	    	    String isnew = groups.get(groupPosition).get("isnew");
	    	    // isnew must be non-null here, as equals is called on it; only "0" hides the
	    	    // marker.
	    	    if(isnew.equals("0")){
		    	    
	    	    	// INVISIBLE keeps the marker's space, so the title and time do not shift
	    	    	// between rows with and without it.
	    	    	image.setVisibility(View.INVISIBLE);
	    	    }


			    textView_time.setText(groups.get(groupPosition).get( "group_time" ));
			    
			    
			    // Even positions get the dark green background; odd ones keep the layout's
			    // default, which holds because each row view is freshly inflated.
			    if(groupPosition%2==0){
		            	listLayout.setBackgroundColor(getResources().getColor(R.color.darkgreen));
			    }
			    
			    
				return listLayout;
		        
        }      
      
        public boolean hasStableIds() {      
                // Ids are positions, not tied to records, so they are reported as unstable.
                return false;      
        }      
      
        public boolean isChildSelectable(int arg0, int arg1) {      
                // Child rows report themselves as not selectable.
                return false;      
        }      
}      


}
