/*
 * Handles a tap on a child view of an album item. It deletes that item from the visible adapter
 * data and from the adapter's selectedMedia list. It then adds a blank LocalMedia entry back if
 * the list held nine items before the tap or is now empty.
 */
package app.album;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.miveza.mh.adapter.AlbumAdapter;
import com.luck.picture.lib.entity.LocalMedia;

public final class AlbumChildClickListener implements OnItemChildClickListener {

    public final AlbumAdapter albumAdapter;

    public AlbumChildClickListener(AlbumAdapter albumAdapter) {
        this.albumAdapter = albumAdapter;
    }

    @Override
    public final void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        AlbumAdapter albumAdapter = this.albumAdapter;
        boolean wasFull = albumAdapter.selectedMedia.size() == 9;
        baseQuickAdapter.removeAt(position);
        // The same position is removed from selectedMedia, so it must stay index-aligned with the
        // adapter data.
        albumAdapter.selectedMedia.remove(position);
        // Bring back the empty "add" slot once the list is no longer full or has become empty
        if (wasFull || baseQuickAdapter.getData().isEmpty()) {
            baseQuickAdapter.addData(new LocalMedia());
        }
    }
}
