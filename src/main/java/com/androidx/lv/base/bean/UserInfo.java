package com.androidx.lv.base.bean;

/** The signed-in user, as the business API returns it and SpUtils keeps it. */
public class UserInfo {
    private int userId;
    private String nickName;
    private boolean vip;
    private int freeWatches;
    /** Holder of the 520 activity card, which special videos of type 29 need. */
    public boolean hasActivityCard14;

    public int getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isVIP() {
        return vip;
    }

    public int getFreeWatches() {
        return freeWatches;
    }
}
