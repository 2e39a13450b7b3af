package app.splash;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;
import com.miveza.mh.ui.SplashActivity;

import java.util.List;

/** Loads the image of start ad 0 into ivDoubleAdFirst once the view is laid out. */
public final class DoubleAdFirstLoader implements Runnable {
    public final SplashActivity splashActivity;
    public final List ads;

    public DoubleAdFirstLoader(SplashActivity splashActivity, List ads) {
        this.splashActivity = splashActivity;
        this.ads = ads;
    }

    @Override
    public void run() {
        splashActivity.loadAd(splashActivity.binding.ivDoubleAdFirst, (AdBaseInfoBean) ads.get(0));
    }
}
