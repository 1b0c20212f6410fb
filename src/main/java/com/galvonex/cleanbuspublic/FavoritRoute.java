/*
 * Plain holder for one run entry parsed from a Run element: run and stop ids, a status, an
 * estimated-time text taken from the label attribute, and the run_name and run_recycle values. All
 * fields start empty and store setter input unchanged, null included.
 */
package com.galvonex.cleanbuspublic;

public class FavoritRoute {
    private String runId = "";
    private String stopId = "";
    private String status = "";
    /**
     * Filled from the XML label attribute rather than from a time attribute, so it holds whatever
     * text the server puts in label.
     */
    private String estimate_time = "";
    private String run_name = "";       //營運段號
    private String run_recycle = "";    //趟次名稱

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

    public String getestimate_time() {
        return estimate_time;
    }

    public void setestimate_time(String estimate_time) {
        this.estimate_time = estimate_time;
    }

    //營運段號
    public String getrun_name() {
        return run_name;
    }

    public void setrun_name(String run_name) {
        this.run_name = run_name;
    }

    //趟次名稱
    public String getrun_recycle() {
        return run_recycle;
    }

    public void setrun_recycle(String run_recycle) {
        this.run_recycle = run_recycle;
    }
}
