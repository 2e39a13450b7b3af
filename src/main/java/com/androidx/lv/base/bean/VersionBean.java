package com.androidx.lv.base.bean;

/** The newest app version the server offers. */
public class VersionBean {
    private String versionNum;
    private String link;
    private String info;

    public String getVersionNum() {
        return versionNum;
    }

    public String getLink() {
        return link;
    }

    public String getInfo() {
        return info;
    }
}
