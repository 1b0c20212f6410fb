package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoiXMLHandler extends DefaultHandler {
    private boolean inItem = false; // set to true when inside an item (a data point)
    private List<PoiSearchList> poisearchList;    // List to store data points we extract
    private StringBuffer buf = new StringBuffer(); // Saves characters found between Item tags
    private PoiSearchList poi;
    public PoiXMLHandler() { }

    public List<PoiSearchList> getParsedData() {
        return poisearchList;
    }

    @Override
    public void startDocument() throws SAXException {
        poisearchList = new ArrayList<PoiSearchList>();
    }

    @Override
    public void endDocument() throws SAXException {
        // nothing to do
    }

    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if ("POI".equals(localName)) {
            inItem = true;
            poi = new PoiSearchList();
            poi.setstopName(atts.getValue("name"));
            poi.setlon(atts.getValue("lon"));
            poi.setlat(atts.getValue("lat"));
            buf.setLength(0);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if ("POI".equals(localName)) {
            // We reached the end of an item. Package the data and add it to the list.
            inItem = false;
            poisearchList.add(poi);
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
