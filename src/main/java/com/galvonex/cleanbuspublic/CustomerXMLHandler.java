/*
 * Maps each Customer element to a Customer object, reading the id, name, title, lon, lat and
 * customer_type attributes. startDocument creates the result list, and startElement fills a new
 * Customer. endElement appends that Customer when the matching tag closes, so getParsedData gives
 * a complete list only after parsing finishes.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CustomerXMLHandler extends DefaultHandler {

    //用來儲存我們剖析XML後的結果
    //這裡我們使用ArrayList當作結果
    private List<Customer> cList;

    //宣告一個Customer物件來記錄節點內容
    private Customer customerdata;

    //判斷是不是 item Tag 之間的旗標。
    //判斷為代表我們進入剖析節點
    private boolean inItem = false;

    //紀錄節點的內容
    private StringBuffer buf = new StringBuffer();

    public List<Customer> getParsedData() {
        return this.cList;
    }

    @Override
    public void startDocument() throws SAXException {
        cList = new ArrayList<Customer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Only Customer elements create records; the comparison is case-sensitive, so a tag
        // spelled any other way is ignored.
        if (localName.equals("Customer")) {
            inItem = true;
            customerdata = new Customer();
            customerdata.setcId(attributes.getValue("id"));
            customerdata.setcname(attributes.getValue("name"));
            customerdata.setctitle(attributes.getValue("title"));
            customerdata.setclon(attributes.getValue("lon"));
            customerdata.setclat(attributes.getValue("lat"));
            customerdata.setctype(attributes.getValue("customer_type"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("Customer")) {
            inItem = false;
            // Appended only on the closing tag, so a Customer element cut off before it closes
            // never reaches the list.
            cList.add(customerdata);
        } else if (inItem) {
            // Closing tags of child elements inside a Customer only reset the text buffer.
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
