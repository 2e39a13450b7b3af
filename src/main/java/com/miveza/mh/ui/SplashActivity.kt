package com.miveza.mh.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.AdRepository
import app.splash.SplashPermissionConsumer
import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.androidx.lv.base.model.LoginModel
import com.androidx.lv.base.ui.BaseActivity
import com.bumptech.glide.Glide
import com.miveza.mh.R
import com.miveza.mh.databinding.ActivitySplashLayoutBinding

/**
 * The launcher screen: asks for the storage permission, then (through [SplashPermissionConsumer])
 * checks the network, picks the fastest API line, shows the start ads with the countdown, and moves
 * on to [MainActivity].
 */
class SplashActivity : BaseActivity<ActivitySplashLayoutBinding>() {
    @JvmField
    val loginModel = LoginModel()

    override fun getLayoutId(): Int = R.layout.activity_splash_layout

    override fun initView() {
        if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            SplashPermissionConsumer(this).accept(true)
        } else {
            requestPermissions(arrayOf(PERMISSION), REQUEST_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSION) return
        SplashPermissionConsumer(this).accept(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    /** A shown ad opens its link when tapped. */
    fun bindAd(view: ImageView, id: Int, link: String?) {
        view.tag = id
        view.setOnClickListener {
            if (!link.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        }
    }

    /** Loads the ad's image into its view. */
    fun loadAd(view: ImageView, ad: AdBaseInfoBean) {
        Glide.with(view).load(ad.imgUrl).placeholder(R.drawable.ic_default_image).error(R.drawable.ic_default_image).into(view)
    }

    fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /** Called once the API line is chosen: loads the ads that the splash ad step ([app.splash.SplashAdTask]) reads. */
    class SplashCallback(@JvmField val `this$0`: SplashActivity) {
        fun onLineReady() {
            AdRepository.loadAds("IM_LIST_FEED_NATIVE")
            AdRepository.loadAds("START")
        }
    }

    companion object {
        const val PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
        const val REQUEST_PERMISSION = 1
    }
}
