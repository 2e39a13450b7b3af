package app.player.auth;

import android.text.TextUtils;

import com.androidx.lv.base.bean.CanWatchBean;
import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.AuthPlayUrlUtils;
import com.miveza.mh.player.tiktok.TikTokPlayer;

import app.event.CanWatchEvent;

import base.net.ApiEnvironment;
import base.net.callback.ResponseCallback;

import io.reactivex.internal.operators.completable.CompletableCreate;

import java.util.Objects;

public class TikTokPlayUrlCallback extends ResponseCallback {

    public final TikTokPlayer player;

    public TikTokPlayUrlCallback(TikTokPlayer tikTokPlayer, String str) {
        super(str);
        this.player = tikTokPlayer;
    }

    @Override
    public void onLvSuccess(Object obj) {
        BaseRes res = (BaseRes) obj;
        // Non-200 responses and a player without videoBean are dropped silently, so nothing is
        // updated or posted.
        if (res.getCode() != 200 || this.player.videoBean == null) {
            return;
        }
        CanWatchBean canWatchBean = (CanWatchBean) res.getData();
        this.player.videoBean.setCanWatch(canWatchBean.getCanWatch());
        this.player.videoBean.setVideoUrl(canWatchBean.getVideoUrl());
        this.player.videoBean.setAuthKey(canWatchBean.getAuthKey());
        // Appending "" stores the play path as a string, whatever type the bean returns.
        this.player.videoBean.setPlayPath(canWatchBean.getPlayPath() + "");
        this.player.videoBean.setReasonType(canWatchBean.getReasonType());
        // The event is posted before the URL is built, so listeners learn the watch state even
        // when no playable URL results.
        m.b.a.c_2.b().g(new CanWatchEvent(canWatchBean, this.player.videoBean.getVideoId()));
        ApiEnvironment apiEnvironment = ApiEnvironment.Holder.INSTANCE;
        String buildPlayUrl = AuthPlayUrlUtils.buildPlayUrl(apiEnvironment.getBaseUrl(), this.player.videoBean.getVideoUrl(), this.player.videoBean.getAuthKey(), this.player.videoBean.getPlayPath());
        // An empty URL is reported through onPlayUrlEmpty only if a callback is set. Otherwise
        // playback simply does not start.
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
        String buildPlayUrl2 = AuthPlayUrlUtils.buildPlayUrl(apiEnvironment.getBaseUrl(), tikTokPlayer.videoBean.getVideoUrl(), tikTokPlayer.videoBean.getAuthKey(), tikTokPlayer.videoBean.getPlayPath());
        if (TextUtils.isEmpty(buildPlayUrl2)) {
            return;
        }
        // PlayUrlOnSubscribe receives the built URL, and StartPlayAction is handed to the chain to
        // start playback.
        h.a.z.b disposable = new CompletableCreate(new PlayUrlOnSubscribe(tikTokPlayer, buildPlayUrl2)).e(h.a.f0.a.b_3).b(h.a.y.a.a.a()).c(new StartPlayAction(tikTokPlayer));
        try {
            new h.a.c0.i.b<>().a(disposable);
        } catch (Throwable e) {
            throw e;
        }
    }
}
