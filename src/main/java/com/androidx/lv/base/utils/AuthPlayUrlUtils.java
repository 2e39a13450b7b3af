package com.androidx.lv.base.utils;

import android.text.TextUtils;

public final class AuthPlayUrlUtils {
    private AuthPlayUrlUtils() {
    }

    /**
     * The authorised play URL: the video path on the play host (the server's play path, else the
     * API base URL), with the server's auth key as {@code auth_key}. "" when there is no video URL.
     */
    public static String buildPlayUrl(String baseUrl, String videoUrl, String authKey, String playPath) {
        if (TextUtils.isEmpty(videoUrl)) return "";
        String url = videoUrl;
        if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
            String host = TextUtils.isEmpty(playPath) || "null".equals(playPath) ? baseUrl : playPath;
            if (TextUtils.isEmpty(host)) return "";
            url = host.replaceAll("/+$", "") + "/" + videoUrl.replaceAll("^/+", "");
        }
        if (!TextUtils.isEmpty(authKey)) {
            url += (url.contains("?") ? "&" : "?") + "auth_key=" + authKey;
        }
        return url;
    }
}
