/*
 * SAX handler that maps both Stop and Car elements into Stop objects and collects them in one list
 * in document order. Each object is tagged through settype, "s" for a stop and "c" for a car, and
 * the fields that belong only to the other kind are set to empty strings. startDocument creates
 * the list, so getParsedData returns null before parsing and the latest document's entries
 * afterwards.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopXMLHandler extends DefaultHandler {
	private boolean inItem = false;
    private StringBuffer buf = new StringBuffer();
    private List<Stop> busList;
    private Stop stop;
    
	public List<Stop> getParsedData() {
		return this.busList;
	}
	
    public void startDocument() throws SAXException {
        this.busList = new ArrayList<Stop>();
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	
        if (localName.equals("Stop")) {
            this.inItem = true;
            this.stop = new Stop();
            this.stop.setstopId(atts.getValue("stop_id"));
            this.stop.setstopName(atts.getValue("name"));
            this.stop.setstopLon(atts.getValue("lon"));
            this.stop.setstopLat(atts.getValue("lat"));
            this.stop.setstoptime1(atts.getValue("time1"));
            this.stop.setrunID(atts.getValue("run_id"));
            // The cycle_day field is read from the recycle_day attribute; the two names differ.
            this.stop.setcycle_day(atts.getValue("recycle_day"));
            this.stop.setpush(atts.getValue("push"));
            this.stop.setdirection("");
            this.stop.setcar_no("");
            this.stop.setroute_name("");
            this.stop.setcar_status("");
            // Stops get a fixed ctype of "0", while a Car copies ctype from its type attribute.
            this.stop.setctype("0");
            this.stop.settype("s");
        } else if (localName.equals("Car")) {
            this.inItem = true;
            this.stop = new Stop();
            this.stop.setcar_no(atts.getValue("car_no"));
            this.stop.setroute_name(atts.getValue("name"));
            this.stop.setcar_status(atts.getValue("car_status"));
            this.stop.setstopLon(atts.getValue("lon"));
            this.stop.setstopLat(atts.getValue("lat"));
            this.stop.setdirection(atts.getValue("direction"));
            this.stop.setstopId("");
            this.stop.setstopName("");
            this.stop.setstoptime1("");
            // Like lon and lat, run_id is read for both element kinds; the stop-only fields around
            // it are blanked.
            this.stop.setrunID(atts.getValue("run_id"));
            this.stop.setcycle_day("");
            this.stop.setpush("");
            this.stop.setctype(atts.getValue("type"));
            this.stop.settype("c");  
        } 
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Both end tags append the object built at the matching start tag; other elements change
        // nothing.
        if (localName.equals("Stop")) {
            this.inItem = false;
            this.busList.add(this.stop);
        } else if (localName.equals("Car")) {
            this.inItem = false;
            this.busList.add(this.stop);
        }
    }


    public void characters(char[] ch, int offset, int length) {
        if (this.inItem == true) {
            buf.append(ch, offset, length);
        }
    }
}
