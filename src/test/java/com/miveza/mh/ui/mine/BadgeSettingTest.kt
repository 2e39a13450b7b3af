/*
 * Checks the badge display settings screen against a local business API server. The test gives one
 * user the medal codes v1 and e1, serves a catalogue of four medals with an image domain, and
 * builds the activity. It then waits for the category tabs and checks the rows, the selection
 * order that clicks produce and filtering by the EVENT tab. The server and base URL must be set
 * before the activity is built, and the field initializer does that for each test.
 */
package com.miveza.mh.ui.mine

import android.os.Looper
import android.widget.TextView
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.ui.mine.activity.BadgeCategory
import com.miveza.mh.ui.mine.activity.BadgeDisplaySettingActivity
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
class BadgeSettingTest {
    /**
     * A fresh server is started for each test instance, and the app-wide base URL is pointed at it
     * before any activity exists, so the screen's requests reach this server.
     */
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    @Test
    fun catalogueGivesCategoryTabsExpiredMedalsAndTheChosenOrder() {
        api.addUser(7, "Ann", 0).medals.addAll(listOf("v1", "e1"))
        fun medal(code: String, cat: String) = mapOf("medalCode" to code, "medalName" to "n$code", "medalIcon" to "", "category" to cat, "obtainDesc" to "get $code")
        api.setDisplayConfig(mapOf("imgDomain" to "http://img.test", "config" to mapOf("medals" to listOf(
            medal("v1", "VIP"), medal("e1", "EVENT"), medal("e2", "EVENT"), medal("", "EVENT")))))
        val activity = Robolectric.buildActivity(BadgeDisplaySettingActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, draining the main looper every 20 ms, until the first tab
        // exists. A timeout does not fail here: it shows up as the tab-list mismatch below.
        while (activity.binding.tabLayout.tabCount == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        val tabs = (0 until activity.binding.tabLayout.tabCount).map { activity.binding.tabLayout.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("全部", "会员特权", "活动限定"), tabs)
        assertEquals("http://img.test", activity.imgDomain)
        val rows = (0 until activity.badgeList.childCount).map { activity.badgeList.getChildAt(it) as TextView }
        // Four medals are served but only three rows are expected: the one with an empty code is
        // dropped. Of the rest, only e2, which the user does not hold, gets its obtain text
        // appended.
        assertEquals(listOf("nv1", "ne1", "ne2（get e2）"), rows.map { it.text.toString() })
        rows[1].performClick(); rows[0].performClick(); rows[2].performClick()
        // Clicks went e1, v1, then e2, and the selected list keeps click order. The unheld e2 is
        // not added.
        assertEquals(listOf("ne1", "nv1"), (0 until activity.selectedList.childCount).map { (activity.selectedList.getChildAt(it) as TextView).text.toString() })
        activity.binding.tabLayout.getTabAt(2)!!.select()
        assertEquals(BadgeCategory.EVENT, activity.selectedCategory)
        // Tab 2 maps to EVENT and keeps e1 and e2. The selected codes from the previous tab
        // survive the switch.
        assertEquals(2, activity.badgeList.childCount)
        assertTrue(activity.selectedCodes.containsAll(listOf("e1", "v1")))
    }
}
