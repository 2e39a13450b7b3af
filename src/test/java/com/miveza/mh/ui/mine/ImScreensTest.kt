package com.miveza.mh.ui.mine

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.miveza.mh.im.ImConversationReadBridge
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.support.ImConversationStore
import com.miveza.mh.ui.mine.activity.ImChatReadOnlyActivity
import com.miveza.mh.ui.mine.activity.ImConversationListActivity
import kotlinx.coroutines.runBlocking
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shared.sdk.core.api.model.ConversationInfo

@RunWith(RobolectricTestRunner::class)
class ImScreensTest {
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    private fun texts(v: android.view.View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test
    fun conversationListShowsLookedUpNamesAndOpensTheReadOnlyChat() {
        api.addUser(8, "Bob", 0)
        val list = Robolectric.buildActivity(ImConversationListActivity::class.java).setup().get()
        assertEquals(listOf("暂无IM会话"), texts(list.binding.j))
        ImConversationStore.save(listOf(ConversationInfo("10008", "10008", 2, 1L)))
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 5000
        while ("Bob" !in texts(list.binding.j) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(texts(list.binding.j).contains("Bob"))
        list.binding.j.getChildAt(0).performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals("10008", opened.getStringExtra("targetImUserId"))
        assertEquals(ImChatReadOnlyActivity::class.java.name, opened.component!!.className)
        assertEquals("Bob", opened.getStringExtra("title"))
    }

    @Test
    fun markReadNeedsAnId() = runBlocking {
        assertEquals("invalid conversation id", ImConversationReadBridge.markConversationRead(" ").error)
    }
}
