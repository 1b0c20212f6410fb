/*
 * Holds one place-search result as a stop name plus longitude and latitude, all kept as strings
 * that start empty, so a getter returns null only after a setter is given null.
 */
package com.galvonex.cleanbuspublic;

//地標搜尋結果
public class PoiSearchList {
	private String stopName="";
	private String lon="";
	private String lat="";

	public String getstopName() {
		return stopName;
	}
	public void setstopName(String condition) {
		this.stopName = condition;
	}
	public String getlon() {
		return lon;
	}
	public void setlon(String condition) {
		this.lon = condition;
	}
	public String getlat() {
		return lat;
	}
	public void setlat(String condition) {
		this.lat = condition;
	}
}
