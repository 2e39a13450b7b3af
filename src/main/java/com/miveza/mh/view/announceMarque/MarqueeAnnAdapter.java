/*
 * Marquee adapter over AnnData items, where each row shows the item's content. Wrapping and
 * binding come from BaseMarqueeAdapter.
 */
package com.miveza.mh.view.announceMarque;

import com.miveza.mh.bean.AnnData;

import java.util.List;

/** The marquee of AnnData items. */
public class MarqueeAnnAdapter extends BaseMarqueeAdapter<AnnData> {
    public MarqueeAnnAdapter(List<AnnData> list, int layoutId, MarqueeCallBack<String> callBack) {
        super(list, layoutId, callBack);
    }

    @Override
    protected String textOf(AnnData item) {
        return item.getContent();
    }
}
