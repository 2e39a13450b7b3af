/*
 * Marquee adapter over RecentHot items, where each row shows the item's name. Wrapping and binding
 * come from BaseMarqueeAdapter.
 */
package com.miveza.mh.view.announceMarque;

import com.miveza.mh.bean.RecentHot;

import java.util.List;

/** The marquee of RecentHot items. */
public class MarqueeAdapter extends BaseMarqueeAdapter<RecentHot> {
    public MarqueeAdapter(List<RecentHot> list, int layoutId, MarqueeCallBack<String> callBack) {
        super(list, layoutId, callBack);
    }

    @Override
    protected String textOf(RecentHot item) {
        return item.getName();
    }
}
