/*
 * Turns each Item element of a configuration XML document into an AppConfig built from its ip and
 * url attributes. The parser must call startDocument first, because that creates the result list.
 * startElement then creates the current object, endElement appends it when Item closes, and
 * getParsedData returns the list afterward.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppConfigXMLHandler extends DefaultHandler {

    //用來儲存我們剖析XML後的結果
    //這裡我們使用ArrayList當作結果
    private List<AppConfig> nList;

    //宣告一個AppConfig物件來記錄節點內容
    private AppConfig config;

    //判斷是不是 item Tag 之間的旗標。
    //判斷為代表我們進入剖析節點
    private boolean inItem = false;

    //紀錄節點的內容
    private StringBuffer buf = new StringBuffer();

    /**
     * Returns null until startDocument has run; after a parse it holds one entry per closed Item
     * element, in document order.
     */
    public List<AppConfig> getParsedData() {
        return this.nList;
    }

    @Override
    public void startDocument() throws SAXException {
        nList = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        //我們只關心 Item 節點
        if (localName.equals("Item")) {
            inItem = true;
            config = new AppConfig();
            // Attributes missing from the element come back as null from getValue, and that null
            // is stored as is.
            config.setip(attributes.getValue("ip"));
            config.setandroid_url(attributes.getValue("url"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("Item")) {
            inItem = false;
            nList.add(config);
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
