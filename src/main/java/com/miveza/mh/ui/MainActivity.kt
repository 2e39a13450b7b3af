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
import app.AdRepository
import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.miveza.mh.R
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

/** The app's main screen, reached from the splash: the community feed, with entries to the other screens. */
class MainActivity : AppCompatActivity() {
    /** The update dialog while an update downloads; its observer closes it when the download ends. */
    @JvmField
    var downloadDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val entries = LinearLayout(this)
        entry(entries, getString(R.string.my_community), MyPostsReleaseActivity::class.java)
        entry(entries, "消息", ImConversationListActivity::class.java)
        entry(entries, "发布", ReleaseLabelActivity::class.java)
        entry(entries, "搜索", SearchActivity::class.java)
        entry(entries, "城市", CityActivity::class.java)
        entry(entries, "设置", EditUserInfoActivity::class.java)
        entry(entries, "徽章", BadgeDisplaySettingActivity::class.java)
        val marquee = MarqueeView(this).apply { setBackgroundColor(getColor(R.color.color_25252B)) }
        marquee.setOnMarqueeClickListener(object : MarqueeClickListener {
            override fun marqueeClickListener(text: String) = startActivity(Intent(this@MainActivity, SearchActivity::class.java))
            override fun onAdClick(ad: AdBaseInfoBean) {
                if (!ad.link.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link))) }
            }
        })
        val ads = AdRepository.getAds("MARQUEE")
        if (ads.isNotEmpty()) marquee.setSquareMarqueeAdapter(ads) else marquee.visibility = View.GONE
        val feed = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(entries)
            addView(marquee)
            addView(feed, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        if (savedInstanceState == null) supportFragmentManager.commit { replace(feed.id, CommunityPostsFragment(0, true)) }
    }

    private fun entry(parent: LinearLayout, title: String, screen: Class<*>) {
        parent.addView(TextView(this).apply {
            text = title
            setPadding(24, 24, 24, 24)
            setOnClickListener { startActivity(Intent(this@MainActivity, screen)) }
        })
    }
}
