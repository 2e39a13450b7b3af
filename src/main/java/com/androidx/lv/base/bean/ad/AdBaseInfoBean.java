package com.androidx.lv.base.bean.ad;

/** One ad of an ad slot. */
public class AdBaseInfoBean {
    private int id;
    private String link;
    private int importanceNum;
    private String imgUrl;
    private String title;

    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    /** The ad's text (marquee ads). */
    public String getTitle() {
        return title;
    }

    /** The ad's image. */
    public String getImgUrl() {
        return imgUrl;
    }

    /** The ad's weight when ads are drawn at random. */
    public int getImportanceNum() {
        return importanceNum;
    }

    @Override
    public String toString() {
        return "AdBaseInfoBean{id=" + id + ", link=" + link + ", importanceNum=" + importanceNum + "}";
    }
}
