package com.miveza.mh.ui

import android.Manifest
import android.os.Looper
import android.view.View
import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.datapluse.adsdk.AdSdk
import com.google.gson.Gson
import com.miveza.mh.stub.BusinessApiServer
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashJobTest {
    private val api = BusinessApiServer.start("http://127.0.0.1:0")

    @After
    fun tearDown() {
        api.close()
        System.clearProperty("mh.api.lines")
    }

    @Test
    fun splashPicksLiveLineShowsThreeWeightedAdsThenSkipsToMain() {
        val downLine = BusinessApiServer.start("").let { it.close(); it.baseUrl() }
        System.setProperty("mh.api.lines", "$downLine,${api.baseUrl()}")
        ApiEnvironment.Holder.INSTANCE.baseUrl = api.baseUrl()
        val ads = (1..5).map { Gson().fromJson("""{"id":$it,"link":"","importanceNum":${if (it == 5) 0 else it}}""", AdBaseInfoBean::class.java) }
        AdSdk.setAds("START", ads + ads[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val binding = activity.binding
        val deadline = System.currentTimeMillis() + 10_000
        while ((binding.tvCountdown.visibility != View.VISIBLE || api.errorLogs().isEmpty()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf(downLine), api.errorLogs())
        assertEquals(api.baseUrl(), ApiEnvironment.Holder.INSTANCE.baseUrl)
        assertEquals(View.VISIBLE, binding.llTripleAd.visibility)
        // The ad of weight 0 is never drawn; the three shown are distinct.
        val shown = listOf(binding.ivTripleAdFirst, binding.ivTripleAdSecond, binding.ivTripleAdThird).map { it.tag as Int }
        assertEquals(3, shown.toSet().size)
        assertTrue(5 !in shown)
        assertEquals(View.GONE, binding.tvSkip.visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(View.VISIBLE, binding.tvSkip.visibility)
        binding.tvSkip.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
