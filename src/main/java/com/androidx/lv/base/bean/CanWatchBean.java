/*
 * A read-only holder of a video's play authorisation: whether it may be watched, the URL, auth key
 * and play path, and a numeric reason type.
 */
package com.androidx.lv.base.bean;

/** The server's play authorisation for a video. */
public class CanWatchBean {
    private boolean canWatch;
    private String videoUrl;
    private String authKey;
    private String playPath;
    private int reasonType;

    public boolean getCanWatch() {
        return canWatch;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getPlayPath() {
        return playPath;
    }

    public int getReasonType() {
        return reasonType;
    }
}
