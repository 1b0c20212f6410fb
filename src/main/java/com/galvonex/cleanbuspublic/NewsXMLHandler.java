package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses Msg elements of the XML into news items
 */
public class NewsXMLHandler extends DefaultHandler {

    private boolean inItem = false; // set to true when inside an item (a data point)
    private List<news> nList;    // List to store data points we extract
    private StringBuffer buf = new StringBuffer(); // Saves characters found between Item tags
    private news news;

    public NewsXMLHandler() { }

    public List<news> getParsedData() {
        return nList;
    }

    @Override
    public void startDocument() throws SAXException {
        nList = new ArrayList<news>();
    }

    @Override
    public void endDocument() throws SAXException {
        // nothing to do
    }

    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (localName.equals("Msg")) {
            inItem = true;
            news = new news();
            news.setntime(atts.getValue("start_time"));
            news.settitle(atts.getValue("title"));
            news.setnewsdata(atts.getValue("sub_title"));
            news.setisnew(atts.getValue("isnew"));
            news.setidx(atts.getValue("idx"));
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("Msg")) {
            // We reached the end of an item. Package the data and add it to the list.
            inItem = false;
            nList.add(news);
        }
        else if (inItem) {
            // End of a nested element inside an item: reset the character buffer.
            buf.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inItem) {
            buf.append(ch, start, length);
        }
    }


}
