package com.androidx.lv.base.utils;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;
import com.datapluse.analyticssdk.AnalyticsSdk;
import com.datapluse.analyticssdk.enums.AdTypeEnum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reports app events to the analytics SDK. */
public final class AnalyticsUtil {
    private AnalyticsUtil() {
    }

    /** An impression of the ads {@code ids} in an ad slot of a page. */
    public static void postAdImpressionEvent(String pagePath, String pageName, String slotCode, String slotName,
                                             String ids, AdTypeEnum adType) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("page_path", pagePath);
        properties.put("page_name", pageName);
        properties.put("slot_code", slotCode);
        properties.put("slot_name", slotName);
        properties.put("ad_ids", ids);
        properties.put("ad_type", adType.name());
        AnalyticsSdk.track("ad_impression", properties);
    }

    /** The ids of the ads, joined with commas. */
    public static String getIds(List<?> ads) {
        StringBuilder ids = new StringBuilder();
        for (Object ad : ads) {
            if (ids.length() > 0) ids.append(',');
            ids.append(((AdBaseInfoBean) ad).getId());
        }
        return ids.toString();
    }
}
