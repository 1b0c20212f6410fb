/*
 * Holds one route record as plain string properties, with no parsing or checking; each getter
 * returns exactly what its setter last stored.
 */
package com.galvonex.cleanbuspublic;

public class Routes {
	/**
	 * Every field defaults to "" so a record read before any setter call yields empty strings
	 * rather than null, while a setter given null replaces that default with null.
	 */
	private String routeNo="";
	private String routeBranch="";
	private String routeName="";
	private String routecnt="";
	private String customer="";
	private String run_id="";
	private String recycle_day="";
	private String trash_day="";
	private String car_status="";
	private String status_id="";
	private String group_id="";
	private String push="";
	private String car_no="";

	 public String getrouteNo() {
		   return routeNo;
	}
	 public void setrouteNo(String routeNo) {
		   this.routeNo = routeNo;
	}
	
	 public String getrouteBranch() {
	   return routeBranch;
	}
	 public void setrouteBranch(String routeBranch) {
	   this.routeBranch = routeBranch;
	}
	 public String getrouteName() {
	   return routeName;
	}
	 public void setrouteName(String routeName) {
	   this.routeName = routeName;
	}
	 /**
	  * getrouteCnt and setrouteCnt read and write the field routecnt; the accessor names and the
	  * field name differ in letter case.
	  */
	 public String getrouteCnt() {
	   return routecnt;
	}
	 public void setrouteCnt(String routecnt) {
		   this.routecnt = routecnt;
	}
	 public String getcustomer() {
	   return customer;
	}
	 public void setcustomer(String customer) {
		   this.customer = customer;
	}
	 /**
	  * The day, status, id, push and car number fields are kept as text exactly as given; nothing
	  * here converts them or checks their format.
	  */
	 public String getrecycle_day() {
	   return recycle_day;
	}
	 public void setrecycle_day(String recycle_day) {
		   this.recycle_day = recycle_day;
	}
	 public String gettrash_day() {
	   return trash_day;
	}
	 public void settrash_day(String trash_day) {
		   this.trash_day = trash_day;
	}
	 public String getcar_status() {
		   return car_status;
	}
	 public void setcar_status(String car_status) {
		   this.car_status = car_status;
	}
	 public String getstatus_id() {
		   return status_id;
	}
	 public void setstatus_id(String status_id) {
		   this.status_id = status_id;
	}
	 public String getrun_id() {
		   return run_id;
	}
	 public void setrun_id(String run_id) {
		   this.run_id = run_id;
	}
	 public String getgroup_id() {
		   return group_id;
	}
	 public void setgroup_id(String group_id) {
		   this.group_id = group_id;
	}
	 public String getpush() {
		   return push;
	}
	 public void setpush(String push) {
		   this.push = push;
	}
	 public String getcar_no() {
		   return car_no;
	}
	 public void setcar_no(String car_no) {
		   this.car_no = car_no;
	}
}
