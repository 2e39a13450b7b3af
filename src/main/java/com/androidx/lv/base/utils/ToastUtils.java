package com.androidx.lv.base.utils;

import android.widget.Toast;

import com.androidx.lv.base.BaseApplication;

/** Short toasts: a hint (weak), a warning (sigh), an error (wrong), a success (correct), no gold. */
public final class ToastUtils {
    private static final ToastUtils INSTANCE = new ToastUtils();

    private ToastUtils() {
    }

    public static ToastUtils getInstance() {
        return INSTANCE;
    }

    private void show(String text) {
        Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public void showWeak(String text) {
        show(text);
    }

    public void showSigh(String text) {
        show(text);
    }

    public void showWrong(String text) {
        show(text);
    }

    public void showCorrect(String text) {
        show(text);
    }

    /** Tells the user that their gold does not cover the price. */
    public void showGold() {
        show("金币不足");
    }
}
