/*
 * A plain holder for one bulletin: its time, title, body text, new flag, and the idx that Tab3
 * puts into the detail link. Every field starts as an empty string until it is set.
 */
package com.galvonex.cleanbuspublic;

public class news {
    private String ntime="";
    private String title="";
    private String newsdata="";
    private String isnew="";
    private String idx="";

    public news() { }

    public String getntime(){ return ntime; }

    public void setntime(String _ntime){ this.ntime=_ntime; }

    public String gettitle(){ return title; }

    public void settitle(String _title){ this.title=_title; }

    public String getnewsdata(){ return newsdata; }

    public void setnewsdata(String _newsdata){ this.newsdata=_newsdata; }

    public String getisnew(){ return isnew; }

    public void setisnew(String _isnew){ this.isnew=_isnew; }

    public String getidx(){ return idx; }

    public void setidx(String _idx){ this.idx=_idx; }
}
