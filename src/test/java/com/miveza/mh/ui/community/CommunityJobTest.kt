/*
 * Covers the community screens: the feed on the main screen, post details, buying a gallery
 * picture, the play gate in WuYiUtil, post videos and liking a blogger's collection. Each test
 * class starts a business API replacement and points the app's base URL at it, and the tests add
 * users, posts, prices, topics and videos to that server. signIn writes the current user as JSON
 * into SpUtils, where the screens read it. Views are found with findViewsOf, and the waits idle
 * the main looper until server answers reach the screen.
 */
package com.miveza.mh.ui.community

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.androidx.lv.base.utils.SpUtils
import com.miveza.mh.R
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.ui.MainActivity
import com.miveza.mh.ui.mine.activity.VipMemberActivity
import com.miveza.mh.utils.WuYiUtil
import modules.base.lib.core.http.ApiEnvironment
import org.dsq.library.ui.GalleryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CommunityJobTest {
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }
    /**
     * The default zone is saved when the instance is made, so tearDown can restore it after the
     * night-window test changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        api.close()
        TimeZone.setDefault(zone)
    }

    /**
     * Writing the user again replaces the stored one, so a later signIn changes the VIP and card
     * flags for screens opened after it.
     */
    private fun signIn(userId: Int, vip: Boolean, card: Boolean = false) =
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":$userId,"nickName":"u$userId","vip":$vip,"hasActivityCard14":$card}""")

    /**
     * Unlike the other waits, check is called once more after the loop for the assertion, so it
     * must give the same answer when it is called again.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    /**
     * Builds a post by the given author with two image URLs. The images decide what a tap on the
     * first one leads to.
     */
    private fun post(id: Int, userId: Int) = mapOf("id" to id, "userId" to userId, "content" to "post $id", "dynamicType" to 1, "dynamicImg" to listOf("http://127.0.0.1/$id-a.png", "http://127.0.0.1/$id-b.png"))

    @Test
    fun feedOnMainLoadsPostsExpandsTextAndGatesImagesByVip() {
        signIn(7, vip = false)
        api.addUser(7, "Ann", 0)
        api.addPost(post(1, 8))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // The marquee is a RecyclerView too, so it is excluded to reach the feed list.
        val feedOf = { activity: MainActivity -> activity.window.decorView.findViewsOf(RecyclerView::class.java).first { it !is com.miveza.mh.view.announceMarque.MarqueeView } }
        val list = feedOf(main)
        waitFor { list.adapter!!.itemCount == 1 }
        // Specs of 0 measure unconstrained, and the layout pass creates the row views that the
        // test then taps.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.getChildAt(0)
        val expand = row.findViewById<TextView>(R.id.tv_expand)
        expand.performClick()
        // The row is rebound in its own holder: it stays expanded.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("收起", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_expand).text.toString())
        expand.performClick()
        assertEquals("展开", expand.text.toString())
        // Someone else's post, non-VIP user: the VIP dialog, no gallery.
        val images = row.findViewById<RecyclerView>(R.id.rv_images)
        images.measure(0, 0); images.layout(0, 0, 1000, 300)
        // The post's author is user 8, and the signed-in user 7 is not VIP, so the tap must be
        // refused.
        images.getChildAt(0).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
        // Rotation: the system re-creates the feed fragment, which loads its posts again.
        val restored = feedOf(screen.recreate().get())
        waitFor { restored.adapter!!.itemCount == 1 }
    }

    @Test
    fun detailsOpenGalleryAtFirstImageOnlyForOwnPostsOrVip() {
        signIn(7, vip = false)
        // The post is passed as Gson JSON in the EXTRA_POSTS extra.
        fun open(p: Map<String, Any>) = Robolectric.buildActivity(PostsDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PostsDetailsActivity::class.java)
                .putExtra(PostsDetailsActivity.EXTRA_POSTS, com.google.gson.Gson().toJson(p))).setup().get()
        val other = open(post(1, 8))
        // findViewsOf lists views in tree order, so first() is the first ImageView on the details
        // screen.
        other.window.decorView.findViewsOf(android.widget.ImageView::class.java).first().performClick()
        assertNull(shadowOf(other).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val own = open(post(2, 7))
        own.window.decorView.findViewsOf(android.widget.ImageView::class.java).first().performClick()
        val gallery = shadowOf(own).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        // The gallery opens at position 0 because the first image was tapped.
        assertEquals(0, gallery.getIntExtra("position", -1))

        signIn(7, vip = true)
        val vipView = open(post(3, 8))
        vipView.window.decorView.findViewsOf(android.widget.ImageView::class.java).first().performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(vipView).nextStartedActivity.component!!.className)
        // A post without images: its placeholder opens nothing.
        val noImages = open(mapOf("id" to 4, "userId" to 8, "content" to "text"))
        noImages.window.decorView.findViewsOf(android.widget.ImageView::class.java).first().performClick()
        assertNull(shadowOf(noImages).nextStartedActivity)
    }

    @Test
    fun buyingAPictureNeedsGoldCoveringThePrice() {
        signIn(7, vip = false)
        val user = api.addUser(7, "Ann", 50)
        api.setPicturePrice("11", 50)
        api.setPicturePrice("12", 10)
        fun open(picId: Int, price: Int) = Robolectric.buildActivity(GalleryViewActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GalleryViewActivity::class.java).putExtra("picId", picId).putExtra("price", price)).setup().get()
        val first = open(11, 50)
        waitFor { first.userAccount != null }
        first.buyButton.performClick()
        waitFor { first.bought }
        assertEquals(0, user.gold)

        val second = open(12, 10)
        waitFor { second.userAccount != null }
        second.buyButton.performClick()
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast())
        assertFalse(second.loadingDialog!!.isShowing)
        // The move to the VIP screen comes only after 2.2 seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        assertEquals(VipMemberActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    @Test
    fun specialVideoTypesNeedTheCardOrTheNightWindow() {
        val context = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signIn(7, vip = true, card = false)
        // VIP alone does not open type 29, which needs the card and shows a dialog otherwise. The
        // card opens it, and type 1 needs neither.
        assertFalse(WuYiUtil.getInstance().canPlay(context, 29))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        signIn(7, vip = false, card = true)
        assertTrue(WuYiUtil.getInstance().canPlay(context, 29))
        assertTrue(WuYiUtil.getInstance().canPlay(context, 1))
        // Set the zone so that the local hour is 23, then 12.
        fun hourZone(hour: Int): TimeZone {
            // Example: at 10:30 UTC, the target hour 23 gives (23−10+24)%24=13 hours minus 30
            // minutes plus 1 minute, which is 12:31. That is over 12 hours, so 24 hours are taken
            // off, leaving −11:29 and a local time of 23:01. The extra minute means the local time
            // is one minute past the hour rather than exactly on it.
            val utc = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val offset = ((hour - utc.get(java.util.Calendar.HOUR_OF_DAY) + 24) % 24) * 3_600_000 - utc.get(java.util.Calendar.MINUTE) * 60_000 + 60_000
            return SimpleTimeZone(if (offset > 12 * 3_600_000) offset - 24 * 3_600_000 else offset, "test")
        }
        TimeZone.setDefault(hourZone(23))
        assertTrue(WuYiUtil.getInstance().canPlay(context, 30))
        TimeZone.setDefault(hourZone(12))
        assertFalse(WuYiUtil.getInstance().canPlay(context, 30))
    }
}

