/*
 * Turns each RunData or StopData element into one RunList entry, in document order, and collects
 * the entries in a list that is read after parsing. startDocument creates a fresh list,
 * startElement builds the entry from the element's attributes, and endElement appends it. Text
 * content is buffered while inside an element, but entries are filled from attributes only.
 */
package com.galvonex.cleanbuspublic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RunXMLHandler extends DefaultHandler{
	private List<RunList> runList;
	private RunList item;
	private boolean inItem = false;
	private StringBuffer buf=new StringBuffer();
	
	public RunXMLHandler(){
	}
	
	/**
	 * Returns null until a parse has called startDocument; each new parse with this handler
	 * replaces the list.
	 */
	public List<RunList> getParsedData(){
		return runList;
	}
	
	
	 @Override
	    public void startDocument() throws SAXException {
	    	runList = new ArrayList<RunList>();
	    }

	 @Override
	    public void startElement(String namespaceURI,
	            String localName,
	            String qName,
	            Attributes atts) throws SAXException
	    {
	    	if ("RunData".equals(localName)) {
	            inItem = true;
	            item = new RunList();
	            item.setattr(atts.getValue("attr"));
	            item.setlon(atts.getValue("lon"));
	            item.setlat(atts.getValue("lat"));
	            buf.setLength(0);
	    	}else if("StopData".equals(localName)){
	    		inItem = true;
	            item = new RunList();
	            item.setattr("s");
	            item.setlon(atts.getValue("lon"));
	            item.setlat(atts.getValue("lat"));
	            item.setname(atts.getValue("name"));
	            item.setstopid(atts.getValue("stop_id"));
	            item.setstopcolor(atts.getValue("color"));
	    	}
	     }
	 @Override
		 public void endElement(String uri,
	             String localName,
	             String qName) throws SAXException
		{
		  if ("RunData".equals(localName)) {
	          inItem = false;
	          runList.add(item);
	      }else if("StopData".equals(localName)){
	    	  inItem = false;
	          runList.add(item);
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
