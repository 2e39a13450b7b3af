package com.miveza.mh.databinding;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.miveza.mh.R;

/** The views of layout activity_badge_display_setting, by the names the app's code gives them. */
public final class ActivityBadgeDisplaySettingBinding {
    public final TabLayout tabLayout;

    private ActivityBadgeDisplaySettingBinding(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    public static ActivityBadgeDisplaySettingBinding bind(View root) {
        return new ActivityBadgeDisplaySettingBinding(
                (TabLayout) root.findViewById(R.id.tabLayout));
    }
}
