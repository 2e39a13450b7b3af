package com.androidx.lv.base.bean;

import java.io.File;

/** Progress of a file download: code 2 failed, 3 finished with {@link #getFile()}. */
public class DownLoadBean {
    private int code;
    private File file;

    public DownLoadBean(int code, File file) {
        this.code = code;
        this.file = file;
    }

    public int getCode() {
        return code;
    }

    public File getFile() {
        return file;
    }
}
