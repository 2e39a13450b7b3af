package com.androidx.lv.base.http;

/** The envelope of every business API answer: {@code {code, msg, data}}; 200 is success. */
public class BaseRes<T> {
    private int code;
    private String msg;
    private T data;

    public BaseRes(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
