package com.miveza.mh.player

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import app.player.PlayerBufferConsumer
import com.miveza.mh.R
import com.miveza.mh.player.tiktok.TikTokPlayer
import com.miveza.mh.utils.FastDialogUtils

/** A post's video: the player, with its buffering label; a video the user may not watch offers VIP. */
class CommunityPlayerView(context: Context) : FrameLayout(context) {
    @JvmField val player = TikTokPlayer(context)
    @JvmField val bufferTextView = TextView(context)

    init {
        addView(player)
        addView(bufferTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        player.bufferUpdates.subscribe(PlayerBufferConsumer(this))
        player.playCallback = TikTokPlayer.PlayCallback {
            FastDialogUtils.getInstance().createCommonVipDialog(context, context.getString(R.string.open_vip_tips))
        }
    }
}
