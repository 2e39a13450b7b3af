package com.miveza.mh.bean;

/** An announcement. */
public class AnnData {
    private String content;

    public String getContent() {
        return content;
    }
}
