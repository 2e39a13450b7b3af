/*
 * Handles the server's answer to a like change on BloggerCollectActivity, whose liked flag holds
 * the state shown on screen.
 */
package f.k.a.u.listeners;

import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.ui.community.BloggerCollectActivity;

import modules.base.lib.core.http.callback.ResponseCallback;

/** The answer of a like change: a refused change is undone on the screen. */
public final class UserInfoCallback extends ResponseCallback<BaseRes<Object>> {
    private final BloggerCollectActivity activity;

    public UserInfoCallback(BloggerCollectActivity activity, String callName) {
        super(callName);
        this.activity = activity;
    }

    @Override
    public void onLvSuccess(BaseRes<Object> response) {
        // Any code but 200, including the -1 that ResponseCallback hands on for a failed request,
        // flips liked back, redraws the favorite view from it and shows the server's message.
        if (response.getCode() != 200) {
            activity.liked = !activity.liked;
            activity.favoriteView.setFavorite(activity.liked);
            ToastUtils.getInstance().showWrong(response.getMsg());
        }
    }
}
