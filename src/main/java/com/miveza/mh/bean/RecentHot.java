package com.miveza.mh.bean;

/** A recent hot topic. */
public class RecentHot {
    private String name;

    public String getName() {
        return name;
    }
}
