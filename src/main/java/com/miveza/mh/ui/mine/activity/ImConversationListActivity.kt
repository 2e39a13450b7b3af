/*
 * Builds the IM conversation list by hand. refreshConversationList clears the container, adds the
 * feed ad when allowed, then adds one row per stored conversation or an empty-state text. A
 * refresh runs on creation, in onResume, on each user-info LiveData update, on a feed-ad tap and
 * on three EventBus events, and each one rebuilds everything from a snapshot of
 * ImConversationStore. User info is requested through ImChatModel in id batches. requestedUserIds
 * stops a batch from being asked for twice, so the LiveData update that follows a query does not
 * start the same query again. Tapping a row that has a target id opens ImChatReadOnlyActivity.
 */
package com.miveza.mh.ui.mine.activity

import android.content.Intent
import android.net.Uri
import app.client.core.event.FeedAdClearedEvent
import app.event.FeedAdSignalEvent
import com.androidx.lv.base.utils.SpUtils
import com.bumptech.glide.Glide
import com.miveza.mh.im.ImAdUnreadHelper
import im.token.FeedAdState
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.miveza.mh.im.ImConversationReadBridge
import kotlinx.coroutines.launch
import com.androidx.lv.base.ui.BaseActivity
import com.androidx.lv.base.utils.UiUtils
import com.base.image.loader.util.GlideUtils
import com.miveza.mh.databinding.ActivityImConversationListBinding
import com.miveza.mh.event.ImChatEvent
import com.miveza.mh.support.ImConversationDisplay
import com.miveza.mh.support.ImConversationStore
import com.miveza.mh.support.ImConversationUtils
import com.miveza.mh.support.ImIdBatches
import com.miveza.mh.ui.mine.model.ImChatModel
import com.gyf.immersionbar.ImmersionBar
import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists stored IM conversations and fetches user info for their ids, one id per lookup. Every
 * refresh rebuilds all rows.
 */
class ImConversationListActivity : BaseActivity<ActivityImConversationListBinding>() {

