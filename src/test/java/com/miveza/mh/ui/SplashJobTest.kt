/*
 * Drives the splash screen through choosing an API line, showing its start ads and running its
 * countdown. It offers three candidate lines: a closed one, the business API replacement, and one
 * that holds back its answer. The mh.api.lines property supplies the candidates, and the RxJava io
 * scheduler is replaced with a test pool so the test can wait for every line check to end.
 * tearDown undoes both and closes the server. The assertions cover three things: only the closed
 * line is reported, the live line becomes the base URL, and three distinct weighted ads show
 * before the skip button leads to MainActivity.
 */
package com.miveza.mh.ui

import android.Manifest
import android.os.Looper
import android.view.View
import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.datapluse.adsdk.AdSdk
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.miveza.mh.stub.BusinessApiServer
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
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
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashJobTest {
    /**
     * Unlike the other tests, the base URL is set inside the test, after the line list is
     * configured.
     */
    private val api = BusinessApiServer.start("http://127.0.0.1:0")

    @After
    fun tearDown() {
        // Clearing the property and resetting RxJavaPlugins keeps later tests from inheriting this
        // test's line list or scheduler.
        api.close()
        System.clearProperty("mh.api.lines")
        RxJavaPlugins.reset()
    }

    @Test
    fun splashPicksLiveLineShowsThreeWeightedAdsThenSkipsToMain() {
        // A server started and closed at once leaves a URL that nothing listens on, so its check
        // fails.
        val downLine = BusinessApiServer.start("").let { it.close(); it.baseUrl() }
        // A live line that answers only once another has been chosen, with headers longer than one read of the
        // client, so an interrupt of its check would end that check as a failure.
        val slowAnswer = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back from address.port. The
        // handler blocks on slowAnswer, so no check of this line can finish before the test
        // releases it.
        val slowLine = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                slowAnswer.await()
                exchange.responseHeaders.add("X-Pad", "x".repeat(20_000))
                // A length of -1 sends the 200 status with no response body.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        // The line checks run on a pool of their own that, like the io scheduler, interrupts a disposed check.
        val checks = Executors.newCachedThreadPool()
        // The true flag makes a disposed check's worker interrupt its thread, which is the case
        // the slow line exercises.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(checks, true) }
        // The order is the closed line, then the live server, then the slow line.
        System.setProperty("mh.api.lines", "$downLine,${api.baseUrl()},http://127.0.0.1:${slowLine.address.port}")
        ApiEnvironment.Holder.INSTANCE.baseUrl = api.baseUrl()
        // Ids run from 1 to 5 and each weight equals the id, except ad 5, whose weight is 0.
        // Appending ads[0] repeats ad 1, so six entries reach the SDK with one duplicate.
        val ads = (1..5).map { Gson().fromJson("""{"id":$it,"link":"","importanceNum":${if (it == 5) 0 else it}}""", AdBaseInfoBean::class.java) }
        AdSdk.setAds("START", ads + ads[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val binding = activity.binding
        val deadline = System.currentTimeMillis() + 10_000
        // Waits until the countdown is visible and at least one error report has arrived, for at
        // most 10 seconds.
        while ((binding.tvCountdown.visibility != View.VISIBLE || api.errorLogs().isEmpty()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The slow line answers after the choice; its check runs to its end and reports nothing.
        slowAnswer.countDown()
        // shutdown followed by awaitTermination waits for every check to return, including the
        // released slow one.
        checks.shutdown()
        assertTrue(checks.awaitTermination(10, TimeUnit.SECONDS))
        slowLine.stop(0)
        val reports = OkGo.getInstance().okHttpClient.dispatcher
        // The idle callback is set before runningCallsCount is read, so a report that finishes
        // between the two steps still releases the latch.
        val reportsDone = CountDownLatch(1).also { latch -> reports.idleCallback = Runnable { latch.countDown() } }
        if (reports.runningCallsCount() > 0) assertTrue(reportsDone.await(10, TimeUnit.SECONDS))
        assertEquals(listOf(downLine), api.errorLogs())
        assertEquals(api.baseUrl(), ApiEnvironment.Holder.INSTANCE.baseUrl)
        assertEquals(View.VISIBLE, binding.llTripleAd.visibility)
        // The ad of weight 0 is never drawn; the three shown are distinct.
        val shown = listOf(binding.ivTripleAdFirst, binding.ivTripleAdSecond, binding.ivTripleAdThird).map { it.tag as Int }
        assertEquals(3, shown.toSet().size)
        assertTrue(5 !in shown)
        assertEquals(View.GONE, binding.tvSkip.visibility)

        // Six seconds of looper time run the countdown out, and only then does the skip button
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(View.VISIBLE, binding.tvSkip.visibility)
        binding.tvSkip.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
