/*
 * Plain holder for one customer record parsed from a Customer element: id, name, title, longitude
 * and latitude as text, and a type code. Every field starts as an empty string and keeps whatever
 * the setters receive, including null.
 */
package com.galvonex.cleanbuspublic;

public class Customer {
    private String cId = "";
    private String cname = "";
    private String ctitle = "";
    /**
     * Coordinates are kept as strings and are neither parsed nor range-checked here.
     */
    private String	clon = "";
    private String	clat = "";
    private String ctype = "";

    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getcname() {
        return cname;
    }

    public void setcname(String cname) {
        this.cname = cname;
    }

    public String getctitle() {
        return ctitle;
    }

    public void setctitle(String ctitle) {
        this.ctitle = ctitle;
    }

    public String getclon() {
        return clon;
    }

    public void setclon(String clon) {
        this.clon = clon;
    }

    public String getclat() {
        return clat;
    }

    public void setclat(String clat) {
        this.clat = clat;
    }

    public String getctype() {
        return ctype;
    }

    public void setctype(String ctype) {
        this.ctype = ctype;
    }
}
