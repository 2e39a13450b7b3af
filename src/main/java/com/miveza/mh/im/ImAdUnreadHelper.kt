/*
 * Decides whether the IM list should show a native feed ad, returning 1 for show and 0 for hide,
 * and keeps the chosen ad in memory between calls. shouldShowFeedAd first checks the FeedAdState
 * login and signal flags, then calls firstFeedAd, then looks up the clicked-slot set for the
 * active user. clearFeedAdState resets the shared feedAd and lastSignature fields, so the next
 * firstFeedAd call picks an ad again.
 */
package com.miveza.mh.im

import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.androidx.lv.base.utils.SpUtils
import app.AdRepository as AdCache
import app.client.core.event.FeedAdClearedEvent
import im.token.FeedAdState
import org.greenrobot.eventbus.EventBus

object ImAdUnreadHelper {
    private var feedAd: AdBaseInfoBean? = null
    private var lastSignature: String? = null

    @JvmStatic
    fun firstFeedAd(): AdBaseInfoBean? {
        val ads = AdCache.loadAds("IM_LIST_FEED_NATIVE")
        if (ads.isEmpty()) {
            feedAd = null
            lastSignature = null
            return null
        }
        // The cached pick is reused as long as the ad list is unchanged.
        val signature = ads.joinToString(separator = "|", transform = { it.toString() })
        val cached = feedAd
        if (lastSignature == signature && cached != null) return cached
        lastSignature = signature
        // If getAd returns null, the first loaded ad is used instead.
        val selected = AdCache.getAd("IM_LIST_FEED_NATIVE") ?: ads[0]
        feedAd = selected
        return selected
    }

    @JvmStatic
    fun clearFeedAdState() {
        FeedAdState.resetSignalReceived()
        // Storing 0 means that with no user id, shouldShowFeedAd falls back to the shared
        // clicked-slots key.
        SpUtils.getInstance().put("im_feed_ad_last_active_user_id", 0)
        feedAd = null
        lastSignature = null
        EventBus.getDefault().post(FeedAdClearedEvent())
    }

    @JvmStatic
    fun shouldShowFeedAd(): Int {
        FeedAdState.resetClicksIfNewDay()
        if (!FeedAdState.hasLoginToken() || !FeedAdState.isSignalReceived()) return 0
        firstFeedAd() ?: return 0
        val sp = SpUtils.getInstance()
        // If reading the user info throws, userId becomes 0 and the stored last active id is used.
        val userId = runCatching { SpUtils.getInstance().getUserInfo().userId }.getOrDefault(0)
        val lastActiveUserId = sp.getInt("im_feed_ad_last_active_user_id", 0)
        // For example, userId 0 with a stored id of 42 selects the key
        // im_feed_ad_clicked_slots_42.
        val activeUserId = if (userId > 0) userId else lastActiveUserId
        // Clicked slots are stored per user when a user id is known.
        val clickedSlotsKey = if (activeUserId > 0) {
            "im_feed_ad_clicked_slots_$activeUserId"
        } else {
            "im_feed_ad_clicked_slots"
        }
        val clickedSlots = sp.getStringSet(clickedSlotsKey, emptySet())
        // A recorded slot 0 for this key hides the ad.
        if (clickedSlots.contains(0.toString())) return 0
        return 1
    }
}
