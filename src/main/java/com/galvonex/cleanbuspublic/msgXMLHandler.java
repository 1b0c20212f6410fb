/*
 * A SAX handler that turns each Push element of an XML document into a replyrecord, reading every
 * field from the element's attributes. startDocument creates the result list, startElement fills a
 * new record, endElement appends it, and getParsedData hands the list back.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class msgXMLHandler extends DefaultHandler {

    private boolean inItem = false;
    private List<replyrecord> nList;
    private replyrecord record;
    private StringBuffer buf = new StringBuffer();

    /**
     * Returns null before any parse has started, because the list is created in startDocument;
     * each new parse replaces it with a fresh list.
     */
    public List<replyrecord> getParsedData() {
        return this.nList;
    }

    @Override
    public void startDocument() throws SAXException {
        this.nList = new ArrayList<replyrecord>();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (localName.equals("Push")) {
            inItem = true;
            record = new replyrecord();
            // Attributes.getValue returns null for a missing attribute, so an absent attribute
            // replaces the record's empty-string default with null.
            record.setntime(atts.getValue("send_time"));
            record.settitle(atts.getValue("comment"));
            record.setnewsdata(atts.getValue("msg"));
            record.setisnew(atts.getValue("isnew"));
        }
    }

    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("Push")) {
            inItem = false;
            // Records are appended in document order, each when its Push element closes.
            nList.add(record);
        }
        else if(inItem)
            buf.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if(inItem)
            buf.append(ch,start,length);
    }

}
