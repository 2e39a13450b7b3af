/*
 * A Runnable that keeps a GalleryViewActivity and, when run, starts VipMemberActivity with that
 * activity as context, so it must run while the activity can still start screens.
 */
package f.k.a.u.listeners;

import android.content.Intent;

import com.miveza.mh.ui.community.GalleryViewActivity;
import com.miveza.mh.ui.mine.activity.VipMemberActivity;

/** After the "not enough gold" toast: opens the membership screen. */
public final class GalleryViewBuyDelayTask implements Runnable {
    public final GalleryViewActivity activity;

    public GalleryViewBuyDelayTask(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, VipMemberActivity.class));
    }
}
