package com.miveza.mh.databinding;

import android.view.View;

import com.miveza.mh.R;

/** The views of layout fragment_posts_attention, by the names the app's code gives them. */
public final class FragmentPostsAttentionBinding {
    public final View headerLayout;
    public final View contentLayout;

    private FragmentPostsAttentionBinding(View headerLayout, View contentLayout) {
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
    }

    public static FragmentPostsAttentionBinding bind(View root) {
        return new FragmentPostsAttentionBinding(
                (View) root.findViewById(R.id.headerLayout),
                (View) root.findViewById(R.id.contentLayout));
    }
}
