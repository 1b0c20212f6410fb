/*
 * Plain holder for one stop entry parsed from a Stop element. It combines ids, a status,
 * coordinates, a scheduled time and an estimated-time label with the run_name and run_recycle
 * values. Each field starts as an empty string and keeps exactly what its setter is given, so
 * values are neither parsed nor validated here.
 */
package com.galvonex.cleanbuspublic;

public class FavoriteStop {
    private String runId = "";
    private String stopId = "";
    private String status = "";
    /**
     * Longitude and latitude stay text; any numeric use has to parse them and handle empty or null
     * values.
     */
    private String lon = "";
    private String lat = "";
    /**
     * Filled from the scheduletime attribute, while estimate_time comes from label.
     */
    private String schedule_time = "";
    private String estimate_time = "";
    private String run_name = "";
    private String run_recycle = "";

    public String getrunId() {
        return runId;
    }

    public void setrunId(String runId) {
        this.runId = runId;
    }

    public String getstopId() {
        return stopId;
    }

    public void setstopId(String stopId) {
        this.stopId = stopId;
    }

    public String getstatus() {
        return status;
    }

    public void setstatus(String status) {
        this.status = status;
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

    public String getestimate_time() {
        return estimate_time;
    }

    public void setestimate_time(String estimate_time) {
        this.estimate_time = estimate_time;
    }

    public String getschedule_time() {
        return schedule_time;
    }

    public void setschedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    //營運段號
    public String getrun_name() {
        return run_name;
    }

    public void setrun_name(String run_name) {
        this.run_name = run_name;
    }

    //趟次
    public String getrun_recycle() {
        return run_recycle;
    }

    public void setrun_recycle(String run_recycle) {
        this.run_recycle = run_recycle;
    }
}
