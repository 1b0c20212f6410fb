/*
 * A plain holder for one push or reply message, filled from element attributes by the XML
 * handlers. Its fields start as empty strings, so a getter whose field was never set returns ""
 * rather than null.
 */
package com.galvonex.cleanbuspublic;

public class replyrecord {
    private String ntime="";
    private String title="";
    private String newsdata="";
    private String isnew="";

    public replyrecord() { }

    public String getntime(){ return ntime; }

    public void setntime(String _ntime){ this.ntime=_ntime; }

    public String gettitle(){ return title; }

    public void settitle(String _title){ this.title=_title; }

    public String getnewsdata(){ return newsdata; }

    public void setnewsdata(String _newsdata){ this.newsdata=_newsdata; }

    public String getisnew(){ return isnew; }

    public void setisnew(String _isnew){ this.isnew=_isnew; }

}
