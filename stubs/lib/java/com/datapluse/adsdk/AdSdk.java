/*
 * Stand-in for the ads SDK (an ad service is not rebuilt): the ads of each ad slot, as an ad
 * server would deliver them, set by whoever configures the run (a test) and
 * read by the app's ad stores. No slot has ads until some are set.
 */
package com.datapluse.adsdk;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdSdk {
    private static final Map<String, List<AdBaseInfoBean>> SLOTS = new ConcurrentHashMap<>();

    private AdSdk() {
    }

    /** Replaces the ads of {@code slotCode} (for example "START", "IM_LIST_FEED_NATIVE"). */
    public static void setAds(String slotCode, List<AdBaseInfoBean> ads) {
        SLOTS.put(slotCode, Collections.unmodifiableList(new ArrayList<>(ads)));
    }

    /** The ads of {@code slotCode}, in delivery order; empty when it has none. */
    public static List<AdBaseInfoBean> loadAds(String slotCode) {
        List<AdBaseInfoBean> ads = SLOTS.get(slotCode);
        return ads == null ? Collections.emptyList() : ads;
    }
}
