package com.miveza.mh.ui.community.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.androidx.lv.base.bean.UserInfo
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.utils.SpUtils
import com.google.gson.Gson
import com.miveza.mh.bean.PostsBean
import com.miveza.mh.ui.community.PostsDetailsActivity
import com.miveza.mh.ui.community.adapter.CommunityPostsAdapter
import com.miveza.mh.utils.apiPost
import modules.base.lib.core.http.callback.ResponseCallback

/** A list of community posts of one kind ([type] 4: the user's own posts), loaded from the business API. */
class CommunityPostsFragment() : Fragment() {
    // The kind rides in the arguments, which the system hands back when it re-creates the fragment
    // through the no-argument constructor (rotation, process restore).
    constructor(type: Int, showHeader: Boolean) : this() {
        arguments = bundleOf("type" to type, "showHeader" to showHeader)
    }

    private val type get() = requireArguments().getInt("type")
    lateinit var adapter: CommunityPostsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter = CommunityPostsAdapter(SpUtils.getInstance().userInfo ?: UserInfo())
        adapter.setOnItemClickListener { _, _, position ->
            startActivity(Intent(requireContext(), PostsDetailsActivity::class.java)
                .putExtra(PostsDetailsActivity.EXTRA_POSTS, Gson().toJson(adapter.getItem(position))))
        }
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            // notifyItemChanged (expand/collapse) rebinds the row in its own holder, whose button keeps the state.
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = this@CommunityPostsFragment.adapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        apiPost("/api/community/posts", mapOf("type" to type), object : ResponseCallback<BaseRes<List<PostsBean>>>("communityPosts") {
            override fun onLvSuccess(response: BaseRes<List<PostsBean>>) {
                if (response.code == 200 && isAdded) adapter.setList(response.data.orEmpty())
            }
        })
    }
}
