/*
 * Holds one configuration entry as two strings, an ip and an android_url, both starting empty and
 * filled by AppConfigXMLHandler from Item attributes.
 */
package com.galvonex.cleanbuspublic;

public class AppConfig {
    private String ip = "";
    private String android_url = "";

    public String getip() {
        return ip;
    }

    public void setip(String ip) {
        this.ip = ip;
    }

    public String getandroid_url() {
        return android_url;
    }

    public void setandroid_url(String android_url) {
        this.android_url = android_url;
    }
}
