/*
 * Flips the like state of a blogger collection on tap and reports it to the server. The activity's
 * flag and its favorite icon change first, so the UI updates before any reply. A JSON POST then
 * sends the collection id and the new flag with caching off, and a UserInfoCallback gets the
 * reply, with its tag set on the request.
 */
package f.k.a.u.listeners;

import android.view.View;

import com.miveza.mh.ui.community.BloggerCollectActivity;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;

import app.util.format.StringFormat;

import org.json.JSONObject;

public final class BloggerCollectClickListener implements View.OnClickListener {

    public final BloggerCollectActivity activity;

    public BloggerCollectClickListener(BloggerCollectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BloggerCollectActivity activity = this.activity;
        // Toggling before the request means likeFlag carries the new state, so a false flag
        // becomes true and true is sent.
        activity.liked = !activity.liked;
        activity.favoriteView.setFavorite(activity.liked);
        ApiEnvironment env = ApiEnvironment.Holder.INSTANCE;
        String url = StringFormat.appendTwoStrings(new StringBuilder(), env.baseUrl, "/api/bloggerCollection/likeCancel");
        RequestParams params = RequestParams.newParams();
        params.put("collectionId", activity.collectionId);
        params.put("likeFlag", activity.liked);
        JSONObject jsonBody = RequestParams.jsonBody;
        ResponseCallback callback = new UserInfoCallback(activity, "userInfo");
        // cacheKeyFromJson gets the body, a builder started with the URL and "_", and the request,
        // and returns the request so the chain can go on.
        PostRequest request = (PostRequest) new PostRequest<>(url).tag(callback.getTag());
        ((PostRequest) ((PostRequest) ((PostRequest) StringFormat.cacheKeyFromJson(jsonBody, StringFormat.newBuilderTwo(url, "_"), request))
                .upJson(jsonBody)).cacheMode(CacheMode.NO_CACHE)).execute(callback);
    }
}
