package com.androidx.lv.base.utils;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.androidx.lv.base.BaseApplication;

public final class ResourcesUtils {
    private ResourcesUtils() {
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(BaseApplication.getInstance(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(BaseApplication.getInstance(), resId);
    }
}
