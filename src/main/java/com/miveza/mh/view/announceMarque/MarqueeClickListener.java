/*
 * Receives marquee taps: marqueeClickListener gets a text and onAdClick gets an ad.
 */
package com.miveza.mh.view.announceMarque;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;

/** Taps on marquee items. */
public interface MarqueeClickListener {
    void marqueeClickListener(String text);

    void onAdClick(AdBaseInfoBean ad);
}
