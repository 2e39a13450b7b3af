package app.player.auth;

import com.miveza.mh.player.tiktok.TikTokPlayer;

import io.reactivex.functions.Action;

/** Starts the player once its URL is set. */
public final class StartPlayAction implements Action {
    private final TikTokPlayer player;

    public StartPlayAction(TikTokPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.startPlay();
    }
}
