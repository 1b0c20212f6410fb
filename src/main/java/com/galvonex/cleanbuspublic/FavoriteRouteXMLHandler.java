/*
 * Turns each Run element into a FavoritRoute, reading the run_id, stop_id, label, status, run_name
 * and run_recycle attributes. The parser calls startDocument first to create the list, then
 * startElement to create and fill the current FavoritRoute. endElement appends it when the Run tag
 * closes, and getParsedData then returns the entries in document order.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoriteRouteXMLHandler extends DefaultHandler {

    //用來儲存我們剖析XML後的結果
    //這裡我們使用ArrayList當作結果
    private List<FavoritRoute> FavoriteList;

    //宣告一個FavoritRoute物件來記錄節點內容
    private FavoritRoute favoriteroute;

    //判斷是不是 item Tag 之間的旗標。
    //判斷為代表我們進入剖析節點
    private boolean inItem = false;

    //紀錄節點的內容
    private StringBuffer buf = new StringBuffer();

    public List<FavoritRoute> getParsedData() {
        // Null until startDocument runs; afterwards it holds one FavoritRoute per closed Run
        // element.
        return this.FavoriteList;
    }

    @Override
    public void startDocument() throws SAXException {
        FavoriteList = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        //我們只關心 Run 節點
        if ("Run".equals(localName)) {
            inItem = true;
            favoriteroute = new FavoritRoute();
            favoriteroute.setrunId(attributes.getValue("run_id"));
            favoriteroute.setstopId(attributes.getValue("stop_id"));
            // The label attribute, not a time attribute, feeds estimate_time.
            favoriteroute.setestimate_time(attributes.getValue("label"));
            favoriteroute.setstatus(attributes.getValue("status"));
            favoriteroute.setrun_name(attributes.getValue("run_name"));
            favoriteroute.setrun_recycle(attributes.getValue("run_recycle"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Putting the constant first avoids a NullPointerException if localName is null, unlike
        // the localName.equals form in the other handlers.
        if ("Run".equals(localName)) {
            inItem = false;
            FavoriteList.add(favoriteroute);
        } else if(inItem) {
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
