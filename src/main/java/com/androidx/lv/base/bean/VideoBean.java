/*
 * Plain holder of one video's fields; canWatch, videoUrl, authKey, playPath and reasonType have
 * setters, so they can be filled in after the object is created.
 */
package com.androidx.lv.base.bean;

import java.util.List;

/** A video and, once authorised, how to play it. */
public class VideoBean {
    private int videoId;
    private int price;
    private List<String> coverImg;
    private boolean canWatch;
    private String videoUrl;
    /**
     * When given to AuthPlayUrlUtils.buildPlayUrl, a non-empty key is appended as auth_key, after
     * "&" if the URL already has "?".
     */
    private String authKey;
    /**
     * As buildPlayUrl's playPath, an empty value or the text "null" makes it use the API base URL
     * as host.
     */
    private String playPath;
    private int reasonType;
    private int videoType;

    public int getVideoId() {
        return videoId;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getCoverImg() {
        return coverImg;
    }

    public void setCanWatch(boolean canWatch) {
        this.canWatch = canWatch;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getPlayPath() {
        return playPath;
    }

    public void setPlayPath(String playPath) {
        this.playPath = playPath;
    }

    public void setReasonType(int reasonType) {
        this.reasonType = reasonType;
    }

    /** The video's kind; some kinds (29, 30) play only under conditions (WuYiUtil). */
    public int getVideoType() {
        return videoType;
    }
}
