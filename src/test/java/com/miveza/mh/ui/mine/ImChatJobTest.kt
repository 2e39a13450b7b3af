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
import imstub.ImServer
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImChatJobTest {
    private val im = ImServer.start()
    private val api = BusinessApiServer.start(im.baseUrl()).also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() {
        api.close()
        im.close()
    }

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
        SpUtils.getInstance().put(SpUtils.KEY_USER_INFO, """{"userId":7,"nickName":"Ann"}""")
        api.addUser(7, "Ann", 0)
        api.addUser(8, "Bob", 0)
        val home = Robolectric.buildActivity(BloggerHomeActivity::class.java,
            Intent().putExtra("userId", 8).putExtra("nickName", "Bob")).setup().get()
        home.greeting.setText("hi Bob")
        home.chatButton.performClick()
        var opened: Intent? = null
        waitFor { opened = shadowOf(home).nextStartedActivity; opened != null }
        assertEquals("10008", opened!!.getStringExtra(ImChatActivity.EXTRA_SESSION_ID))

        val chat = Robolectric.buildActivity(ImChatActivity::class.java, opened).setup().get()
        val rows = chat.findViewById<LinearLayout>(R.id.ll_chat_messages)
        // The greeting went with the friend request and is in the chat's history.
        waitFor { rows.childCount == 1 }
        assertEquals("7: hi Bob", (rows.getChildAt(0) as TextView).text.toString())
        chat.binding.editMessage.setText("  ")
        chat.findViewById<TextView>(R.id.tv_send).performClick()
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast())
        chat.binding.editMessage.setText(" hello ")
        chat.findViewById<TextView>(R.id.tv_send).performClick()
        chat.findViewById<TextView>(R.id.tv_send).performClick()
        assertEquals("消息发送中，请稍后", ShadowToast.getTextOfLatestToast())
        waitFor { rows.childCount == 2 }
        assertEquals(listOf("hello"), api.sentTexts())
    }

    @Test
    fun modelLooksUpUsersAndHistoryAndRejectsBadInput() {
        api.addUser(8, "Bob", 0)
        val model = ImChatModel()
        model.queryUserByImId("  ")
        assertEquals(400, model.getBusinessUserLiveData().value!!.result.code)
        model.queryUserByImId(" 10008 ")
        waitFor { model.getBusinessUserLiveData().value!!.imUserId == "10008" }
        assertEquals("Bob", ImCache.userOf("10008")!!.nickname)
        model.loadChatHistory("8", 0, 30, null)
        assertEquals("page or limit is invalid", model.getHistoryLiveData().value!!.result.msg)
        model.loadChatHistory("8", 1, 30, " ")
        waitFor { model.getHistoryLiveData().value!!.requestId == 2L }
        assertEquals(200, model.getHistoryLiveData().value!!.result.code)
    }
}
