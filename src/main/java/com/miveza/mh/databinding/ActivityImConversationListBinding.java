package com.miveza.mh.databinding;

import android.view.View;
import android.widget.LinearLayout;

import com.miveza.mh.R;

/** The views of layout activity_im_conversation_list, by the names the app's code gives them. */
public final class ActivityImConversationListBinding {
    public final LinearLayout j;
    public final View k;
    public final View l;

    private ActivityImConversationListBinding(LinearLayout j, View k, View l) {
        this.j = j;
        this.k = k;
        this.l = l;
    }

    public static ActivityImConversationListBinding bind(View root) {
        return new ActivityImConversationListBinding(
                (LinearLayout) root.findViewById(R.id.ll_conversations),
                (View) root.findViewById(R.id.title_bar),
                (View) root.findViewById(R.id.iv_back));
    }
}
