/*
 * Fetches the bulletin list from the server set in GlobalVariable, shows it on a portrait list
 * screen, and opens a detail page in the browser when a row is tapped. onCreate starts UdnRssTask.
 * Its doInBackground calls getBusList off the UI thread and copies each parsed news into a
 * key/value map in listItem. onPostExecute then packs those maps into strings for MyAdapter and
 * attaches the click listener. listItem is shared by the task and MyOnItemClickListener, and rows
 * are added in listItem order, so a clicked position indexes the same entry. Any network or parse
 * failure ends in an empty list and the no-bulletins text.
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

public class Tab3 extends Activity{
    SharedPreferences settingsActivity;
    /**
     * One map per bulletin, keyed Itemdata, Itemtime, Itemnew and Itemidx; rebuilt on each task
     * run and read by position in the click listener.
     */
    ArrayList<HashMap<String, Object>> listItem;
    private TextView tview;
    /**
     * Starts empty, so if the assignment in doInBackground never happens, the size check in
     * onPostExecute sees zero and shows the no-bulletins text.
     */
    private List<news> nList = new ArrayList<news>();
    ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabview);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        listView = (ListView) findViewById(R.id.list_tabview);
        tview = (TextView) findViewById(R.id.tview);
        // The views are looked up before the task starts because onPostExecute writes to them; the
        // task is started only here, so the list loads once per activity creation.
        UdnRssTask udnRssTask = new UdnRssTask();
        udnRssTask.execute();
    }

    private boolean haveInternet() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (!info.isAvailable()) {
            return false;
        }
        return true;
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    public class UdnRssTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; listItem is created before the fetch, so a failure
            // still leaves an empty, non-null list for onPostExecute to iterate.
            listItem = new ArrayList<HashMap<String, Object>>();

            try {
                nList = getBusList();

                int i,j;

                j = nList.size();
                for(i=0;i<j;i++)
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("Itemdata", nList.get(i).gettitle());
                    map.put("Itemtime", nList.get(i).getntime());
                    map.put("Itemnew", nList.get(i).getisnew());
                    map.put("Itemidx", nList.get(i).getidx());
                    listItem.add(map);
                }

            } catch (Exception e) {
                // ignore this already in getBusList()
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            MyAdapter mAdapter = new MyAdapter();

            // Tests nList rather than listItem; both have the same size once the copy loop in
            // doInBackground has finished.
            if(nList.size()==0){
                tview.setText("目前無系統公告");
                return;
            }
            else
                tview.setText("");

            // Each row is packed as "title;time;isnew", e.g. "Notice;10:00;1". getView takes the
            // last two parts as time and isnew, and the rest as the title.
            for (int i = 0; i < listItem.size(); i++) {
                mAdapter.addItem(String.valueOf(listItem.get(i).get("Itemdata"))+";"
                        +String.valueOf(listItem.get(i).get("Itemtime"))+";"
                        +listItem.get(i).get("Itemnew"));
            }

            // The adapter is attached only after every row is added, so the list first draws with
            // the full set.
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new MyOnItemClickListener());
        }
    }

    public List<news> getBusList() {
        List<news> list = new ArrayList<>();
        // The client is used for one blocking execute call, so getBusList must run off the UI
        // thread, as UdnRssTask does.
        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(this);
        try {
            GlobalVariable global=(GlobalVariable)getApplicationContext();
            // The query always sends customer_id=0 and the device ID; for device ABC the URL ends
            // with appbulletin.ashx?key=1&customer_id=0&device=ABC.
            String param ="&customer_id="+"0";
            param += "&device="+global.deviceID;
            String url = global.website_name+"/xml/appbulletin.ashx?key=1"+param;
            Log.e("http_tab3",url);
            Request request = new Request.Builder()
                    .url(url.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();
            // try-with-resources closes the response, and with it the body stream, whether parsing
            // finishes or throws.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    InputStream stream = response.body().byteStream();
                    InputSource is = new InputSource(stream);
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Namespace awareness makes the reader fill localName, which the handler's
                    // element callbacks compare against.
                    factory.setNamespaceAware(true);
                    // These two features stop the parser from loading external entities that the
                    // returned XML might declare.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    NewsXMLHandler handler = new NewsXMLHandler();
                    reader.setContentHandler(handler);
                    reader.parse(is);
                    // The handler's list replaces the empty default only when parsing ends without
                    // an exception.
                    list = handler.getParsedData();
                } else {
                    // A non-2xx status or a missing body only logs the status code, so the method
                    // returns the empty list.
                    Log.e("API_ERROR", "Tab3 getBusList 失敗，錯誤碼: " + response.code());
                }
            }
        } catch (Exception e) {
            // Every exception, from URL building to XML errors, is logged and swallowed, so
            // callers get an empty list instead of a throw.
            Log.e("API_ERROR", "Tab3 getBusList 例外: " + e.toString());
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
            if (position >= 0)
            {
                // The position indexes listItem directly because the adapter rows were added in
                // the same order; the bulletin's Itemidx becomes the idx query value.
                String url ="https://www.transit.example/PAGE/HotNewsShowApp.aspx?idx="+listItem.get(position).get("Itemidx")+"&cid=0";
                // open in the system browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with an https URI lets the system pick a browser; startActivity
                // throws ActivityNotFoundException if no app can handle it.
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * Keeps each row as a packed string and builds the row views; positions recorded by
     * addSeparatorItem use the header layout, and all others use the item layout.
     */
    public class MyAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        /**
         * Positions of header rows, checked by getItemViewType to pick the layout.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)Tab3.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final String item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both type values, 0 and 1, so ListView keeps a separate recycle pool per
            // type and never hands a header view to an item row.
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

        public void onClick(View v) {

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            int type = getItemViewType(position);

            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.tab1list, null);
                        holder.Itemdate = (TextView)convertView.findViewById(R.id.itemnewdata);
                        holder.ItemTime = (TextView)convertView.findViewById(R.id.itemnewtime);
                        holder.Itemnew = (ImageView)convertView.findViewById(R.id.Itemnew);
                        holder.myTable = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListTab2);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.tab1header, null);
                        holder.Itemdate = (TextView)convertView.findViewById(R.id.msgheader);
                        holder.ItemTime = (TextView)convertView.findViewById(R.id.msgdataheader);
                        holder.Itemnew = (ImageView)convertView.findViewById(R.id.msgnewheader);
                        holder.myTable = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListTab2);
                        break;
                }
                convertView.setTag(holder);
            } else {
                // convertView comes from the pool for this same type, so its tag already holds a
                // ViewHolder whose fields match the layout.
                holder = (ViewHolder)convertView.getTag();
            }

            String row = mData.get(position);
            // The title may itself hold ';', so time and isnew are read as the last two parts.
            // isnew is not shown here.
            int newAt = row.lastIndexOf(';');
            // For example, "A;B;10:00;1" gives newAt 9 and timeAt 3, so the title is "A;B" and the
            // time is "10:00". Every row needs at least two ';', which the packing in
            // onPostExecute always supplies.
            int timeAt = row.lastIndexOf(';', newAt - 1);

            holder.Itemdate.setText(row.substring(0, timeAt));
            holder.ItemTime.setText(row.substring(timeAt + 1, newAt));

            return convertView;
        }

    }

    /**
     * Caches the child views of one row view and is stored as that view's tag, so getView skips
     * findViewById on recycled rows.
     */
    public final class ViewHolder {
        public TextView Itemdate;
        public TextView ItemTime;
        public ImageView Itemnew;
        public RelativeLayout myTable;
    }
}
