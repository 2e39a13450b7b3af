/*
 * Walks the screen for releasing a post. It picks topics up to a limit of three and adds images
 * through the album picker once read permission is granted. Then it removes one image, publishes
 * the post and finds it on the my-posts screen. The user and topics come from the business API
 * replacement, which also stores the published post that MyPostsReleaseActivity reads back.
 */
package com.miveza.mh.ui.community

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.androidx.lv.base.utils.SpUtils
import com.luck.picture.lib.entity.LocalMedia
import com.miveza.mh.R
import com.miveza.mh.stub.BusinessApiServer
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReleaseJobTest {
    /**
     * A fresh server for each test, and the base URL is set before any screen is built.
     */
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    /**
     * Idles the main looper between polls so server replies are applied. After 5 seconds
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

    @Test
    fun releaseWithImagesAndAtMostThreeTopicsShowsInMyPosts() {
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":7}""")
        api.addUser(7, "Ann", 0)
        (1..4).forEach { api.addTopic(it, "t$it") }
        val activity = Robolectric.buildActivity(ReleaseLabelActivity::class.java).setup().get()
        waitFor { activity.topics.childCount == 4 }
        val labels = (0 until 4).map { activity.topics.getChildAt(it) as TextView }
        // Picks topics 1, 2 and 3. Topic 4 is then refused with the limit toast.
        labels.take(3).forEach { it.performClick() }
        labels[3].performClick()
        assertEquals("最多选择3个标签", ShadowToast.getTextOfLatestToast())
        // Unpicking topic 1 makes room, so topic 4 is accepted. The list keeps the order of
        // picking, which gives [2, 3, 4].
        labels[0].performClick()
        labels[3].performClick()
        assertEquals(listOf(2, 3, 4), activity.topicPicker.topic.map { it.id })
        // A picked label's text turns white.
        assertEquals(activity.getColor(R.color.white), labels[3].currentTextColor)

        // The add slot opens the album picker.
        val album = activity.window.decorView.let { v -> generateSequence(listOf(v)) { l -> l.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }.flatten().filterIsInstance<RecyclerView>().first() }
        // An exact 900×900 layout creates the grid's item views, and the idle runs work the layout
        // posted.
        album.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)); album.layout(0, 0, 900, 900)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // With nothing picked yet, the first item is the add slot.
        album.getChildAt(0).performClick()
        // The app asks for the read permission; the picker opens once it is granted.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Robolectric records the request without answering it. So the grant is applied first and
        // the result is delivered by hand, after which the picker is started.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        assertNotNull(shadowOf(activity).nextStartedActivity)
        // Stands in for the picker's result with two image paths.
        activity.albumAdapter.setSelected(listOf("/a.png", "/b.png").map { LocalMedia().apply { path = it } })
        // Lays the grid out again so rows are bound for the new selection.
        album.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)); album.layout(0, 0, 900, 900)
        // Deleting the first row removes /a.png and keeps /b.png.
        album.getChildAt(0).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(listOf("/b.png"), activity.albumAdapter.selectedMedia.map { it.path })
        // One image is left but the adapter holds two items: one more than the images selected.
        assertEquals(2, activity.albumAdapter.itemCount)

        activity.content.setText("my post")
        activity.publish.performClick()
        // The screen finishes only once publishing has completed.
        waitFor { activity.isFinishing }
        val mine = Robolectric.buildActivity(MyPostsReleaseActivity::class.java).setup().get()
        val list = mine.window.decorView.let { v -> generateSequence(listOf(v)) { l -> l.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }.flatten().filterIsInstance<RecyclerView>().first() }
        // The new post must appear as the only entry on the my-posts screen.
        waitFor { list.adapter!!.itemCount == 1 }
    }
}

@RunWith(RobolectricTestRunner::class)
class CollectLikeTest {
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    @Test
    fun likeAndUnlikeACollectionFromABloggersPage() {
        val home = Robolectric.buildActivity(BloggerHomeActivity::class.java, android.content.Intent().putExtra("userId", 8)).setup().get()
        // The collection entry is the last sibling of the chat button.
        val entry = (home.chatButton.parent as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1) }
        entry.performClick()
        val collect = Robolectric.buildActivity(BloggerCollectActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        collect.favoriteView.performClick()
        // The label changes right away on the tap, before the server has recorded the like.
        assertEquals("已喜欢", collect.favoriteView.text.toString())
        val deadline = System.currentTimeMillis() + 5000
        // The like reaches the server off the main thread, so the test polls the server without
        // idling. Both waits share one deadline.
        while (api.liked("8") != true && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(true, api.liked("8"))
        collect.favoriteView.performClick()
        while (api.liked("8") != false && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(false, api.liked("8"))
        // The label is checked only after an idle, so the unlike's reply can update it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("喜欢", collect.favoriteView.text.toString())
    }
}
