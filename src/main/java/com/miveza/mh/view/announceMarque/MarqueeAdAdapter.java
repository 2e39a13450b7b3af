/*
 * Marquee adapter over ads, where each row shows the ad's title. Wrapping and binding come from
 * BaseMarqueeAdapter.
 */
package com.miveza.mh.view.announceMarque;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;

import java.util.List;

/** The marquee of AdBaseInfoBean items. */
public class MarqueeAdAdapter extends BaseMarqueeAdapter<AdBaseInfoBean> {
    public MarqueeAdAdapter(List<AdBaseInfoBean> list, int layoutId, MarqueeCallBack<String> callBack) {
        super(list, layoutId, callBack);
    }

    @Override
    protected String textOf(AdBaseInfoBean item) {
        return item.getTitle();
    }
}
