package com.androidx.lv.base.bean;

/** A city and the initial it is grouped under. */
public class CityEntity {
    private String name;
    private String initial;

    public String getName() {
        return name;
    }

    public String getInitial() {
        return initial;
    }
}
