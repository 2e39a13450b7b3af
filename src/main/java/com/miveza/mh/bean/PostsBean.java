package com.miveza.mh.bean;

import com.androidx.lv.base.bean.VideoBean;

import java.util.List;

/** A community post: text and images, or (dynamicType 3) a link that opens in the app (jumpType 1) or outside. */
public class PostsBean {
    private int id;
    private int userId;
    private String content;
    private int dynamicType;
    private int jumpType;
    private String jumpUrl;
    private List<String> dynamicImg;
    private VideoBean video;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }

    public int getDynamicType() {
        return dynamicType;
    }

    public int getJumpType() {
        return jumpType;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public List<String> getDynamicImg() {
        return dynamicImg;
    }

    /** The post's video, if it has one. */
    public VideoBean getVideo() {
        return video;
    }
}
