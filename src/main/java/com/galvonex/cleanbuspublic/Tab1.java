/*
 * Shows the news bulletins for the current customer and device as a list, and opens a tapped
 * item's page in a browser. onCreate takes the server base address, device id and customer id from
 * the application object, then starts UdnRssTask. Its background step calls getBusList, which
 * downloads appbulletin.ashx, parses it with NewsXMLHandler and copies each item into a map in
 * listItem; onPostExecute, on the UI thread, packs each map into a row string for MyAdapter or
 * shows an empty-state message. listItem's order matches the row order, so a click position
 * indexes it directly.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Tab1 extends Activity{
	/**
	 * Starts empty and is replaced by the fetched list; onPostExecute picks the empty-state text
	 * from its size.
	 */
	private List<news> nList = new ArrayList<news>(); 
	private TextView tview;
	/**
	 * One map per news item with keys Itemdata, Itemtime, Itemnew and Itemidx, at the same index
	 * as its adapter row.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	ListView list_tabview;
	SharedPreferences settingsActivity;
	String website_name="";
	String regId="";
	String CID="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tabview);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // The cast holds only if the app's application class is GlobalVariable; otherwise it
	    // throws ClassCastException.
	    GlobalVariable global = (GlobalVariable)getApplicationContext();
	    website_name = global.website_name;
		regId = global.deviceID;
		CID= global.cid;
		
	    tview=(TextView)this.findViewById(R.id.tview);
	    list_tabview = (ListView) this.findViewById(R.id.list_tabview); 
	    
	    // The download runs in doInBackground off the UI thread; onPostExecute runs back on the UI
	    // thread, where the views may be touched.
	    UdnRssTask udnTask = new UdnRssTask();
	    udnTask.execute();
	    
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
	
	public class UdnRssTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected Void doInBackground(Void... unused) {
			// Recreated on each run, so rows from an earlier run are not kept; it is filled here
			// on the worker thread and read later in onPostExecute.
			listItem = new ArrayList<HashMap<String, Object>>();
			try {
				nList=getBusList();
				int size = nList.size();
				
				for(int i=0;i<size;i++)
		    	{
			            HashMap<String, Object> map = new HashMap<String, Object>();
			            map.put("Itemdata", nList.get(i).gettitle());
			            map.put("Itemtime", nList.get(i).getntime());
			            map.put("Itemnew", nList.get(i).getisnew());
			            map.put("Itemidx", nList.get(i).getidx());
			            listItem.add(map);
		    	}
				
			} catch (Exception e) {
				
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			MyAdapter adapter=new MyAdapter();
			// Decided by nList's size; a non-empty result shows one row per entry in listItem.
			if(nList.size()==0)
			{
				tview.setText("目前無最新消息");
			}
			else
			{
				tview.setText("");
		        for (int i = 0; i < listItem.size(); i++) {
		        	String time="";
		        	String row="";
		        	// Each row is packed as "title;time;isnew". getView shows the title and time,
		        	// taking the last two parts as time and isnew.
		        	row+=listItem.get(i).get("Itemdata");
		        	row+=";";
		        	time=(String) listItem.get(i).get("Itemtime");
		        	row+=time;
		        	row+=";";
		        	row+=listItem.get(i).get("Itemnew");
		            adapter.addItem(row);
			    }
		        list_tabview.setAdapter(adapter);
		        // The listener indexes listItem by the clicked position, which works because rows
		        // were added in listItem order.
		        list_tabview.setOnItemClickListener(new MyOnItemClickListener());	
			}
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	/**
	 * Returns an empty list when the response is not successful or any step throws, and the
	 * handler's parsed list otherwise.
	 */
	public List<news> getBusList()  {
		List<news> list = new ArrayList<news>();
	    OkHttpClient trustedClient = HttpsUtils.getTrustedOkHttpClient(this);
	    try {
	    		// CID and regId go into the query string as they are; the trim below strips
	    		// whitespace only at either end of the whole address.
	    		String url = website_name+"/xml/appbulletin.ashx?key=1&customer_id=" + CID + "&device=" + regId;
			    Log.e("http_news", url);
			    Request http_request = new Request.Builder()
			            .url(url.trim())
			            .header("User-Agent", "Mozilla/5.0 (Android)")
			            .build();
			    
			    // try-with-resources closes the response, and its body stream with it, when the
			    // block ends, so parsing must finish inside the block.
			    try (Response response = trustedClient.newCall(http_request).execute()) {
			        if (response.isSuccessful() && response.body() != null) {
			            InputStream inputStream = response.body().byteStream();
			            InputSource is = new InputSource(inputStream);
			            
		                SAXParserFactory spf = SAXParserFactory.newInstance();
		                // Namespace awareness makes the parser pass localName to the handler; with
		                // it off, SAX parsers may pass an empty localName.
		                spf.setNamespaceAware(true);
		                // These two features stop the parser from loading external general and
		                // parameter entities named in the response.
		                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		                SAXParser sp = spf.newSAXParser();
		                XMLReader xr = sp.getXMLReader();
		                NewsXMLHandler handler = new NewsXMLHandler();
		                xr.setContentHandler(handler);
		                xr.parse(is);
		                // Reached only when parse returns; a parse error jumps to the catch and
		                // the empty list made at the start is returned.
		                list = handler.getParsedData();
			        } else {
			            Log.e("API_ERROR", "getBusList response failed: " + response.code());
			        }
			    }
		}  catch (Exception exception) {
			Log.e("API_ERROR", "getBusList Exception: " + exception.toString());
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

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position>=0){
				String idx="";
				// Concatenation turns the stored Object into text; a missing idx becomes the
				// string "null".
				idx+=listItem.get(position).get("Itemidx");
				
				
				String uri = "https://www.transit-news.example/PAGE/HotNewsShowApp.aspx?idx=" + idx + "&cid=" + CID;
				
				// ACTION_VIEW with an https URI hands the page to whatever app handles web links,
				// usually a browser.
				Intent intent =new Intent(Intent.ACTION_VIEW);   
		        intent.setData(Uri.parse(uri));   
		        startActivity(intent);
			}
	
	    }
	}

	/**
	 * Holds the packed row strings and can mark some positions as separators, which use a
	 * different layout.
	 */
	public class MyAdapter extends BaseAdapter { 
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		
	    private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	    
	    
        
        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater   mInflater;

        
        public MyAdapter(){
        	mInflater = (LayoutInflater)Tab1.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final String item) {
            mData.add(item);
            // Stores the index of the item just appended, size minus one; for example the third
            // item added is marked as position 2.
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        /**
         * Reporting two view types lets ListView pass getView a recycled view only of the same
         * type, so the holder matches its layout.
         */
        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder = null;
	        int type = getItemViewType(position);

	        // A new view gets a ViewHolder stored as its tag; a recycled one reuses that holder
	        // and skips findViewById.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            switch (type) {
	            case TYPE_ITEM:
	                convertView = mInflater.inflate(R.layout.tab1list, null);
	                holder.Itemdate = (TextView)convertView.findViewById(R.id.itemnewdata);
	                holder.ItemTime = (TextView)convertView.findViewById(R.id.itemnewtime);
	                holder.Itemnew = (ImageView)convertView.findViewById(R.id.Itemnew);
	                holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutListTab2);
	                
	                break;
	            case TYPE_SEPARATOR:
	                convertView = mInflater.inflate(R.layout.tab1header, null);
	                holder.Itemdate = (TextView)convertView.findViewById(R.id.msgheader);
	                holder.ItemTime = (TextView)convertView.findViewById(R.id.msgdataheader);
	                holder.Itemnew = (ImageView)convertView.findViewById(R.id.msgnewheader);
	                holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutListTab2);
	                break;
	            }
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        // The title may itself hold ';', so time and isnew are the last two parts.
	        String listdata = mData.get(position);
	        // For "Road;works;10:30;1", newAt is 16 and timeAt is 10, giving title "Road;works"
	        // and time "10:30"; the isnew part is not shown. Rows need at least two ';', since
	        // with fewer timeAt is -1 and substring throws.
	        int newAt = listdata.lastIndexOf(';'), timeAt = listdata.lastIndexOf(';', newAt - 1);
	        holder.Itemdate.setText(listdata.substring(0, timeAt));
	        holder.ItemTime.setText(listdata.substring(timeAt + 1, newAt));
	         
	        

	        return convertView;
	    }
		
		public void onClick(View v) {
        }
	}
	
	 /**
	  * Caches the child views of one inflated row so getView can reuse them.
	  */
	 public final class ViewHolder{
	        public TextView Itemdate;
	        public TextView ItemTime;
	        public ImageView Itemnew;
	        public RelativeLayout myTable;
	  }
}
