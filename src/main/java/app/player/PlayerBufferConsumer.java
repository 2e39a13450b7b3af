package app.player;

import app.util.format.StringFormat;

import com.miveza.mh.player.CommunityPlayerView;

import h.a.b0.g_2;

public final class PlayerBufferConsumer implements g_2 {

    public final CommunityPlayerView playerView;

    public PlayerBufferConsumer(CommunityPlayerView communityPlayerView) {
        this.playerView = communityPlayerView;
    }

    @Override
    public final void accept(Object obj) {
        CommunityPlayerView playerView = this.playerView;
        // The value must be a String. It is shown after the fixed "buffering" prefix.
        StringFormat.setConcatText("缓冲中 ", (String) obj, playerView.bufferTextView);
    }
}
