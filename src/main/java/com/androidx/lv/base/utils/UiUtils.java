package com.androidx.lv.base.utils;

import com.androidx.lv.base.BaseApplication;

public final class UiUtils {
    private UiUtils() {
    }

    /** dp to pixels at the screen's density, rounded. */
    public static int dp2px(int dp) {
        float density = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static String getString(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }
}