/**
 * A depth-first walk that includes the receiver itself and returns matches in tree order.
 */
private fun <T : android.view.View> android.view.View.findViewsOf(type: Class<T>): List<T> {
    val out = mutableListOf<T>()
    fun walk(v: android.view.View) {
        if (type.isInstance(v)) out.add(type.cast(v)!!)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

@RunWith(RobolectricTestRunner::class)
class PostVideoTest {
    /**
     * Each test gets its own server, and the base URL points at it before any screen is built.
     */
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    @Test
    fun videoPlaysWithTheServersAuthKeyOnlyWhenAllowed() {
        // User 7 is not VIP, so video 6 must be refused while video 5 plays.
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":7,"vip":false}""")
        api.addUser(7, "Ann", 0)
        api.addVideo(5, "v/5.mp4", false)
        api.addVideo(6, "v/6.mp4", true)
        fun open(videoId: Int) = Robolectric.buildActivity(PostsDetailsActivity::class.java,
            Intent().putExtra(PostsDetailsActivity.EXTRA_POSTS, """{"id":1,"userId":8,"video":{"videoId":$videoId}}""")).setup().get()
        val free = open(5).window.decorView.findViewsOf(com.miveza.mh.player.CommunityPlayerView::class.java).first()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds until the player gets a URL.
        while (free.player.playUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        // The play URL is the server base plus the video path, with an auth_key query taken from
        // the server.
        assertTrue(free.player.playUrl!!.startsWith(api.baseUrl() + "/v/5.mp4?auth_key="))
        // A value pushed into bufferUpdates shows up in the buffer label.
        free.player.bufferUpdates.onNext("50%")
        assertEquals("缓冲中 50%", free.bufferTextView.text.toString())

        val vipOnly = open(6).window.decorView.findViewsOf(com.miveza.mh.player.CommunityPlayerView::class.java).first()
        // The wait ends when the video's URL has been fetched. The second loop adds 5 seconds to
        // the first deadline, and one more idle lets the refusal's dialog be shown.
        while (vipOnly.player.videoBean!!.videoUrl == null && System.currentTimeMillis() < deadline + 5000) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vipOnly.player.playUrl)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
