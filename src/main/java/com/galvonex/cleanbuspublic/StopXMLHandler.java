package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects both Stop and Car elements into one list of Stop objects, in document order. The type
 * field tells them apart: "s" for a stop, "c" for a car.
 */
public class StopXMLHandler extends DefaultHandler {
	private boolean inItem = false;
    private StringBuffer buf = new StringBuffer();
    private List<Stop> busList;
    private Stop Stop;
    
	public List<Stop> getParsedData() {
		return this.busList;
	}
	
    public void startDocument() throws SAXException {
        this.busList = new ArrayList<Stop>();
    }

    public void endDocument() throws SAXException {
    }

    /**
     * Matching on localName needs a namespace-aware parser. Without one, localName can be empty
     * and nothing is collected.
     */
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	
        if (localName.equals("Stop")) {
            this.inItem = true;
            this.Stop = new Stop();
            this.Stop.setstopId(atts.getValue("stop_id"));
            this.Stop.setstopName(atts.getValue("name"));
            this.Stop.setstopLon(atts.getValue("lon"));
            this.Stop.setstopLat(atts.getValue("lat"));
            this.Stop.setstoptime1(atts.getValue("time1"));
            this.Stop.setrunID(atts.getValue("run_id"));
            this.Stop.setcycle_day(atts.getValue("recycle_day"));
            this.Stop.setpush(atts.getValue("push"));
            // Car-only fields are set to "" and ctype to "0" for stops. That way only attributes
            // missing from the element can leave a field null.
            this.Stop.setdirection("");
            this.Stop.setcar_no("");
            this.Stop.setroute_name("");
            this.Stop.setcar_status("");
            this.Stop.setctype("0");
            this.Stop.settype("s");
        } else if (localName.equals("Car")) {
            this.inItem = true;
            this.Stop = new Stop();
            this.Stop.setcar_no(atts.getValue("car_no"));
            this.Stop.setroute_name(atts.getValue("name"));
            this.Stop.setcar_status(atts.getValue("car_status"));
            this.Stop.setstopLon(atts.getValue("lon"));
            this.Stop.setstopLat(atts.getValue("lat"));
            this.Stop.setdirection(atts.getValue("direction"));
            // Mirrors the stop case: stop-only fields become "", while run_id, the coordinates and
            // ctype come from the Car element.
            this.Stop.setstopId("");
            this.Stop.setstopName("");
            this.Stop.setstoptime1("");
            this.Stop.setrunID(atts.getValue("run_id"));
            this.Stop.setcycle_day("");
            this.Stop.setpush("");
            this.Stop.setctype(atts.getValue("type"));
            this.Stop.settype("c");  
        } 
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Both kinds are added only on their own end tag, using the object made at the matching
        // start tag.
        if (localName.equals("Stop")) {
            this.inItem = false;
            this.busList.add(this.Stop);
        } else if (localName.equals("Car")) {
            this.inItem = false;
            this.busList.add(this.Stop);
        }
    }


    public void characters(char[] ch, int offset, int length) {
        if (this.inItem == true) {
            buf.append(ch, offset, length);
        }
    }
}
