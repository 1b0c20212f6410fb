/*
 * Builds one Routes object per Item element, copying thirteen attributes such as route_no, count,
 * car_status and run_id through its setters. startDocument must run first to create the list.
 * startElement creates the current Routes, and endElement appends it when the Item closes, so the
 * list keeps document order. The inItem flag limits character collection to text inside an Item.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusXMLHandler extends DefaultHandler {

    //用來儲存我們剖析XML後的結果
    //這裡我們使用ArrayList當作結果
    private List<Routes> busList;

    //宣告一個Routes物件來記錄節點內容
    private Routes routes;

    //判斷是不是 item Tag 之間的旗標。
    //判斷為代表我們進入剖析節點
    private boolean inItem = false;

    //紀錄節點的內容
    private StringBuffer buf = new StringBuffer();

    /**
     * Returns null before startDocument has run; otherwise it returns the Routes collected so far.
     */
    public List<Routes> getParsedData() {
        return this.busList;
    }

    @Override
    public void startDocument() throws SAXException {
        busList = new ArrayList<Routes>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        //我們只關心 Item 節點
        if (localName.equals("Item")) {
            inItem = true;
            routes = new Routes();
            // A missing attribute yields null from getValue, and that null is passed to the setter
            // unchanged.
            routes.setrouteNo(attributes.getValue("route_no"));
            routes.setrouteBranch(attributes.getValue("route_branch"));
            routes.setrouteName(attributes.getValue("name"));
            routes.setrouteCnt(attributes.getValue("count"));
            routes.setrecycle_day(attributes.getValue("recycle_day"));
            routes.settrash_day(attributes.getValue("trash_day"));
            routes.setcar_status(attributes.getValue("car_status"));
            routes.setstatus_id(attributes.getValue("status_id"));
            routes.setcustomer(attributes.getValue("customer_name"));
            routes.setgroup_id(attributes.getValue("group_id"));
            routes.setrun_id(attributes.getValue("run_id"));
            routes.setpush(attributes.getValue("push"));
            routes.setcar_no(attributes.getValue("car_no"));
            // Clears any text left in the buffer, so characters collected for this Item start
            // fresh.
            buf.setLength(0);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("Item")) {
            inItem = false;
            // The current routes reference is added once per closing Item; a new object is created
            // only at the next Item start.
            busList.add(routes);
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
