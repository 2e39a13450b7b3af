/*
 * On creation it posts once to the hot-tags endpoint. On a 200 reply with a tag list, it fills the
 * hosting search screen's hot tag flow.
 */
package app.search.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.androidx.lv.base.http.BaseRes
import com.miveza.mh.bean.SearchBean
import com.miveza.mh.ui.search.SearchActivity
import com.miveza.mh.utils.apiPost
import modules.base.lib.core.http.callback.ResponseCallback

/** The search screen's hot-search part: loads the hot tags into the screen's tag flow. */
class SearchFragment : Fragment() {
    /**
     * Set in onCreate. The cast throws if any other activity hosts this fragment.
     */
    @JvmField var owner: SearchActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        owner = requireActivity() as SearchActivity
        // Sent with an empty body on every onCreate, including each recreation.
        apiPost("/api/search/hotTags", emptyMap(), object : ResponseCallback<BaseRes<SearchBean>>("hotTags") {
            override fun onLvSuccess(response: BaseRes<SearchBean>) {
                val tags = response.data?.list
                // isAdded skips replies that arrive after the fragment is detached. A non-200 code
                // or a null list leaves the flow untouched.
                if (response.code == 200 && tags != null && isAdded) owner!!.binding.hotTagFlow.setAdapter(SearchHotTagAdapter(this@SearchFragment, tags))
            }
        })
    }
}
