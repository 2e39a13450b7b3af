/*
 * Drives the IM chat flow of the app with a logged-in IM SDK session, a second user played by
 * ImPeer, and a business API server started from the IM server's base URL. The first test goes
 * from a blogger page to the chat screen and checks input checks, the duplicate-send guard and
 * delivery to the peer. The others test ImChatModel on its own, including rejection of bad input
 * and cancellation when its ViewModelStore is cleared. Each test ends by logging the transport out
 * and closing the server.
 */
package com.miveza.mh.ui.mine

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.androidx.lv.base.utils.SpUtils
import com.miveza.mh.R
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.ui.community.BloggerHomeActivity
import com.miveza.mh.ui.mine.activity.ImChatActivity
import com.miveza.mh.ui.mine.model.ImChatModel
import core.im.chat.data.ImCache
import app.bootstrap.BootstrapDelegate
import com.miveza.mh.im.ImSdkManager
import com.talrorel.core.impl.session.LDSdkAuthState
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import imstub.ImPeer
import imstub.ImTestSdk
import kotlinx.coroutines.runBlocking
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImChatJobTest {
    /**
     * A server per test, wired to the app's HTTP base URL before the code under test runs. The
     * third test later repoints that URL at its own socket.
     */
    private val api = BusinessApiServer.start(ImTestSdk.server.baseUrl()).also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() {
        // Logging out with a five-second limit leaves no SDK session for the next test. It runs
        // even for the model test, which never logs in.
        runBlocking { BootstrapDelegate.getTransport().logout(5_000L) }
        api.close()
    }

    /**
     * Checks once before any waiting, so a condition that already holds costs nothing. Otherwise
     * it idles the main looper and re-checks every 20 ms for up to five seconds, then fails the
     * test if the condition is still false.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        var done = check()
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            done = check()
        }
        assertTrue(done)
    }

    @Test
    fun chatFromBloggerPageAddsFriendWithGreetingThenSendsAfterTheCheck() {
        ImTestSdk.initialize()
        ImTestSdk.reportInternet()
        // The app reads the signed-in business user from this stored JSON, so user 511 must match
        // the IM login below.
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":511,"nickName":"Ann"}""")
        api.addUser(511, "Ann", 0)
        api.addUser(512, "Bob", 0)
        ImSdkManager.login("511")
        waitFor { LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE }
        // Business user 512 appears in IM as "10512", the same id the chat screen is opened with.
        // In the model test, user 8 is likewise looked up as "10008".
        val bob = ImPeer(ImTestSdk.server.wsUrl(), ImTestSdk.server.issueToken("10512", "Bob", "")).login()
        val home = Robolectric.buildActivity(BloggerHomeActivity::class.java,
            Intent().putExtra("userId", 512).putExtra("nickName", "Bob")).setup().get()
        home.greeting.setText("hi Bob")
        home.chatButton.performClick()
        var opened: Intent? = null
        // The assignment inside the check captures the started intent so it can be used after the
        // wait.
        waitFor { opened = shadowOf(home).nextStartedActivity; opened != null }
        assertEquals("10512", opened!!.getStringExtra(ImChatActivity.EXTRA_SESSION_ID))

        val chat = Robolectric.buildActivity(ImChatActivity::class.java, opened).setup().get()
        val rows = chat.findViewById<LinearLayout>(R.id.ll_chat_messages)
        // The greeting went with the friend request and is in the chat's history.
        waitFor { rows.childCount == 1 }
        assertEquals("511: hi Bob", (rows.getChildAt(0) as TextView).text.toString())
        // A whitespace-only message is rejected with a toast before anything is sent.
        chat.binding.editMessage.setText("  ")
        chat.findViewById<TextView>(R.id.tv_send).performClick()
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast())
        chat.binding.editMessage.setText(" hello ")
        chat.findViewById<TextView>(R.id.tv_send).performClick()
        // The second tap comes before the first send has finished, so it only shows the
        // sending-in-progress toast and adds nothing.
        chat.findViewById<TextView>(R.id.tv_send).performClick()
        assertEquals("消息发送中，请稍后", ShadowToast.getTextOfLatestToast())
        waitFor { rows.childCount == 2 }
        // Exactly one text passed the business check, trimmed from " hello " to "hello".
        assertEquals(listOf("hello"), api.sentTexts())
        // The checked message went on through the SDK to Bob.
        waitFor { bob.frames.any { it.hasChatMessage() && it.chatMessage.content == "hello" } }
        bob.close()
    }

    @Test
    fun modelLooksUpUsersAndHistoryAndRejectsBadInput() {
        api.addUser(8, "Bob", 0)
        val model = ImChatModel()
        // Blank input gives a 400 result at once, without a request, which is why no wait precedes
        // the assertion.
        model.queryUserByImId("  ")
        assertEquals(400, model.getBusinessUserLiveData().value!!.result.code)
        // The surrounding spaces are trimmed: the result carries "10008", and the nickname is
        // cached under that id.
        model.queryUserByImId(" 10008 ")
        waitFor { model.getBusinessUserLiveData().value!!.imUserId == "10008" }
        assertEquals("Bob", ImCache.userOf("10008")!!.nickname)
        // Page 0 is refused synchronously with a message result.
        model.loadChatHistory("8", 0, 30, null)
        assertEquals("page or limit is invalid", model.getHistoryLiveData().value!!.result.msg)
        model.loadChatHistory("8", 1, 30, " ")
        // Waits for the result tagged with requestId 2, the second history call, so an older
        // result cannot satisfy the check.
        waitFor { model.getHistoryLiveData().value!!.requestId == 2L }
        assertEquals(200, model.getHistoryLiveData().value!!.result.code)
    }

    @Test
    fun clearingTheModelCancelsItsRequestInFlight() {
        // A server that takes each request and closes it unanswered after 200 ms: an uncancelled lookup ends in an error result.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val arrived = CountDownLatch(1)
        thread(isDaemon = true) { while (true) { val s = runCatching { server.accept() }.getOrNull() ?: break; arrived.countDown(); Thread.sleep(200); s.close() } }
        ApiEnvironment.Holder.INSTANCE.baseUrl = "http://127.0.0.1:${server.localPort}"
        val store = ViewModelStore()
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ImChatModel::class.java]
        model.queryUserByImId("10008")
        // Waiting for the socket to accept ensures the lookup is really in flight before the store
        // is cleared.
        assertTrue(arrived.await(5, TimeUnit.SECONDS))
        store.clear()
        val end = System.currentTimeMillis() + 1500
        // Gives 1.5 s, far past the server's 200 ms close, for an uncancelled request to fail and
        // post its error.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        server.close()
        // A null value means no result, not even an error, was posted after clearing.
        assertNull(model.getBusinessUserLiveData().value)
    }
}
