/*
 * Runs as a Kotlin Function0 while the splash screen starts. For a logged-in user with feed ads
 * and no recorded signal, it first stores a per-user "signal received" flag and posts a
 * FeedAdSignalEvent. Next it reduces the START ads to at most three unique ones, using a weighted
 * draw when there are more. It shows them in the single, double or triple layout of the splash
 * binding, starts the countdown and reports an impression. It returns Unit.
 */
package app.splash;

import com.androidx.lv.base.bean.ad.AdBaseInfoBean;
import com.androidx.lv.base.utils.AnalyticsUtil;
import com.androidx.lv.base.utils.SpUtils;
import com.datapluse.analyticssdk.enums.AdTypeEnum;
import com.miveza.mh.databinding.ActivitySplashLayoutBinding;
import com.miveza.mh.ui.SplashActivity;

import app.AdRepository;
import app.event.FeedAdSignalEvent;
import im.token.FeedAdState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.random.Random;

public final class SplashAdTask implements Function0 {
    /**
     * Its this$0 supplies the SplashActivity whose binding shows the chosen ads.
     */
    public final SplashActivity.SplashCallback callback;

    public SplashAdTask(SplashActivity.SplashCallback callback) {
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        SplashActivity.SplashCallback callback = this.callback;
        Objects.requireNonNull(callback);
        FeedAdState.INSTANCE.resetClicksIfNewDay();
        if (FeedAdState.INSTANCE.hasLoginToken()) {
            AdRepository adRepository = AdRepository.INSTANCE;
            // The flag is written and the event posted only when IM_LIST_FEED_NATIVE ads exist and
            // no signal has been recorded yet.
            if (!AdRepository.getAds("IM_LIST_FEED_NATIVE").isEmpty() && !FeedAdState.INSTANCE.isSignalReceived()) {
                SpUtils spUtils = SpUtils.getInstance();
                Object userIdResult;
                // Any throw while reading the user id, such as from a null user info, becomes a
                // Result.Failure, and the id falls back to 0.
                try {
                    userIdResult = SpUtils.getInstance().getUserInfo().getUserId();
                } catch (Throwable e) {
                    userIdResult = ResultKt.createFailure(e);
                }
                Integer defaultUserId = 0;
                int userId = ((Number) (userIdResult instanceof Result.Failure ? defaultUserId : userIdResult)).intValue();
                int lastActiveUserId = SpUtils.getInstance().getInt("im_feed_ad_last_active_user_id", 0);
                // A non-positive id is replaced by the stored last active id. For example, id 0
                // with a stored 42 writes im_feed_ad_signal_received_42. If both are 0, the key
                // has no suffix.
                if (userId <= 0) {
                    userId = lastActiveUserId;
                }
                spUtils.put(userId > 0 ? "im_feed_ad_signal_received_" + userId : "im_feed_ad_signal_received", true);
                EventBus.getDefault().post(new FeedAdSignalEvent());
            }
        }
        SplashActivity splashActivity = callback.this$0;
        AdRepository adRepository = AdRepository.INSTANCE;
        // If there is no START entry, ads stays null and becomes an empty list below.
        List startAds = AdRepository.adMap.get("START");
        Iterable firstAds;
        List ads;
        // Take the first 20 start ads, keeping one per id
        if (startAds != null && (firstAds = CollectionsKt.take(startAds, 20)) != null) {
            HashSet seenIds = new HashSet<>();
            ArrayList uniqueAds = new ArrayList<>();
            for (Object item : firstAds) {
                // HashSet.add returns false for an id already seen, so only the first ad with each
                // id is kept, in its original order.
                if (seenIds.add(((AdBaseInfoBean) item).getId())) {
                    uniqueAds.add(item);
                }
            }
            // A mutable copy is needed because the draw below removes the ads it picks.
            ads = CollectionsKt.toMutableList(uniqueAds);
        } else {
            ads = null;
        }
        if (ads == null) {
            // With no START ads, no ad view is shown, but the countdown still runs if the binding
            // exists.
            ads = EmptyList.INSTANCE;
        } else if (ads.size() > 3) {
            // Pick three ads at random, weighted by their importance
            ArrayList picked = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                List candidates = !ads.isEmpty() ? ads : null;
                AdBaseInfoBean chosen = null;
                if (candidates != null) {
                    int totalWeight = 0;
                    for (Object item : candidates) {
                        totalWeight += ((AdBaseInfoBean) item).getImportanceNum();
                    }
                    // nextInt needs a positive bound, so if the remaining weights sum to 0 or
                    // less, this round picks nothing and fewer than three ads are shown.
                    if (totalWeight > 0) {
                        // This walks the cumulative weights. With weights 5, 3 and 2 the total is
                        // 10. A draw of 6 gives 6-5=1, then 1-3=-2, so the second ad is chosen.
                        // Each ad's chance equals its share of the total.
                        int remaining = Random.Default.nextInt(totalWeight);
                        for (Object item : candidates) {
                            AdBaseInfoBean bean = (AdBaseInfoBean) item;
                            remaining -= bean.getImportanceNum();
                            if (remaining < 0) {
                                chosen = bean;
                                break;
                            }
                        }
                    }
                }
                if (chosen != null) {
                    picked.add(chosen);
                    // Removing the winner keeps it out of later rounds, so the three picks are
                    // distinct.
                    ads.remove(chosen);
                }
            }
            // The drawn ads replace the list. Lists of one to three ads skip the draw and keep
            // their order.
            ads = picked;
        }
        ActivitySplashLayoutBinding activitySplashLayoutBinding = splashActivity.binding;
        // With a null binding nothing is shown, no timer starts and no impression is sent.
        if (activitySplashLayoutBinding != null) {
            // 0 is View.VISIBLE, and the 8 used below is View.GONE.
            activitySplashLayoutBinding.adLayout.setVisibility(0);
            if (ads.size() == 1) {
                splashActivity.binding.ivSingleAd.setVisibility(0);
                splashActivity.bindAd(splashActivity.binding.ivSingleAd, ((AdBaseInfoBean) ads.get(0)).getId(), ((AdBaseInfoBean) ads.get(0)).getLink());
                // Each loader is posted to the view's message queue, so it runs later on the UI
                // thread with the same ads list.
                splashActivity.binding.ivSingleAd.post(new SingleAdLoader(splashActivity, ads));
            } else if (ads.size() == 2) {
                splashActivity.binding.llDoubleAd.setVisibility(0);
                splashActivity.binding.ivDoubleAdFirst.setVisibility(0);
                splashActivity.binding.ivDoubleAdSecond.setVisibility(0);
                splashActivity.bindAd(splashActivity.binding.ivDoubleAdFirst, ((AdBaseInfoBean) ads.get(0)).getId(), ((AdBaseInfoBean) ads.get(0)).getLink());
                splashActivity.bindAd(splashActivity.binding.ivDoubleAdSecond, ((AdBaseInfoBean) ads.get(1)).getId(), ((AdBaseInfoBean) ads.get(1)).getLink());
                splashActivity.binding.ivDoubleAdFirst.post(new DoubleAdFirstLoader(splashActivity, ads));
                splashActivity.binding.ivDoubleAdSecond.post(new DoubleAdSecondLoader(splashActivity, ads));
            } else if (ads.size() >= 3) {
                splashActivity.binding.llTripleAd.setVisibility(0);
                splashActivity.binding.ivTripleAdFirst.setVisibility(0);
                splashActivity.binding.ivTripleAdSecond.setVisibility(0);
                splashActivity.binding.ivTripleAdThird.setVisibility(0);
                splashActivity.bindAd(splashActivity.binding.ivTripleAdFirst, ((AdBaseInfoBean) ads.get(0)).getId(), ((AdBaseInfoBean) ads.get(0)).getLink());
                splashActivity.bindAd(splashActivity.binding.ivTripleAdSecond, ((AdBaseInfoBean) ads.get(1)).getId(), ((AdBaseInfoBean) ads.get(1)).getLink());
                splashActivity.bindAd(splashActivity.binding.ivTripleAdThird, ((AdBaseInfoBean) ads.get(2)).getId(), ((AdBaseInfoBean) ads.get(2)).getLink());
                splashActivity.binding.ivTripleAdFirst.post(new TripleAdFirstLoader(splashActivity, ads));
                splashActivity.binding.ivTripleAdSecond.post(new TripleAdSecondLoader(splashActivity, ads));
                splashActivity.binding.ivTripleAdThird.post(new TripleAdThirdLoader(splashActivity, ads));
            }
            // At the start the countdown is visible and the skip button is hidden, and neither can
            // be clicked.
            splashActivity.binding.tvCountdown.setVisibility(0);
            splashActivity.binding.tvSkip.setVisibility(8);
            splashActivity.binding.tvCountdown.setClickable(false);
            splashActivity.binding.tvSkip.setClickable(false);
            // The timer gets a total of 6000 ms and an interval of 1000 ms.
            new SplashCountDownTimer(splashActivity, 6000L, 1000L).start();
            splashActivity.binding.tvSkip.setOnClickListener(new SkipClickListener(splashActivity));
            // An impression is reported only when at least one ad was chosen, and it carries the
            // ids of all chosen ads.
            if (!ads.isEmpty()) {
                AnalyticsUtil.postAdImpressionEvent("/SplashActivity", "\u542f\u52a8\u9875", "START", "\u5f00\u5c4f\u5e7f\u544a", AnalyticsUtil.getIds(ads), AdTypeEnum.SPLASH);
            }
        }
        return Unit.INSTANCE;
    }
}
