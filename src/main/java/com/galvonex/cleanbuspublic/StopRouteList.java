/*
 * Plain string holder for one row of a stop's route list; StopRouteXMLHandler fills it from either
 * an Info element (type "s") or a Car element (type "c").
 */
package com.galvonex.cleanbuspublic;

public class StopRouteList {
	private String RouteName="";
	private String Routetime="";
	private String lon="";
	private String lat="";
	private String carno="";
	private String type="";
	private String direction="";
	private String ctype = "";

	 public String getRouteName() {
	   return RouteName;
	}
	 public void setRouteName(String RouteName) {
	   this.RouteName = RouteName;
	}
	 /**
	  * For rows built from Car elements the handler stores the car_status attribute here, so this
	  * field holds a time only for Info rows.
	  */
	 public String getRoutetime() {
	   return Routetime;
	}
	 public void setRoutetime(String Routetime) {
		   this.Routetime = Routetime;
	}
	 public String getlon() {
		   return lon;
	}
	 public void setlon(String lon) {
		   this.lon = lon;
	}
	 public String getlat() {
		   return lat;
	}
	 public void setlat(String lat) {
		   this.lat = lat;
	}
	 public String getcarno() {
		   return carno;
	}
	 public void setcarno(String carno) {
		   this.carno = carno;
	}
	 public String gettype() {
		   return type;
	}
	 public void settype(String type) {
		   this.type = type;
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
