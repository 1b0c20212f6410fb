/*
 * Holds one point of a route's trace or stop as six string fields that start empty; setters store
 * what they are given without checks, so a getter returns null only after a setter was passed
 * null.
 */
package com.galvonex.cleanbuspublic;

//路線軌跡與站位
public class RunList {
	/**
	 * attr is stored and returned as is; nothing here parses or limits it.
	 */
	private String attr="";
	private String lon="";
	private String lat="";
	private String name="";
	private String stopid="";
	private String stopcolor="";

	public String getattr() {
		return attr;
	}
	public void setattr(String condition) {
		this.attr = condition;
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
	public String getname() {
		return name;
	}
	public void setname(String condition) {
		this.name = condition;
	}
	public String getstopid() {
		return stopid;
	}
	public void setstopid(String condition) {
		this.stopid = condition;
	}
	public String getstopcolor() {
		return stopcolor;
	}
	public void setstopcolor(String condition) {
		this.stopcolor = condition;
	}
}