    /**
     * Assigned in initView before the first refresh. refreshConversationList calls it, so no
     * refresh may run before initView.
     */
    private lateinit var chatModel: ImChatModel
    /**
     * Batch strings already sent to queryUserByImId during this activity's life. The set is never
     * cleared, so only a batch string not seen before is requested.
     */
    private val requestedUserIds = LinkedHashSet<String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_im_conversation_list
    }

    override fun initView() {
        chatModel = ViewModelProvider(this)[ImChatModel::class.java]
        // Each update of the user-info LiveData triggers a full redraw.
        chatModel.getBusinessUserLiveData().observe(this) { refreshConversationList() }
        // The guard keeps the activity from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        binding.l.setOnClickListener { finish() }
        refreshConversationList()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).titleBar(binding.k).statusBarDarkFont(false).init()
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no later event redraws a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Any IM chat event redraws the whole list on the main thread. The event's contents are not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImConversationEvent(event: ImChatEvent) {
        refreshConversationList()
    }

    /** The splash marked the feed ad's signal, or the feed-ad state was cleared: the ad slot is shown again or hidden. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedAdSignal(event: FeedAdSignalEvent) = refreshConversationList()

    /**
     * Delivered on the main thread because the refresh creates and adds views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedAdCleared(event: FeedAdClearedEvent) = refreshConversationList()

    /** The list's native feed ad (slot "0") while ImAdUnreadHelper shows it; a tap opens its link and hides the slot for the day. */
    private fun addFeedAd() {
        // Only the value 1 shows the slot. Any other value, or a null first ad, leaves the list
        // without the ad.
        if (ImAdUnreadHelper.shouldShowFeedAd() != 1) return
        val ad = ImAdUnreadHelper.firstFeedAd() ?: return
        val adView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "广告"
            setOnClickListener {
                val key = FeedAdState.keyForUser("im_feed_ad_clicked_slots")
                // Adds slot "0" to the clicked-slots set stored per user. Because it is a set,
                // repeat taps do not store the slot twice.
                SpUtils.getInstance().put(key, SpUtils.getInstance().getStringSet(key, emptySet()) + "0")
                // A blank link skips opening. runCatching keeps a bad URI, or no app to handle it,
                // from crashing the tap.
                if (!ad.link.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link))) }
                // Redraws so the ad slot is checked again right after the click is stored.
                refreshConversationList()
            }
        }
        Glide.with(adView).load(ad.imgUrl).placeholder(R.drawable.ic_default_image).error(R.drawable.ic_default_image).into(adView)
        // Added before any row or empty text, so the ad always sits first in the container, even
        // when there are no conversations.
        binding.j.addView(adView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dp2px(90)))
    }

    override fun onResume() {
        super.onResume()
        // The state refresh runs on its own coroutine, and the list is redrawn at once from the
        // current store without waiting for it. On first open, initView and onResume both draw the
        // list.
        lifecycleScope.launch { ImConversationReadBridge.refreshConversationState() }
        refreshConversationList()
    }

    private fun refreshConversationList() {
        // Copies the store so the loops below work on a fixed snapshot.
        val conversations = ImConversationStore.conversations.toList()
        binding.j.removeAllViews()
        addFeedAd()
        if (conversations.isEmpty()) {
            val empty = TextView(this).apply {
                gravity = Gravity.CENTER
                text = "暂无IM会话"
                setTextColor(ContextCompat.getColor(context, R.color.color_666666))
                textSize = 14f
                setPadding(0, UiUtils.dp2px(60), 0, 0)
            }
            binding.j.addView(empty, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            return
        }

        // Each batch of user ids is requested only once
        ImIdBatches.batch(conversations, 50).forEach { batchIds ->
            if (requestedUserIds.add(batchIds)) {
                chatModel.queryUserByImId(batchIds)
            }
        }

        conversations.forEach { conversation ->
            val targetUserId = ImConversationUtils.targetIdOf(conversation)
            val itemView = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Rows without a target id get no click handler and no arrow, so they show but
                // cannot be opened.
                if (!targetUserId.isNullOrEmpty()) {
                    setOnClickListener {
                        // The chat screen trims this title and falls back to its default text when
                        // it is blank.
                        startActivity(
                            Intent(this@ImConversationListActivity, ImChatReadOnlyActivity::class.java)
                                .putExtra("targetImUserId", targetUserId)
                                .putExtra("title", ImConversationDisplay.titleOf(conversation))
                        )
                    }
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    UiUtils.dp2px(54)
                ).apply {
                    setMargins(
                        UiUtils.dp2px(12),
                        UiUtils.dp2px(15),
                        UiUtils.dp2px(12),
                        0
                    )
                }
            }

            val icon = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            itemView.addView(icon, LinearLayout.LayoutParams(
                UiUtils.dp2px(54),
                UiUtils.dp2px(54)
            ))

            val avatarUrl = ImConversationDisplay.avatarOf(conversation)
            if (!avatarUrl.isNullOrEmpty()) {
                GlideUtils.displayLoop(avatarUrl, icon)
            } else {
                GlideUtils.displayDefault(icon)
            }

            val infoLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // Zero width with weight 1 makes the text column take the width left after the 54 dp
            // icon, its 13 dp margin, the dot and the arrow.
            itemView.addView(infoLayout, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            ).apply {
                setMargins(UiUtils.dp2px(13), 0, 0, 0)
            })

            val titleView = TextView(this).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                text = ImConversationDisplay.titleOf(conversation)
                setTextColor(ContextCompat.getColor(context, R.color.white))
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            }
            infoLayout.addView(titleView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))

            val descView = TextView(this).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                text = "IM会话"
                setTextColor(ContextCompat.getColor(context, R.color.color_666666))
                textSize = 13f
            }
            infoLayout.addView(descView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, UiUtils.dp2px(3), 0, 0)
            })

            val tag = TextView(this).apply {
                setBackgroundResource(R.drawable.shape_bg_message_tag)
                // GONE rather than INVISIBLE, so a row with no unread messages leaves no 9 dp gap
                // before the arrow. A count of 0 or less hides the dot.
                visibility = if (conversation.unreadCount > 0) View.VISIBLE else View.GONE
            }
            itemView.addView(tag, LinearLayout.LayoutParams(
                UiUtils.dp2px(9),
                UiUtils.dp2px(9)
            ))
            if (!targetUserId.isNullOrEmpty()) {
                val arrowIcon = ImageView(this).apply {
                    setImageResource(R.drawable.mine_ic_right)
                }
                itemView.addView(arrowIcon, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(UiUtils.dp2px(3), 0, 0, 0)
                })
            }
            binding.j.addView(itemView)
        }
    }
}
