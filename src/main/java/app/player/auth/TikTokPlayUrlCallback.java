/*
 * Handles the reply to a watch-permission request for a TikTokPlayer. On code 200 it copies the
 * watch flag, video URL, auth key, play path and reason type into the player's current video bean.
 * It then posts a CanWatchEvent on the default EventBus and builds a play URL from the
 * environment's base URL. An empty URL goes to the player's playCallback, if one is set. Otherwise
 * PlayUrlOnSubscribe runs on the io scheduler and StartPlayAction runs on the main thread.
 */
package app.player.auth;

import android.text.TextUtils;

import com.androidx.lv.base.bean.CanWatchBean;
import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.AuthPlayUrlUtils;
import com.miveza.mh.player.tiktok.TikTokPlayer;

import app.event.CanWatchEvent;

import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.callback.ResponseCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.operators.completable.CompletableCreate;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class TikTokPlayUrlCallback extends ResponseCallback<BaseRes<CanWatchBean>> {

    public final TikTokPlayer player;

    public TikTokPlayUrlCallback(TikTokPlayer tikTokPlayer, String str) {
        super(str);
        this.player = tikTokPlayer;
    }

    @Override
    public void onLvSuccess(BaseRes<CanWatchBean> obj) {
        BaseRes res = (BaseRes) obj;
        // Replies with a code other than 200, and players with no current video bean, are ignored
        // without any callback.
        if (res.getCode() != 200 || this.player.videoBean == null) {
            return;
        }
        CanWatchBean canWatchBean = (CanWatchBean) res.getData();
        this.player.videoBean.setCanWatch(canWatchBean.getCanWatch());
        this.player.videoBean.setVideoUrl(canWatchBean.getVideoUrl());
        this.player.videoBean.setAuthKey(canWatchBean.getAuthKey());
        // Concatenating with "" stores the text "null" when the play path is null, rather than
        // null itself.
        this.player.videoBean.setPlayPath(canWatchBean.getPlayPath() + "");
        this.player.videoBean.setReasonType(canWatchBean.getReasonType());
        EventBus.getDefault().post(new CanWatchEvent(canWatchBean, this.player.videoBean.getVideoId()));
        ApiEnvironment apiEnvironment = ApiEnvironment.Holder.INSTANCE;
        String buildPlayUrl = AuthPlayUrlUtils.buildPlayUrl(apiEnvironment.baseUrl, this.player.videoBean.getVideoUrl(), this.player.videoBean.getAuthKey(), this.player.videoBean.getPlayPath());
        if (TextUtils.isEmpty(buildPlayUrl)) {
            TikTokPlayer.PlayCallback playCallback = this.player.playCallback;
            if (playCallback != null) {
                playCallback.onPlayUrlEmpty(this.player.videoBean);
                return;
            }
            return;
        }
        TikTokPlayer tikTokPlayer = this.player;
        Objects.requireNonNull(tikTokPlayer);
        // The URL is rebuilt from the same bean fields that were just checked, so it is normally
        // non-empty here too.
        String buildPlayUrl2 = AuthPlayUrlUtils.buildPlayUrl(apiEnvironment.baseUrl, tikTokPlayer.videoBean.getVideoUrl(), tikTokPlayer.videoBean.getAuthKey(), tikTokPlayer.videoBean.getPlayPath());
        if (TextUtils.isEmpty(buildPlayUrl2)) {
            return;
        }
        // The subscription starts at once. Its Disposable goes into a new CompositeDisposable that
        // nothing else references, so this class never cancels it.
        Disposable disposable = new CompletableCreate(new PlayUrlOnSubscribe(tikTokPlayer, buildPlayUrl2)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new StartPlayAction(tikTokPlayer));
        try {
            new CompositeDisposable().add(disposable);
        } catch (Throwable e) {
            throw e;
        }
    }
}
