package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each RunData or StopData element into one RunList, kept in document
 * order.
 */
public class RunXMLHandler extends DefaultHandler{
	private List<RunList> arrivalList;
	private RunList arrivallist;
	private boolean inItem = false;
	private StringBuffer buf=new StringBuffer();
	
	public RunXMLHandler(){
	}
	
	public List<RunList> getParsedData(){
		return arrivalList;
	}
	
	
	 @Override
	    public void startDocument() throws SAXException {
	    	// The list is recreated at the start of every parse. getParsedData returns null before
	    	// the first parse and holds only the latest document afterwards.
	    	arrivalList = new ArrayList<RunList>();
	    }

	 @Override
	    public void startElement(String namespaceURI,
	            String localName,
	            String qName,
	            Attributes atts) throws SAXException
	    {
	    	if ("RunData".equals(localName)) {
	            inItem = true;
	            arrivallist = new RunList();
	            // getValue returns null for an attribute the element lacks, and that null is
	            // stored as is.
	            arrivallist.setattr(atts.getValue("attr"));
	            arrivallist.setlon(atts.getValue("lon"));
	            arrivallist.setlat(atts.getValue("lat"));
	            buf.setLength(0);
	    	}else if("StopData".equals(localName)){
	    		inItem = true;
	            arrivallist = new RunList();
	            // StopData entries always carry attr "s", while RunData entries take attr from the
	            // element.
	            arrivallist.setattr("s");
	            arrivallist.setlon(atts.getValue("lon"));
	            arrivallist.setlat(atts.getValue("lat"));
	            arrivallist.setname(atts.getValue("name"));
	            arrivallist.setstopid(atts.getValue("stop_id"));
	            arrivallist.setstopcolor(atts.getValue("color"));
	    	}
	     }
	 @Override
		 public void endElement(String uri,
	             String localName,
	             String qName) throws SAXException
		{
		  if ("RunData".equals(localName)) {
	          inItem = false;
	          // An entry is added only on its closing tag, so an element left unclosed never
	          // reaches the list.
	          arrivalList.add(arrivallist);
	      }else if("StopData".equals(localName)){
	    	  inItem = false;
	          arrivalList.add(arrivallist);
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
