/*
 * Builds the main screen in code, top to bottom: a row of text entries that each start another
 * screen, a marquee of ads, and a container that hosts the community feed fragment. While the view
 * is built, a version request goes out. offerUpdate compares its answer with the installed version
 * name. If the offered version is newer, it shows an update dialog. The dialog's download reports
 * into the download LiveData, which MainDownloadObserver watches for the life of this activity.
 */
package com.miveza.mh.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.lifecycle.MutableLiveData
import app.AdRepository
import app.mine.badge.display.CheckVersionObserver
import app.splash.MainDownloadObserver
import com.androidx.lv.base.bean.DownLoadBean
import com.androidx.lv.base.bean.VersionBean
import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.utils.PackageUtils
import com.miveza.mh.R
import com.miveza.mh.dialog.DialogUpdate
import com.miveza.mh.ui.city.CityActivity
import com.miveza.mh.ui.community.MyPostsReleaseActivity
import com.miveza.mh.ui.community.ReleaseLabelActivity
import com.miveza.mh.ui.mine.activity.BadgeDisplaySettingActivity
import com.miveza.mh.ui.mine.activity.EditUserInfoActivity
import com.miveza.mh.ui.mine.activity.ImConversationListActivity
import com.miveza.mh.ui.search.SearchActivity
import com.miveza.mh.view.announceMarque.MarqueeClickListener
import com.miveza.mh.view.announceMarque.MarqueeView
import com.miveza.mh.ui.community.fragment.CommunityPostsFragment
import com.miveza.mh.utils.apiPost
import com.miveza.mh.utils.downloadUpdate
import modules.base.lib.core.http.callback.ResponseCallback
import java.io.File

/** The app's main screen, reached from the splash: the community feed, with entries to the other screens; it offers a newer version. */
class MainActivity : AppCompatActivity() {
    /** The update dialog while an update downloads; its observer closes it when the download ends. */
    @JvmField
    var downloadDialog: Dialog? = null
    /**
     * Receives the download's progress from downloadUpdate. It is private, so only offerUpdate
     * feeds it and only the observer registered in onCreate reads it.
     */
    private val download = MutableLiveData<DownLoadBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is bound to this activity's lifecycle. It gets values only while the
        // activity is at least started, and it is removed when the activity is destroyed.
        download.observe(this, MainDownloadObserver(this))
        // The answer goes straight to offerUpdate, which does nothing when the body or its version
        // number is missing. Failures reach no code here, so nothing is offered.
        apiPost("/api/sys/checkVersion", emptyMap(), object : ResponseCallback<BaseRes<VersionBean>>("mainCheckVersion") {
            override fun onLvSuccess(response: BaseRes<VersionBean>) = offerUpdate(response.data)
        })
        val entries = LinearLayout(this)
        // Each entry starts its screen with no extras. Only the first label comes from resources;
        // the others are fixed strings.
        entry(entries, getString(R.string.my_community), MyPostsReleaseActivity::class.java)
        entry(entries, "消息", ImConversationListActivity::class.java)
        entry(entries, "发布", ReleaseLabelActivity::class.java)
        entry(entries, "搜索", SearchActivity::class.java)
        entry(entries, "城市", CityActivity::class.java)
        entry(entries, "设置", EditUserInfoActivity::class.java)
        entry(entries, "徽章", BadgeDisplaySettingActivity::class.java)
        val marquee = MarqueeView(this).apply { setBackgroundColor(getColor(R.color.color_25252B)) }
        marquee.setOnMarqueeClickListener(object : MarqueeClickListener {
            // Any marquee text opens the search screen, whichever text was tapped.
            override fun marqueeClickListener(text: String) = startActivity(Intent(this@MainActivity, SearchActivity::class.java))
            override fun onAdClick(ad: AdBaseInfoBean) {
                // runCatching swallows the exception when no app can handle the link, so a bad ad
                // link does nothing instead of crashing. A blank link is skipped before that.
                if (!ad.link.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link))) }
            }
        })
        // Whatever getAds returns for MARQUEE at this moment is used. An empty list hides the
        // marquee with GONE, so it takes no space and the feed moves up.
        val ads = AdRepository.getAds("MARQUEE")
        if (ads.isNotEmpty()) marquee.setSquareMarqueeAdapter(ads) else marquee.visibility = View.GONE
        // A fixed id, so that the feed fragment the system restores finds its container again.
        val feed = FrameLayout(this).apply { id = R.id.containerView }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(entries)
            addView(marquee)
            // A height of 0 with weight 1 makes the feed fill all vertical space left by the
            // entries and the marquee.
            addView(feed, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The feed is added only on a fresh start. After recreation, the fragment manager restores
        // the feed into the same container id. Adding it again would stack a second feed.
        if (savedInstanceState == null) supportFragmentManager.commit { replace(feed.id, CommunityPostsFragment(0, true)) }
    }

    /** A version newer than the installed one (compared part by part) is offered; its download goes to [download]. */
    private fun offerUpdate(v: VersionBean?) {
        // With no version data or no version number, nothing is offered and downloadDialog stays
        // null.
        val offered = v?.versionNum ?: return
        // A result of 0 or more means the installed version is the same or newer, so nothing is
        // offered. If the comparison throws, getOrDefault(true) treats the app as up to date.
        // Example: installed 1.2.10 against offered 1.2.9 compares 10 with 9 in the last part, so
        // no dialog.
        if (runCatching { CheckVersionObserver.compareVersions(PackageUtils.getVersionName(this), offered) >= 0 }.getOrDefault(true)) return
        // The dialog is stored before it is shown, so the download observer can close it when the
        // download ends. Accepting downloads the link from the dialog into update.apk in the cache
        // directory. Progress is posted into download.
        downloadDialog = DialogUpdate(this, v.versionNum + "版本升级", v.info, v.link, false) { downloadUpdate(it, File(cacheDir, "update.apk"), download) }
            .apply { show() }
    }

    /**
     * Adds one tappable label to parent. setPadding takes raw pixels, so the 24 does not scale
     * with screen density.
     */
    private fun entry(parent: LinearLayout, title: String, screen: Class<*>) {
        parent.addView(TextView(this).apply {
            text = title
            setPadding(24, 24, 24, 24)
            setOnClickListener { startActivity(Intent(this@MainActivity, screen)) }
        })
    }
}
