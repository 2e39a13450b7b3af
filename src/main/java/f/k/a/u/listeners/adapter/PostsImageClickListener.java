/*
 * Handles a tap on an image in a post's image grid. Link posts (dynamic type 3) open their jump
 * URL: jump type 1 uses the app's web opener, and any other type uses an ACTION_VIEW intent. Other
 * posts open GalleryActivity with the post's images. Only VIP users or the post's author get the
 * gallery; the rest see the VIP dialog. Both startActivity launches are skipped when the outer
 * adapter's isFastClick reports a repeat tap.
 */
package f.k.a.u.listeners.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.miveza.mh.ui.community.adapter.CommunityPostsAdapter;
import com.miveza.mh.utils.FastDialogUtils;

import modules.app.main.WebLinkOpener;

import app.resources.generated.ids.main.R;

import java.util.ArrayList;
import java.util.List;

import org.dsq.library.ui.GalleryActivity;

public final class PostsImageClickListener implements View.OnClickListener {

    public final CommunityPostsAdapter.PostsImageAdapter imageAdapter;
    public final CommunityPostsAdapter postsAdapter;

    public PostsImageClickListener(CommunityPostsAdapter.PostsImageAdapter imageAdapter, CommunityPostsAdapter postsAdapter) {
        this.imageAdapter = imageAdapter;
        this.postsAdapter = postsAdapter;
    }

    @Override
    public void onClick(View v) {
        CommunityPostsAdapter.PostsImageAdapter imageAdapter = this.imageAdapter;
        CommunityPostsAdapter postsAdapter = this.postsAdapter;
        List list = imageAdapter.images;
        // With no images the tap is ignored, even for link posts, because this check comes before
        // the type check.
        if (list == null) {
            return;
        }
        if (imageAdapter.postsBean.getDynamicType() == 3) {
            if (imageAdapter.postsBean.getJumpType() == 1) {
                //站内
                new WebLinkOpener(imageAdapter.getContext()).open(imageAdapter.postsBean.getJumpUrl());
            } else {
                //站外
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(imageAdapter.postsBean.getJumpUrl()));
                // Only the external launch has this guard; the in-app opener above runs on every
                // tap.
                if (!postsAdapter.isFastClick())
                    postsAdapter.getContext().startActivity(intent);
            }
            return;
        }
        if (!postsAdapter.userInfo.isVIP() && imageAdapter.postsBean.getUserId() != postsAdapter.userInfo.getUserId()) {
            FastDialogUtils.getInstance().createCommonVipDialog(imageAdapter.getContext(), imageAdapter.getContext().getString(R.string.open_vip_tips));
            return;
        }
        // The copy gives the gallery its own list, separate from the adapter's images.
        ArrayList arrayList = new ArrayList<>(list);
        String key = "urls";
        if (!postsAdapter.isFastClick()) {
            // No position extra is added here, unlike on the details screen.
            Intent intent = new Intent(postsAdapter.getContext(), GalleryActivity.class);
            // Pick the putExtra overload matching the value's runtime type
            if ((Object) arrayList instanceof Integer) {
                intent.putExtra(key, ((Number) (Object) arrayList).intValue());
            } else if ((Object) arrayList instanceof String) {
                intent.putExtra(key, (String) (Object) arrayList);
            } else if ((Object) arrayList instanceof Boolean) {
                intent.putExtra(key, ((Boolean) (Object) arrayList).booleanValue());
            } else if (arrayList instanceof Parcelable) {
                intent.putExtra(key, (Parcelable) arrayList);
            } else {
                // An ArrayList matches the Serializable overload of putExtra.
                intent.putExtra(key, arrayList);
            }
            postsAdapter.getContext().startActivity(intent);
        }
    }
}
