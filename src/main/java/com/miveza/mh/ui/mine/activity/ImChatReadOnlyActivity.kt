/*
 * Shows one IM conversation's messages as read-only text bubbles, using the user id and title from
 * the launching intent. initView starts three coroutines on the lifecycle scope: one collects the
 * live message flow, one marks the conversation read, and one loads the latest page of 30 messages
 * once. Both the flow and the page go through renderMessages, which rebuilds every row each time,
 * so whichever draws last is what shows. messagesShown keeps the one-shot page from replacing a
 * non-empty list the flow has already drawn. A missing id or empty data ends in showPlaceholder.
 */
package com.miveza.mh.ui.mine.activity

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.androidx.lv.base.ui.BaseActivity
import com.androidx.lv.base.utils.UiUtils
import com.miveza.mh.databinding.ActivityImChatReadOnlyBinding
import com.miveza.mh.im.ImChatReadBridge
import com.miveza.mh.im.ImConversationReadBridge
import com.miveza.mh.im.ImMessageViewStateMapper
import com.miveza.mh.im.ImMessageViewState as ImMessageView
import com.gyf.immersionbar.ImmersionBar
import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R
import kotlinx.coroutines.launch

class ImChatReadOnlyActivity : BaseActivity<ActivityImChatReadOnlyBinding>() {

    /**
     * Trimmed id from the "targetImUserId" extra. It is empty when the extra is missing or blank,
     * and initView then stops before any loading starts.
     */
    private var targetUserId: String = ""
    /**
     * Set only when renderMessages draws at least one message. An empty flow emission leaves it
     * false, so the page load may still fill the list.
     */
    private var messagesShown = false
    private var latestLoaded = false

    override fun getLayoutId(): Int {
        return R.layout.activity_im_chat_read_only
    }

    override fun initView() {
        targetUserId = intent.getStringExtra("targetImUserId")?.trim().orEmpty()
        // A missing title extra, or one that is blank after trimming, falls back to the default
        // text.
        binding.n.text = intent.getStringExtra("title")?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "IM会话"
        binding.m.setOnClickListener { finish() }
        if (targetUserId.isEmpty()) {
            showPlaceholder("会话不可用")
            return
        }
        lifecycleScope.launch {
            // Keeps collecting until the lifecycle scope is cancelled, and each emission redraws
            // the full list.
            ImChatReadBridge.observeMessages(targetUserId).collect { messages ->
                renderMessages(ImMessageViewStateMapper.mapMessages(messages))
            }
        }
        lifecycleScope.launch { ImConversationReadBridge.markConversationRead(targetUserId) }
        lifecycleScope.launch {
            // Suspends on the one-shot fetch. When no flow emission has drawn messages first, a
            // null page shows the empty placeholder.
            val page = ImChatReadBridge.loadLatestPage(targetUserId, 30)
            latestLoaded = true
            // The live message flow has already filled the list
            if (messagesShown) return@launch
            if (page != null) {
                renderMessages(ImMessageViewStateMapper.mapMessages(page.messages))
            } else {
                showPlaceholder("暂无消息")
            }
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).titleBar(binding.l).statusBarDarkFont(false).init()
    }

    private fun renderMessages(messages: List<ImMessageView>) {
        // Clearing first makes each call a full redraw, so repeated emissions never duplicate
        // rows.
        binding.j.removeAllViews()
        if (messages.isEmpty()) {
            showPlaceholder("暂无消息")
            return
        }
        messagesShown = true
        messages.forEach { message ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // The user's own messages align to the end side and everyone else's to the start
                // side.
                gravity = if (message.isSelf) Gravity.END else Gravity.START
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, UiUtils.dp2px(12))
                }
            }

            val nameView = TextView(this).apply {
                text = if (message.isSelf) "我" else message.nickname
                setTextColor(ContextCompat.getColor(context, R.color.color_666666))
                textSize = 12f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            row.addView(nameView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))

            val bubble = TextView(this).apply {
                text = message.text
                setTextColor(ContextCompat.getColor(context, R.color.white))
                textSize = 15f
                typeface = Typeface.DEFAULT
                setPadding(
                    UiUtils.dp2px(12),
                    UiUtils.dp2px(8),
                    UiUtils.dp2px(12),
                    UiUtils.dp2px(8)
                )
                setBackgroundColor(ContextCompat.getColor(context, R.color.color_25252B))
                // Caps the bubble width so long text wraps. For example, if dp2px(90) gives 270 px
                // on a 1080 px wide screen, the bubble is at most 810 px wide.
                maxWidth = resources.displayMetrics.widthPixels - UiUtils.dp2px(90)
            }
            row.addView(bubble, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))

            binding.j.addView(row)
        }
        // Posted so the scroll runs after the new rows are laid out. Scrolling at once would use
        // the old content height and stop short of the last message.
        binding.k.post { binding.k.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Replaces everything in the list container with one centred grey line of text, so it also
     * wipes any rows drawn earlier.
     */
    private fun showPlaceholder(message: String) {
        binding.j.removeAllViews()
        val tip = TextView(this).apply {
            gravity = Gravity.CENTER
            text = message
            setTextColor(ContextCompat.getColor(context, R.color.color_666666))
            textSize = 14f
            setPadding(0, UiUtils.dp2px(60), 0, 0)
        }
        binding.j.addView(tip, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }
}
