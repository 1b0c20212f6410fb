/*
 * Flattens a SAX-parsed document into a list of StopRouteList rows, one for each Info or Car
 * element, in document order. startDocument creates the list, startElement fills a row from the
 * element's attributes, and endElement appends it. getParsedData therefore has a list only once a
 * parse has started.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopRouteXMLHandler extends DefaultHandler{
	private List<StopRouteList> stoprouteList;
	private StopRouteList stoplist;
	private boolean inItem = false;
	private StringBuffer buf=new StringBuffer();
	
	public StopRouteXMLHandler(){
	}
	
	public List<StopRouteList> getParsedData(){
		return stoprouteList;
	}
	
	
	 @Override
	    public void startDocument() throws SAXException {
		 	stoprouteList = new ArrayList<StopRouteList>();
	    }

	 @Override
	    public void startElement(String namespaceURI,
	            String localName,
	            String qName,
	            Attributes atts) throws SAXException
	    {
	    	
			// Info rows take the run and time attributes and set every other field to ""
			// explicitly, so only those two can come back null when their attributes are absent.
			if ("Info".equals(localName)) {
					inItem = true;
					stoplist = new StopRouteList();
		            stoplist.setRouteName(atts.getValue("run"));
					stoplist.setRoutetime(atts.getValue("time"));
					stoplist.setlon("");
					stoplist.setlat("");
					stoplist.setcarno("");
					stoplist.setdirection("");
					stoplist.settype("s");	
					stoplist.setctype("");	
			}else if(localName.equals("Car")){
					inItem = true;
					stoplist = new StopRouteList();
					// Car rows store the name attribute in RouteName and car_status in Routetime,
					// and copy the element's type attribute into ctype, since type holds the "c"
					// marker.
					stoplist.setcarno(atts.getValue("car_no"));
		            stoplist.setRouteName(atts.getValue("name"));
					stoplist.setRoutetime(atts.getValue("car_status"));
					stoplist.setlon(atts.getValue("lon"));
					stoplist.setlat(atts.getValue("lat"));
					stoplist.setdirection(atts.getValue("direction"));
					stoplist.settype("c");	
					stoplist.setctype(atts.getValue("type"));	
			}							
	            
	     }
	 @Override
	    public void endElement(String uri,
	            String localName,
	            String qName) throws SAXException
	    {
	    	  if ("Info".equals(localName)) {
	    		  inItem = false;
	              stoprouteList.add(stoplist);
			  }else if(localName.equals("Car")){
	    		  inItem = false;
	              stoprouteList.add(stoplist);
	    	  }
	    		
	    }
	 @Override
	    public void endDocument() throws SAXException
	    {
	    	// Nothing to do
	    }
		
	 public void characters(char ch[], int start, int length){  
	        if (this.inItem) {  
	        	   buf.append(ch, start, length);  
	        } 
	    } 	
}
