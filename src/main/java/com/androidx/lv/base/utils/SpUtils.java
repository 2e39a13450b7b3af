package com.androidx.lv.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.androidx.lv.base.BaseApplication;
import com.androidx.lv.base.bean.UserInfo;
import com.google.gson.Gson;

import java.util.Set;

/**
 * The app's preferences (one SharedPreferences file). The signed-in user is kept as JSON under
 * {@link #KEY_USER_INFO}.
 */
public final class SpUtils {
    public static final String KEY_USER_INFO = "user_info";

    private static final SpUtils INSTANCE = new SpUtils();

    private SpUtils() {
    }

    public static SpUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences sp() {
        return BaseApplication.getInstance().getSharedPreferences("mh_sp", Context.MODE_PRIVATE);
    }

    public void put(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public void put(String key, Set<String> value) {
        sp().edit().putStringSet(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    /** The stored string, or "" when there is none. */
    public String getString(String key) {
        return sp().getString(key, "");
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return sp().getStringSet(key, defValue);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public UserInfo getUserInfo() {
        String json = getString(KEY_USER_INFO);
        return json.isEmpty() ? null : new Gson().fromJson(json, UserInfo.class);
    }
}
