/*
 * A horizontal RecyclerView that scrolls itself as a marquee. A Handler message scrolls the list
 * by 2 px and re-posts itself every 20 ms. Each of the three setters loads a different list into
 * its own adapter, restarts that loop, and binds text through one shared SpannableStringBuilder.
 * Attaching to a window restarts the loop when an adapter is set, and detaching removes all
 * pending messages so the loop stops. Taps from setMarqueeAdapter and setSquareMarqueeAdapter
 * items go to the listener set with setOnMarqueeClickListener.
 */
package com.miveza.mh.view.announceMarque;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;
import com.miveza.mh.bean.AnnData;
import com.miveza.mh.bean.RecentHot;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

import java.util.List;

public class MarqueeView extends RecyclerView implements Handler.Callback {

    private final String TAG = MarqueeView.class.getSimpleName();

    public static final int HANDLER_WHAT_LIVE_MARQUEE_SCROLL = 10003;

    /**
     * Built on the constructing thread's Looper with this view as the callback, so scroll steps
     * run on that thread.
     */
    private final Handler marqueeHandler = new Handler(MarqueeView.this);//跑马灯Handler

    /**
     * One builder serves every bound item. It is cleared of both text and spans before each bind,
     * so nothing from the previous item remains.
     */
    private final SpannableStringBuilder marqueeSpannable = new SpannableStringBuilder();

    private MarqueeClickListener marqueeClickListener;

    public MarqueeView(Context context) {
        this(context, null);
    }


    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Horizontal orientation means scrollBy moves along the items by its x step only.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(manager);
    }

    public void setMarqueeAdapter(List<RecentHot> list) {
        // Pending messages are removed first so only one scroll loop runs. Without this, each call
        // would add another loop and speed up the scrolling.
        marqueeHandler.removeCallbacksAndMessages(null);
        marqueeHandler.sendEmptyMessageDelayed(HANDLER_WHAT_LIVE_MARQUEE_SCROLL, 20L);

        setAdapter(new MarqueeAdapter(list, R.layout.item_marquee, (MarqueeCallBack<String>) (position, adapterCallBack, o) -> {
            marqueeSpannable.clear();
            marqueeSpannable.clearSpans();
            marqueeSpannable.append("#" + o);
            adapterCallBack.setText(R.id.marqueeTextView, marqueeSpannable);
            MarqueeTextView marqueeTextView = adapterCallBack.getMarquee(R.id.marqueeTextView);
            marqueeTextView.setOnClickListener(v -> marqueeClickListener.marqueeClickListener(o));
        }));
    }

    public void setMarqueeChatAdapter(List<AnnData> list) {
        marqueeHandler.removeCallbacksAndMessages(null);
        marqueeHandler.sendEmptyMessageDelayed(HANDLER_WHAT_LIVE_MARQUEE_SCROLL, 20L);
        setAdapter(new MarqueeAnnAdapter(list, R.layout.item_marquee, (MarqueeCallBack<String>) (position, adapterCallBack, o) -> {
            marqueeSpannable.clear();
            marqueeSpannable.clearSpans();
            marqueeSpannable.append(o);
            adapterCallBack.setText(R.id.marqueeTextView, marqueeSpannable);
        }));
    }

    public void setOnMarqueeClickListener(MarqueeClickListener listener) {
        marqueeClickListener = listener;
    }

    public void setSquareMarqueeAdapter(final List<AdBaseInfoBean> list) {
        marqueeHandler.removeCallbacksAndMessages(null);
        marqueeHandler.sendEmptyMessageDelayed(HANDLER_WHAT_LIVE_MARQUEE_SCROLL, 20L);
        setAdapter(new MarqueeAdAdapter(list, R.layout.item_marquee, (MarqueeCallBack<String>) (position, adapterCallBack, o) -> {
            marqueeSpannable.clear();
            marqueeSpannable.clearSpans();
            marqueeSpannable.append(o);
            adapterCallBack.setText(R.id.marqueeTextView, marqueeSpannable);
            MarqueeTextView marqueeTextView = adapterCallBack.getMarquee(R.id.marqueeTextView);
            // The position modulo the list size maps a bound position back to an ad, for example
            // position 7 with 3 ads gives index 1.
            marqueeTextView.setOnClickListener(v -> marqueeClickListener.onAdClick(list.get(position % list.size())));
        }));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restart only when data is present, since onDetachedFromWindow stopped the loop.
        if (getAdapter() != null) {
            marqueeHandler.removeCallbacksAndMessages(null);
            marqueeHandler.sendEmptyMessageDelayed(HANDLER_WHAT_LIVE_MARQUEE_SCROLL, 20L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Messages are cleared before detaching, so no scroll step runs on a detached view.
        marqueeHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_WHAT_LIVE_MARQUEE_SCROLL:
                // 2 px every 20 ms, about 100 px per second. Re-posting keeps the loop going until
                // messages are removed.
                MarqueeView.this.scrollBy(2, 2);
                marqueeHandler.sendEmptyMessageDelayed(HANDLER_WHAT_LIVE_MARQUEE_SCROLL, 20L);
                break;
        }
        return false;
    }
}
