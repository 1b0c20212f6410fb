/*
 * SAX handler that turns each ScheduleTime element of a parsed document into a StopTime built from
 * that element's attributes, and collects them in document order. startDocument makes a fresh
 * list, so getParsedData returns null before any parse and the latest document's list afterwards.
 * Elements are matched by localName, which SAX fills when the parser is namespace-aware.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopTimeXMLHandler extends DefaultHandler {
	private boolean inItem = false;
    private StringBuffer buf = new StringBuffer();
    private List<StopTime> busList;
    private StopTime stopTime;
    
	public List<StopTime> getParsedData() {
		return this.busList;
	}
	
    public void startDocument() throws SAXException {
        this.busList = new ArrayList<StopTime>();
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	
        // An attribute missing from the element makes getValue return null, and that null replaces
        // the StopTime's empty-string default.
        if (localName.equals("ScheduleTime")) {
            this.inItem = true;
            this.stopTime = new StopTime();
            this.stopTime.setstopId(atts.getValue("stop_id"));
            this.stopTime.setstopName(atts.getValue("name"));
            this.stopTime.setlon(atts.getValue("lon"));
            this.stopTime.setlat(atts.getValue("lat"));
            this.stopTime.setstime(atts.getValue("stime"));
            this.stopTime.setestimate(atts.getValue("estimate"));
            this.stopTime.setstatus_id(atts.getValue("status_id"));
            this.stopTime.setstay_range(atts.getValue("stay_range"));
            this.stopTime.setpush(atts.getValue("push"));
            this.stopTime.setcar_no(atts.getValue("car_no"));
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("ScheduleTime")) {
            this.inItem = false;
            // The entry is added only at its end tag, after all its attributes were copied at the
            // start tag.
            this.busList.add(this.stopTime);
        } else if (this.inItem == true) {
           buf.setLength(0);
        }
    }


    public void characters(char[] ch, int offset, int length) {
        if (this.inItem == true) {
            buf.append(ch, offset, length);
        }
    }
}
