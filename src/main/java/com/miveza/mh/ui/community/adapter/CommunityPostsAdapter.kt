package com.miveza.mh.ui.community.adapter

import android.os.SystemClock
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.androidx.lv.base.bean.UserInfo
import com.androidx.lv.base.utils.UiUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miveza.mh.R
import com.miveza.mh.bean.PostsBean
import f.k.a.u.listeners.adapter.PostsExpandClickListener
import f.k.a.u.listeners.adapter.PostsImageClickListener
import org.dsq.library.expand.getDrawable
import org.dsq.library.widget.ShapeTextView

/** The community post rows: text (collapsed to [COLLAPSED_DP] with an expand button) and the post's images. */
class CommunityPostsAdapter(@JvmField val userInfo: UserInfo) :
    BaseQuickAdapter<PostsBean, BaseViewHolder>(R.layout.item_community_posts) {
    @JvmField var expanded = false
    private var lastClick = 0L

    /** True for a click within 500 ms of the previous one. */
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = now - lastClick < 500
        lastClick = now
        return fast
    }

    override fun convert(holder: BaseViewHolder, item: PostsBean) {
        val content = holder.getView<TextView>(R.id.tv_content)
        content.text = item.content
        val params = content.layoutParams as ConstraintLayout.LayoutParams
        val extendView = holder.getView<ShapeTextView>(R.id.tv_expand)
        val collapsedHeight = UiUtils.dp2px(COLLAPSED_DP)
        // The state lives on the button (the feed rebinds a row in its own holder): a holder that comes to another post starts collapsed.
        if (holder.itemView.tag !== item && extendView.text == "收起") {
            extendView.text = "展开"
            val drawable = getDrawable(R.drawable.ic_expand)
            extendView.setDrawable(2, drawable, drawable.minimumWidth, drawable.minimumHeight)
        }
        holder.itemView.tag = item
        if (extendView.text != "收起") params.height = collapsedHeight
        extendView.setOnClickListener(PostsExpandClickListener(this, extendView, params, collapsedHeight, holder))
        val images = holder.getView<RecyclerView>(R.id.rv_images)
        images.adapter = PostsImageAdapter(item.dynamicImg, item, this)
    }

    /** The images of one post; a tap opens them in the gallery (or the post's link). */
    class PostsImageAdapter(@JvmField val images: List<String>?, @JvmField val postsBean: PostsBean, private val postsAdapter: CommunityPostsAdapter) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_posts_image, images.orEmpty().toMutableList()) {
        override fun convert(holder: BaseViewHolder, item: String) {
            Glide.with(holder.itemView).load(item).into(holder.getView(R.id.iv_image))
            holder.itemView.setOnClickListener(PostsImageClickListener(this, postsAdapter))
        }
    }

    companion object {
        const val COLLAPSED_DP = 60
    }
}
