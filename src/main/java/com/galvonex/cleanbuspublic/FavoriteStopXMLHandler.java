/*
 * Builds one FavoriteStop per Stop element from nine attributes, including lon, lat, scheduletime
 * and label. startDocument creates the result list and must come before the other callbacks.
 * startElement creates and fills the current FavoriteStop and clears the text buffer, and
 * endElement appends the object when the Stop tag closes. getParsedData returns the collected
 * stops in the order they appear.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoriteStopXMLHandler extends DefaultHandler {

    //用來儲存我們剖析XML後的結果
    //這裡我們使用ArrayList當作結果
    private List<FavoriteStop> FavoriteList;

    //宣告一個FavoriteStop物件來記錄節點內容
    private FavoriteStop favoriteStop;

    //判斷是不是 item Tag 之間的旗標。
    //判斷為代表我們進入剖析節點
    private boolean inItem = false;

    //紀錄節點的內容
    private StringBuffer buf = new StringBuffer();

    public List<FavoriteStop> getParsedData() {
        return this.FavoriteList;
    }

    @Override
    public void startDocument() throws SAXException {
        FavoriteList = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        //我們只關心 Stop 節點
        if ("Stop".equals(localName)) {
            inItem = true;
            favoriteStop = new FavoriteStop();
            favoriteStop.setrunId(attributes.getValue("run_id"));
            favoriteStop.setstopId(attributes.getValue("stop_id"));
            favoriteStop.setstatus(attributes.getValue("status"));
            // estimate_time is taken from label, and the schedule attribute is spelled
            // scheduletime, without an underscore.
            favoriteStop.setestimate_time(attributes.getValue("label"));
            favoriteStop.setlon(attributes.getValue("lon"));
            favoriteStop.setlat(attributes.getValue("lat"));
            favoriteStop.setschedule_time(attributes.getValue("scheduletime"));
            favoriteStop.setrun_name(attributes.getValue("run_name"));
            favoriteStop.setrun_recycle(attributes.getValue("run_recycle"));

            // Resetting here drops text gathered before this Stop, so only characters inside the
            // current Stop accumulate.
            buf.setLength(0);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if ("Stop".equals(localName)) {
            inItem = false;
            FavoriteList.add(favoriteStop);
        } else if(inItem) {
            // Inside a Stop, each closing child tag discards the text collected so far.
            buf.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inItem) {
            buf.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }
}
