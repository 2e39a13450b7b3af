package com.miveza.mh.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miveza.mh.R;

/** The views of layout activity_im_chat_read_only, by the names the app's code gives them. */
public final class ActivityImChatReadOnlyBinding {
    public final LinearLayout j;
    public final ScrollView k;
    public final View l;
    public final View m;
    public final TextView n;

    private ActivityImChatReadOnlyBinding(LinearLayout j, ScrollView k, View l, View m, TextView n) {
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
    }

    public static ActivityImChatReadOnlyBinding bind(View root) {
        return new ActivityImChatReadOnlyBinding(
                (LinearLayout) root.findViewById(R.id.ll_messages),
                (ScrollView) root.findViewById(R.id.scroll_messages),
                (View) root.findViewById(R.id.title_bar),
                (View) root.findViewById(R.id.iv_back),
                (TextView) root.findViewById(R.id.tv_title));
    }
}
