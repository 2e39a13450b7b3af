/*
 * Shows a CommunityPostsFragment, built with the arguments 4 and false, inside the container of
 * the fragment_posts_attention layout, under the my_community title.
 */
package com.miveza.mh.ui.community

import android.view.View
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModel
import com.miveza.mh.R
import com.miveza.mh.databinding.FragmentPostsAttentionBinding
import com.miveza.mh.ui.community.fragment.CommunityPostsFragment
import org.dsq.library.expand.toPx
import org.dsq.library.ui.ToolbarActivity

class MyPostsReleaseActivity : ToolbarActivity<FragmentPostsAttentionBinding, ViewModel>() {

    override fun initView() {
        // replace removes any fragment already in containerView, so running this again still
        // leaves only one fragment there.
        supportFragmentManager.commit {
            replace(R.id.containerView, CommunityPostsFragment(4, false))
        }
        mBinding.headerLayout.visibility = View.GONE
        // Only the left and right padding are set, to 10 passed through toPx; the top and bottom
        // padding are 0.
        mBinding.contentLayout.setPadding(10.toPx(), 0, 10.toPx(), 0);
    }

    override fun settingTitle(): CharSequence {
        return  getString(R.string.my_community)
    }

    override fun getContentLayout(): Int {
        return R.layout.fragment_posts_attention
    }
}
