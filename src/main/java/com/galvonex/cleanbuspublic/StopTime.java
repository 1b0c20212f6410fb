/*
 * Holds one schedule entry for a stop, every field a String, with a plain getter and setter for
 * each field. The constructor sets each field to an empty string, so a getter returns "" until a
 * setter runs; StopTimeXMLHandler fills one object per ScheduleTime element from that element's
 * attributes.
 */
package com.galvonex.cleanbuspublic;

public class StopTime {
	private String stopId;
	private String stopName;
	private String lon;
	private String lat;
	private String stime;
	private String estimate;
	private String status_id;
	private String stay_range;
	private String push;
	private String car_no;
	/**
	 * Setters store whatever they are given, so a later set with null replaces these empty
	 * defaults.
	 */
	public StopTime() {
		stopId="";
		stopName="";
		lon="";
		lat="";
		stime="";
		estimate="";
		status_id="";
		stay_range="";
		push="";
		car_no="";
	}
	
	public String getstopId(){
		return stopId;
	}
	public void setstopId(String s){
		stopId=s;
	}
	public String getstopName(){
		return stopName;
	}
	public void setstopName(String s){
		stopName=s;
	}
	public String getlon(){
		return lon;
	}
	public void setlon(String s){
		lon=s;
	}
	public String getlat(){
		return lat;
	}
	public void setlat(String s){
		lat=s;
	}
	
	public String getestimate(){
		return estimate;
	}
	public void setestimate(String s){
		estimate=s;
	}
	
	public String getstatus_id(){
		return status_id;
	}
	public void setstatus_id(String s){
		status_id=s;
	}
	
	public String getstay_range(){
		return stay_range;
	}
	public void setstay_range(String s){
		stay_range=s;
	}
	
	public String getstime(){
		return stime;
	}
	public void setstime(String s){
		stime=s;
	}
	
	public String getpush(){
		return push;
	}
	public void setpush(String s){
		push=s;
	}
	
	public String getcar_no(){
		return car_no;
	}
	public void setcar_no(String s){
		car_no=s;
	}
	
}
