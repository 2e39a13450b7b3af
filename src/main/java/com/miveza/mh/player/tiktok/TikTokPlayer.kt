package com.miveza.mh.player.tiktok

import android.content.Context
import android.widget.FrameLayout
import android.widget.VideoView
import app.player.auth.TikTokPlayUrlCallback
import com.androidx.lv.base.bean.VideoBean
import com.miveza.mh.utils.WuYiUtil
import com.miveza.mh.utils.apiPost
import io.reactivex.subjects.PublishSubject

/** Plays a video: checks the video kind's rule, asks the server for the authorised play URL, then starts. */
class TikTokPlayer(context: Context) : FrameLayout(context) {
    fun interface PlayCallback {
        fun onPlayUrlEmpty(videoBean: VideoBean)
    }

    @JvmField var videoBean: VideoBean? = null
    @JvmField var playCallback: PlayCallback? = null
    @Volatile @JvmField var playUrl: String? = null
    /** Buffering progress ("50%") while the video loads. */
    val bufferUpdates: PublishSubject<String> = PublishSubject.create()
    private val videoView = VideoView(context).also { addView(it) }

    init {
        videoView.setOnPreparedListener { mp -> mp.setOnBufferingUpdateListener { _, percent -> bufferUpdates.onNext("$percent%") } }
    }

    /** False when the video may not play now (the reason is shown); else the play URL is requested. */
    fun play(bean: VideoBean): Boolean {
        if (!WuYiUtil.getInstance().canPlay(context, bean.videoType)) return false
        videoBean = bean
        apiPost("/api/video/canWatch", mapOf("videoId" to bean.videoId), TikTokPlayUrlCallback(this, "canWatch"))
        return true
    }

    /** Starts [playUrl] (on the main thread). */
    fun startPlay() {
        videoView.setVideoPath(playUrl)
        videoView.start()
    }

    val isPlaying: Boolean get() = videoView.isPlaying
}
