package app

import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.datapluse.adsdk.AdSdk

/** The app's ads per slot ("START", "IM_LIST_FEED_NATIVE", ...), filled from the ads SDK. */
object AdRepository {
    @JvmField
    val adMap: MutableMap<String, List<AdBaseInfoBean>> = java.util.concurrent.ConcurrentHashMap()

    /** Fetches the slot's ads from the ads SDK and keeps them. */
    @JvmStatic
    fun loadAds(slot: String): List<AdBaseInfoBean> = AdSdk.loadAds(slot).also { adMap[slot] = it }

    /** The slot's kept ads, fetched when none are kept yet. */
    @JvmStatic
    fun getAds(slot: String): List<AdBaseInfoBean> = adMap[slot] ?: loadAds(slot)

    /** The first ad of the slot, if any. */
    @JvmStatic
    fun getAd(slot: String): AdBaseInfoBean? = getAds(slot).firstOrNull()
}
