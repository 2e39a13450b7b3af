/*
 * Hosts the hot-search SearchFragment, added once under the tag "hot".
 */
package com.miveza.mh.ui.search

import androidx.fragment.app.commit
import app.search.adapter.SearchFragment
import com.androidx.lv.base.ui.BaseActivity
import com.miveza.mh.R
import com.miveza.mh.databinding.ActivitySearchBinding

/** The search screen: the hot searches as tags. */
class SearchActivity : BaseActivity<ActivitySearchBinding>() {
    override fun getLayoutId(): Int = R.layout.activity_search

    override fun initView() {
        // The tag lookup stops a second copy from being added when the fragment manager has
        // already restored the first one.
        if (supportFragmentManager.findFragmentByTag("hot") == null) supportFragmentManager.commit { add(SearchFragment(), "hot") }
    }
}
