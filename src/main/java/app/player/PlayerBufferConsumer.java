/*
 * Receives a String from an RxJava stream and shows it in the player view's buffer text view,
 * after the fixed prefix "缓冲中 ", through StringFormat.setJoinedText.
 */
package app.player;

import app.util.format.StringFormat;

import com.miveza.mh.player.CommunityPlayerView;

import io.reactivex.functions.Consumer;

public final class PlayerBufferConsumer implements Consumer {

    public final CommunityPlayerView playerView;

    public PlayerBufferConsumer(CommunityPlayerView communityPlayerView) {
        this.playerView = communityPlayerView;
    }

    @Override
    public final void accept(Object obj) {
        CommunityPlayerView playerView = this.playerView;
        StringFormat.setJoinedText("缓冲中 ", (String) obj, playerView.bufferTextView);
    }
}
