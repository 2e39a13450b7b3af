package com.androidx.lv.base;

import android.app.Application;

/**
 * The application the base module runs in: its utilities (preferences, toasts, resources) use
 * this application's context, so the app's Application class extends it.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }
}
