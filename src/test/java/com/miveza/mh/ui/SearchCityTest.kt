/*
 * Runs the search screen, the city picker and the main screen's ad marquee under Robolectric
 * against a local business API replacement, checking what each screen shows and what a tap starts
 * or stores. Each test instance starts its own server and points the app's API base URL at it, and
 * tearDown closes that server. openFromMain reaches a screen by tapping its entry on the main
 * screen and returning the intent that tap started. waitFor then drives the main looper until the
 * server's answers show up in the views.
 */
package com.miveza.mh.ui

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import com.androidx.lv.base.utils.SpUtils
import com.miveza.mh.R
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.ui.city.CityActivity
import com.miveza.mh.ui.search.SearchActivity
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchCityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh server. The base
     * URL is set before any activity is built.
     */
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    /**
     * Idling the main looper runs callbacks that background responses posted, and the short sleep
     * gives worker threads time to run. The condition is checked once before the loop, so a
     * condition that is already true costs no idling. If it still fails after 5 seconds,
     * assertTrue fails the test.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        var done = check()
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); done = check()
        }
        assertTrue(done)
    }

    /**
     * Expects the content root's first child to be a ViewGroup whose first child holds only
     * TextView entries; a cast fails otherwise. first throws if no entry has the given title.
     */
    private fun openFromMain(title: String): android.content.Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val entries = (main.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        (0 until entries.childCount).map { entries.getChildAt(it) as TextView }.first { it.text == title }.performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun hotSearchTagsShowMostSearchedFirst() {
        // "a" is searched twice and "b" once, so "a" must rank first even though "b" was added
        // earlier.
        listOf("b", "a", "a").forEach(api::addSearch)
        val search = Robolectric.buildActivity(SearchActivity::class.java, openFromMain("搜索")).setup().get()
        val flow = search.binding.hotTagFlow
        // Exactly two tags means the repeated search of "a" becomes a single tag.
        waitFor { flow.childCount == 2 }
        assertEquals(listOf("a", "b"), (0 until 2).map { (flow.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun cityListGroupsByInitialSearchesAndPicks() {
        api.addCity("北京", "b", true)
        api.addCity("保定", "B", false)
        api.addCity("上海", "s", true)
        val activity = Robolectric.buildActivity(CityActivity::class.java, openFromMain("城市")).setup().get()
        waitFor { activity.listAdapter.count == 3 }
        // A null convertView makes getView build a fresh row each time, so each header reflects
        // only its own position.
        fun header(i: Int) = activity.listAdapter.getView(i, null, activity.list).findViewById<TextView>(R.id.city_key_tv)
        // Rows 0 and 1 share the initial B (given as "b" and "B"), so only row 0 shows its header.
        // Row 2 starts the S group and shows its header again.
        assertEquals("B", header(0).text.toString())
        assertEquals(View.GONE, header(1).visibility)
        assertEquals(View.VISIBLE, header(2).visibility)
        // Typing switches the list from listAdapter to nameAdapter, which holds the single match.
        activity.search.setText("上")
        assertEquals(activity.nameAdapter, activity.list.adapter)
        assertEquals(1, activity.nameAdapter.count)
        // Walks the tree level by level: each generation is all children of the previous one, and
        // the walk stops when a level is empty. The first GridView found is used.
        val grid = activity.window.decorView.let { v -> generateSequence(listOf(v)) { l -> l.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }.flatten().filterIsInstance<GridView>().first() }
        // The assertions expect position 1 of the grid to be 上海. Tapping it stores that name under
        // "city" and finishes the activity.
        grid.adapter.getView(1, null, grid).findViewById<TextView>(R.id.city_list_grid_item_name_tv).performClick()
        assertEquals("上海", SpUtils.getInstance().getString("city"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainShowsTheAdMarqueeAndOpensATappedAd() {
        // The ad is registered before MainActivity is built, so the marquee sees it when it is
        // created.
        com.datapluse.adsdk.AdSdk.setAds("MARQUEE", listOf(com.google.gson.Gson().fromJson("""{"id":1,"title":"Ad one","link":"http://ads.test/1"}""", com.androidx.lv.base.bean.ad.AdBaseInfoBean::class.java)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val marquee = (main.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(1) as com.miveza.mh.view.announceMarque.MarqueeView
        // The marquee is measured and laid out by hand at 1000×100 so that its first item view
        // exists to read and tap.
        marquee.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)); marquee.layout(0, 0, 1000, 100)
        val first = marquee.getChildAt(0) as TextView
        assertEquals("Ad one", first.text.toString())
        first.performClick()
        // The tapped ad's link arrives as the data URI of the started intent.
        assertEquals("http://ads.test/1", shadowOf(main).nextStartedActivity.dataString)
    }
}
