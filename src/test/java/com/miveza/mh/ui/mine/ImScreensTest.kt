/*
 * Exercises the IM screens of the app end to end: the main screen's message entry, the
 * conversation list, the read-only chat screen, the list's feed ad and the read bridge. The first
 * test logs in through ImSdkManager.start and has ImPeer users send and revoke messages. It then
 * checks the list rows, ImConversationStore's unread counts, the global UnreadBadge and
 * read-marking when a chat opens. Each test logs the transport out and closes its business API
 * server afterwards.
 */
package com.miveza.mh.ui.mine

import android.content.Intent
import com.androidx.lv.base.bean.ad.AdBaseInfoBean
import com.datapluse.adsdk.AdSdk
import com.google.gson.Gson
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bootstrap.BootstrapDelegate
import com.androidx.lv.base.utils.SpUtils
import com.miveza.mh.im.ImConversationReadBridge
import app.client.core.im.UnreadBadge
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.MessageHeader
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.RevokeMessage
import com.miveza.mh.im.ImSdkManager
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.support.ImConversationStore
import com.miveza.mh.ui.MainActivity
import com.miveza.mh.ui.mine.activity.ImChatReadOnlyActivity
import com.miveza.mh.ui.mine.activity.ImConversationListActivity
import com.talrorel.core.impl.session.LDSdkAuthState
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import imstub.ImPeer
import imstub.ImTestSdk
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class ImScreensTest {
    private val api = BusinessApiServer.start(ImTestSdk.server.baseUrl()).also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() {
        runBlocking { BootstrapDelegate.getTransport().logout(5_000L) }
        api.close()
    }

    /**
     * Depth-first collection of every TextView's text under a view, in child order, so row
     * contents can be compared as a flat list.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /**
     * Allows ten seconds, twice the other IM screen test's limit, and evaluates the check once
     * more for the final assertion.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(check())
    }

    @Test
    fun mainOpensTheSdksConversationsAndARowOpensItsChat() {
        ImTestSdk.initialize()
        api.addUser(501, "Ann", 0)
        api.addUser(502, "Bob", 0)
        api.addUser(504, "Cleo", 0)
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":501,"nickName":"Ann"}""")
        // What the app's start does for a signed-in user: the SDK logs in with the business API's IM token.
        ImSdkManager.start(RuntimeEnvironment.getApplication())
        waitFor { LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE }
        ImPeer(ImTestSdk.server.wsUrl(), ImTestSdk.server.issueToken("10502", "Bob", "")).login().use { bob ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            var entry: View? = null
            // Walks the whole window tree. A later matching TextView overwrites an earlier one, so
            // the last match in depth-first order is clicked.
            fun find(v: View) { if (v is TextView && v.text == "消息") entry = v else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
            find(main.window.decorView)
            entry!!.performClick()
            val listIntent = shadowOf(main).nextStartedActivity
            val list = Robolectric.buildActivity(ImConversationListActivity::class.java, listIntent).setup().get()
            // Before any message, the list shows only its empty-state text.
            waitFor { texts(list.binding.j) == listOf("暂无IM会话") }
            // A message from Bob arrives while the list is shown: the list refreshes (ImChatEvent) and looks Bob up.
            bob.sendChat("10501", "hi Ann")
            waitFor { "Bob" in texts(list.binding.j) }
            // The single conversation has counted Bob's first message as unread.
            assertEquals(1, ImConversationStore.conversations.single().unreadCount)
            // Bob revokes a second message: the list's count and the badge drop back.
            val oops = bob.sendChat("10501", "oops")
            waitFor { ImConversationStore.conversations.single().unreadCount == 2 }
            // The revoke names the message id in the conversation id built from both IM ids. Its
            // header id just needs to differ from the chat ids.
            bob.send(IMMessage.newBuilder().setHeader(MessageHeader.newBuilder().setMessageId("r-$oops"))
                .setRevokeMessage(RevokeMessage.newBuilder().setConvId(ImPeer.convId("10501", "10502")).addMessageId(oops)).build())
            waitFor { ImConversationStore.conversations.single().unreadCount == 1 && UnreadBadge.total.value == 1 }
            list.binding.j.getChildAt(0).performClick()
            val opened: Intent = shadowOf(list).nextStartedActivity
            // The row's intent carries the peer's IM id, not the business user id 502.
            assertEquals("10502", opened.getStringExtra("targetImUserId"))
            val chat = Robolectric.buildActivity(ImChatReadOnlyActivity::class.java, opened).setup().get()
            waitFor { "hi Ann" in texts(chat.binding.j) }
            assertEquals("Bob", chat.binding.n.text.toString())
            // Opening the chat marked the conversation read in the SDK.
            waitFor { ImConversationStore.conversations.single().unreadCount == 0 }
            // A second peer: each row shows its own user's name.
            ImPeer(ImTestSdk.server.wsUrl(), ImTestSdk.server.issueToken("10504", "Cleo", "")).login().use { cleo ->
                cleo.sendChat("10501", "hi")
                // Waits for a second row: both peers' names must appear among the list's texts.
                waitFor { texts(list.binding.j).containsAll(listOf("Bob", "Cleo")) }
            }
        }
    }

    @Test
    fun feedAdShowsAtTheListsTopUntilTapped() {
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":503,"nickName":"Cy"}""")
        SpUtils.getInstance().put("token", "t")
        // The flag key ends in the signed-in user id 503, and the test sets it so the list's ad is
        // shown without waiting for a signal.
        SpUtils.getInstance().put("im_feed_ad_signal_received_503", true)
        // One ad with a link is registered for the list's feed slot, in the global AdSdk.
        AdSdk.setAds("IM_LIST_FEED_NATIVE", listOf(Gson().fromJson("""{"id":1,"link":"http://127.0.0.1/ad","importanceNum":1}""", AdBaseInfoBean::class.java)))
        try {
            val list = Robolectric.buildActivity(ImConversationListActivity::class.java).setup().get()
            // The ad is expected as the list's first child, identified by its content description.
            val ad = list.binding.j.getChildAt(0)
            assertEquals("广告", ad.contentDescription)
            ad.performClick()
            assertEquals("http://127.0.0.1/ad", shadowOf(list).nextStartedActivity.dataString)
            // Slot "0" was clicked: hidden for the rest of the day.
            assertTrue(list.binding.j.getChildAt(0).contentDescription != "广告")
        } finally {
            // Clearing the slot in finally keeps the global ad list from leaking into later tests,
            // even if an assertion failed.
            AdSdk.setAds("IM_LIST_FEED_NATIVE", emptyList())
        }
    }

    @Test
    fun markReadNeedsAnId() = runBlocking {
        // A blank id comes back as an error value, not as a thrown exception.
        assertEquals("invalid conversation id", ImConversationReadBridge.markConversationRead(" ").error)
    }
}
