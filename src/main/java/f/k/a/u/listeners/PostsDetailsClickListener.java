/*
 * Handles a tap on a post in PostsDetailsActivity. Link posts (dynamic type 3) open their jump
 * URL: jump type 1 uses the app's web opener, and any other type uses an ACTION_VIEW intent. Other
 * posts open GalleryActivity on their images. Only VIP users or the post's author get the gallery;
 * anyone else sees the VIP dialog.
 */
package f.k.a.u.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miveza.mh.bean.PostsBean;
import com.miveza.mh.ui.community.PostsDetailsActivity;
import com.miveza.mh.utils.FastDialogUtils;

import modules.app.main.WebLinkOpener;

import app.resources.generated.ids.main.R;

import java.util.ArrayList;

import org.dsq.library.ui.GalleryActivity;

public final class PostsDetailsClickListener implements View.OnClickListener {

    public final PostsDetailsActivity activity;

    public PostsDetailsClickListener(PostsDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PostsDetailsActivity activity = this.activity;
        PostsBean postsBean = activity.postsBean;
        if (postsBean.getDynamicType() == 3) {
            if (postsBean.getJumpType() == 1) {
                //站内
                new WebLinkOpener(activity.mContext).open(postsBean.getJumpUrl());
            } else {
                //站外
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(postsBean.getJumpUrl()));
                activity.redirectActivity(intent);
            }
            return;
        }
        // The author can view their own images without VIP, because the dialog needs both
        // conditions.
        if (!activity.userInfo.isVIP() && postsBean.getUserId() != activity.userInfo.getUserId()) {
            FastDialogUtils.getInstance().createCommonVipDialog(activity, activity.getString(R.string.open_vip_tips));
            return;
        }
        // The images are copied into an ArrayList so they can go into the intent as the "urls"
        // extra.
        ArrayList list = new ArrayList<>(postsBean.getDynamicImg());
        Intent intent = new Intent(activity.mContext, GalleryActivity.class);
        intent.putExtra("urls", list);
        // Position 0 opens the gallery on the first image.
        intent.putExtra("position", 0);
        activity.redirectActivity(intent);
    }
}
