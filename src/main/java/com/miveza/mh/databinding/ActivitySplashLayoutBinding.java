package com.miveza.mh.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveza.mh.R;

/** The views of layout activity_splash_layout, by the names the app's code gives them. */
public final class ActivitySplashLayoutBinding {
    public final ViewGroup adLayout;
    public final ImageView ivSingleAd;
    public final ViewGroup llDoubleAd;
    public final ImageView ivDoubleAdFirst;
    public final ImageView ivDoubleAdSecond;
    public final ViewGroup llTripleAd;
    public final ImageView ivTripleAdFirst;
    public final ImageView ivTripleAdSecond;
    public final ImageView ivTripleAdThird;
    public final TextView tvCountdown;
    public final TextView tvSkip;

    private ActivitySplashLayoutBinding(ViewGroup adLayout, ImageView ivSingleAd, ViewGroup llDoubleAd, ImageView ivDoubleAdFirst, ImageView ivDoubleAdSecond, ViewGroup llTripleAd, ImageView ivTripleAdFirst, ImageView ivTripleAdSecond, ImageView ivTripleAdThird, TextView tvCountdown, TextView tvSkip) {
        this.adLayout = adLayout;
        this.ivSingleAd = ivSingleAd;
        this.llDoubleAd = llDoubleAd;
        this.ivDoubleAdFirst = ivDoubleAdFirst;
        this.ivDoubleAdSecond = ivDoubleAdSecond;
        this.llTripleAd = llTripleAd;
        this.ivTripleAdFirst = ivTripleAdFirst;
        this.ivTripleAdSecond = ivTripleAdSecond;
        this.ivTripleAdThird = ivTripleAdThird;
        this.tvCountdown = tvCountdown;
        this.tvSkip = tvSkip;
    }

    public static ActivitySplashLayoutBinding bind(View root) {
        return new ActivitySplashLayoutBinding(
                (ViewGroup) root.findViewById(R.id.adLayout),
                (ImageView) root.findViewById(R.id.ivSingleAd),
                (ViewGroup) root.findViewById(R.id.llDoubleAd),
                (ImageView) root.findViewById(R.id.ivDoubleAdFirst),
                (ImageView) root.findViewById(R.id.ivDoubleAdSecond),
                (ViewGroup) root.findViewById(R.id.llTripleAd),
                (ImageView) root.findViewById(R.id.ivTripleAdFirst),
                (ImageView) root.findViewById(R.id.ivTripleAdSecond),
                (ImageView) root.findViewById(R.id.ivTripleAdThird),
                (TextView) root.findViewById(R.id.tvCountdown),
                (TextView) root.findViewById(R.id.tvSkip));
    }
}
