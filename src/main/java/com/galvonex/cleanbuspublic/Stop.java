/*
 * Plain holder for one stop entry with fourteen string properties, each starting as an empty
 * string. Every setter stores its argument as given, including null, and nothing here converts
 * coordinates or times to numbers.
 */
package com.galvonex.cleanbuspublic;

//站位
public class Stop {
	/**
	 * These "" defaults mean an entry whose setters were never called reads back as empty strings
	 * rather than null.
	 */
	private String stopId="";
	private String stopName="";
	private String stopLon="";
	private String stopLat="";
	private String stoptime1="";
	private String runID="";
	private String type = "";
	private String car_no = "";
	private String route_name = "";
	private String car_status = "";
	private String cycle_day = "";
	private String push = "";
	private String direction = "";
	private String ctype = "";

	 public String getstopId() {
	   return stopId;
	}
	 /**
	  * Every setter takes a parameter named condition, whatever the field, and assigns it directly
	  * with no trimming or checking.
	  */
	 public void setstopId(String condition) {
	   this.stopId = condition;
	}
	 public String getstopName() {
	   return stopName;
	}
	 public void setstopName(String condition) {
	   this.stopName = condition;
	}
	 /**
	  * Longitude and latitude are kept as text, so callers needing numbers must parse them and
	  * handle an empty or null value.
	  */
	 public String getstopLon() {
	   return stopLon;
	}
	 public void setstopLon(String condition) {
	   this.stopLon = condition;
	}
	 public String getstopLat() {
	   return stopLat;
	}
	 public void setstopLat(String condition) {
		   this.stopLat = condition;
	}
	 public String getstoptime1() {
	   return stoptime1;
	}
	 public void setstoptime1(String condition) {
		   this.stoptime1 = condition;
	}
	 public String gettype() {
		   return type;
	}
	 public void settype(String condition) {
		   this.type = condition;
	}
	 public String getcar_no() {
		   return car_no;
	}
	 public void setcar_no(String condition) {
		   this.car_no = condition;
	}
	 public String getroute_name() {
		   return route_name;
	}
	 public void setroute_name(String condition) {
		   this.route_name = condition;
	}
	 public String getcar_status() {
		   return car_status;
	}
	 public void setcar_status(String condition) {
		   this.car_status = condition;
	}
	 public String getrunID() {
	   return runID;
	}
	 public void setrunID(String condition) {
	   this.runID = condition;
	}
	 public String getcycle_day() {
		   return cycle_day;
	}
	 public void setcycle_day(String condition) {
		   this.cycle_day = condition;
	}
	

	 public String getpush() {
	   return push;
	}
	 public void setpush(String condition) {
	   this.push = condition;
	}
	 public String getdirection() {
		   return direction;
	}
	 public void setdirection(String condition) {
		   this.direction = condition;
	}
	 public String getctype() {
		   return ctype;
	}
	 public void setctype(String condition) {
		   this.ctype = condition;
	}
}
