package com.miveza.mh.ui.mine.activity

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.bootstrap.BootstrapDelegate
import app.chat.outgoing.SendMessageEvent
import app.chat.outgoing.SendMessageParam
import app.mine.badge.display.SendCoordinator
import app.sdk.im.api.chat.target.MessageTarget
import app.mine.badge.display.SendMessageClickListener
import com.androidx.lv.base.ui.BaseActivity
import com.androidx.lv.base.utils.ToastUtils
import com.miveza.mh.R
import com.miveza.mh.databinding.ActivityImChatBinding
import com.miveza.mh.ui.mine.model.ImChatModel

/**
 * The chat with one IM user (extra [EXTRA_SESSION_ID]): the history of the business chat ([EXTRA_UUID]),
 * and a send box whose messages pass the server's send check first and then go through the IM SDK.
 */
class ImChatActivity : BaseActivity<ActivityImChatBinding>() {
    @JvmField var sessionId: String? = null
    @JvmField var sendCoordinator: SendCoordinator? = null
    private lateinit var messages: LinearLayout

    override fun getLayoutId(): Int = R.layout.activity_im_chat

    override fun initView() {
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        findViewById<TextView>(R.id.tv_chat_title).text = intent.getStringExtra(EXTRA_TITLE) ?: "IM会话"
        messages = findViewById(R.id.ll_chat_messages)
        val model = ViewModelProvider(this)[ImChatModel::class.java]
        sendCoordinator = SendCoordinator(model, this, { ToastUtils.getInstance().showWeak(it) }) { session, text ->
            binding.editMessage.setText("")
            addRow("我", text)
            // A message that passed the send check goes to the IM user through the SDK.
            BootstrapDelegate.config.sendMessage(SendMessageParam.Text(MessageTarget.Chat(session), text)) { event ->
                if (event is SendMessageEvent.Failed) runOnUiThread { ToastUtils.getInstance().showWeak("消息发送失败") }
            }
        }
        findViewById<TextView>(R.id.tv_send).setOnClickListener(SendMessageClickListener(this))
        model.getHistoryLiveData().observe(this) { history ->
            history.result.data?.messages?.forEach { addRow(it.from, it.content) }
        }
        model.loadChatHistory(intent.getStringExtra(EXTRA_UUID), 1, 30, null)
    }

    private fun addRow(name: String, text: String) {
        messages.addView(TextView(this).apply {
            this.text = "$name: $text"
            setTextColor(getColor(R.color.white))
        })
    }

    companion object {
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_UUID = "uuid"
        const val EXTRA_TITLE = "title"
    }
}
