/*
 * On subscription, writes the URL into the player's playUrl field and completes at once. Anything
 * chained after this Completable therefore runs with playUrl already set.
 */
package app.player.auth;

import com.miveza.mh.player.tiktok.TikTokPlayer;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

/** Hands the authorised play URL to the player. */
public final class PlayUrlOnSubscribe implements CompletableOnSubscribe {
    private final TikTokPlayer player;
    private final String url;

    public PlayUrlOnSubscribe(TikTokPlayer player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void subscribe(CompletableEmitter emitter) {
        player.playUrl = url;
        emitter.onComplete();
    }
}
