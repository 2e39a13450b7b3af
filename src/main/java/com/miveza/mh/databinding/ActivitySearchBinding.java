package com.miveza.mh.databinding;

import android.view.View;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.miveza.mh.R;

/** The views of layout activity_search, by the names the app's code gives them. */
public final class ActivitySearchBinding {
    public final TagFlowLayout hotTagFlow;

    private ActivitySearchBinding(TagFlowLayout hotTagFlow) {
        this.hotTagFlow = hotTagFlow;
    }

    public static ActivitySearchBinding bind(View root) {
        return new ActivitySearchBinding(
                (TagFlowLayout) root.findViewById(R.id.hotTagFlow));
    }
}
