package com.miveza.mh.bean;

import java.util.Objects;

/** A community topic a post can carry; topics are the same when their ids are. */
public class CoterieTopic {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoterieTopic && ((CoterieTopic) o).id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
