/*
 * Builds one TextView per hot search tag for a flow layout and shows the tag's title. Each view is
 * inflated against the host fragment's hot tag flow view.
 */
package app.search.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miveza.mh.bean.SearchBean;
import com.miveza.mh.databinding.ActivitySearchBinding;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

import java.util.List;

public class SearchHotTagAdapter extends TagAdapter {
    public final SearchFragment host;
    public SearchHotTagAdapter(SearchFragment host , List list) {
        super(list);
        this.host = host;
    }

    @Override
    public View getView(FlowLayout parent, int position, Object o) {
        SearchBean.ListBean hotTag = (SearchBean.ListBean) o;
        // Passing false means the view is not attached here; the parent only provides layout
        // parameters.
        TextView tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_hot, ((ActivitySearchBinding) this.host.owner.binding).hotTagFlow, false);
        // Concatenating with "" shows a null title as the text "null" instead of failing.
        tv.setText( hotTag.getTagsTitle() + "");
        return tv;
    }

}
