/*
 * Receives a Boolean from an RxJava stream. When it is true, it opens the album picker for the
 * adapter's activity, starting from the current selection and capped at maxSelectNum. False does
 * nothing.
 */
package app.album;

import com.miveza.mh.adapter.AlbumAdapter;

import io.reactivex.functions.Consumer;

import org.dsq.library.util.AlbumHelp;

public final class AlbumOpenConsumer implements Consumer {

    public final AlbumAdapter albumAdapter;

    public AlbumOpenConsumer(AlbumAdapter albumAdapter) {
        this.albumAdapter = albumAdapter;
    }

    @Override
    public final void accept(Object obj) {
        AlbumAdapter albumAdapter = this.albumAdapter;
        Boolean bool = (Boolean) obj;
        if (bool.booleanValue()) {
            AlbumHelp.openAlbum(albumAdapter.activity, albumAdapter.selectedMedia, albumAdapter.maxSelectNum, 1, Boolean.FALSE, false, 0);
        }
    }
}
