/*
 * Rebuilds one post from the JSON in the "posts" extra and lays it out in code. It shows the
 * author id, which opens the blogger page, then the text, or the jump URL when there is no text.
 * Below come a row of 100 dp images and, when the post has a video, a 200 dp player. Image taps go
 * to PostsDetailsClickListener, which receives this activity.
 */
package com.miveza.mh.ui.community

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.androidx.lv.base.bean.UserInfo
import com.androidx.lv.base.utils.SpUtils
import com.androidx.lv.base.utils.UiUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.miveza.mh.bean.PostsBean
import com.miveza.mh.player.CommunityPlayerView
import f.k.a.u.listeners.PostsDetailsClickListener

/** One post (extra "posts", its JSON): its text and images; tapping the images opens them (or the link). */
class PostsDetailsActivity : AppCompatActivity() {
    @JvmField var postsBean: PostsBean = PostsBean()
    @JvmField var mContext: Context = this
    @JvmField var userInfo: UserInfo = UserInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra makes Gson return null. An empty PostsBean is used instead, so the rest
        // of onCreate never meets a null post.
        postsBean = Gson().fromJson(intent.getStringExtra(EXTRA_POSTS), PostsBean::class.java) ?: PostsBean()
        // With no stored user, an empty UserInfo is used.
        userInfo = SpUtils.getInstance().userInfo ?: UserInfo()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply {
            text = "@${postsBean.userId}"
            setOnClickListener { startActivity(Intent(mContext, BloggerHomeActivity::class.java).putExtra("userId", postsBean.userId)) }
        })
        root.addView(TextView(this).apply { text = postsBean.content ?: postsBean.jumpUrl })
        val images = LinearLayout(this)
        // The listener acts on link posts and on images; a post without images shows a placeholder that opens nothing.
        val click = PostsDetailsClickListener(this).takeIf { postsBean.dynamicType == 3 || !postsBean.dynamicImg.isNullOrEmpty() }
        // A post without images still gets a single ImageView. Glide is given a null model for it.
        val urls = postsBean.dynamicImg.orEmpty().ifEmpty { listOf<String?>(null) }
        urls.forEach { url ->
            images.addView(ImageView(this).apply {
                Glide.with(this).load(url).into(this)
                if (click != null) setOnClickListener(click)
            }, LinearLayout.LayoutParams(UiUtils.dp2px(100), UiUtils.dp2px(100)))
        }
        root.addView(images)
        postsBean.video?.let { video ->
            val playerView = CommunityPlayerView(this)
            root.addView(playerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dp2px(200)))
            // Playback is asked for as soon as the view exists. play returns false and does
            // nothing more when the video kind may not play now. Otherwise it requests the
            // authorised URL asynchronously.
            playerView.player.play(video)
        }
        setContentView(root)
    }

    /**
     * Lets the click listener start a screen through this activity.
     */
    fun redirectActivity(intent: Intent) = startActivity(intent)

    companion object {
        const val EXTRA_POSTS = "posts"
    }
}
