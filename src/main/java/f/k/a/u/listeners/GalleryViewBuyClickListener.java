/*
 * Buys a gallery picture when the user taps buy. With enough gold, it shows the loading dialog and
 * POSTs the picture id to the buy endpoint with caching off. It then watches a fresh LiveData that
 * PortrayBuyCallback fills, and GalleryViewBuyObserver handles the result on the activity's
 * lifecycle. Without enough gold and with no free watch, it shows a gold toast and runs
 * GalleryViewBuyDelayTask 2200 ms later.
 */
package f.k.a.u.listeners;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.androidx.lv.base.bean.UserAccount;
import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.bean.FavoritePictureReqBean;
import com.miveza.mh.ui.community.GalleryViewActivity;
import com.miveza.mh.viewmodel.PortraitViewModel;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import modules.app.main.data.PortrayBuyCallback;
import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;

import app.util.format.StringFormat;

import org.json.JSONObject;

public final class GalleryViewBuyClickListener implements View.OnClickListener {

    public final GalleryViewActivity activity;

    public GalleryViewBuyClickListener(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        GalleryViewActivity activity = this.activity;
        UserAccount userAccount = activity.userAccount;
        // A null account makes the tap do nothing.
        if (userAccount != null) {
            // Equal gold is enough: gold 80 at price 80 buys, while gold 50 at price 80 falls to
            // the else branch.
            if (userAccount.getGold() >= activity.price) {
                FavoritePictureReqBean videoReqBean = new FavoritePictureReqBean();
                videoReqBean.portrayPicId = activity.picId;
                Dialog dialog = activity.loadingDialog;
                dialog.show();
                PortraitViewModel portraitViewModel = new PortraitViewModel();
                // A new LiveData on each tap ties each purchase result to its own observer.
                MutableLiveData mutableLiveData = new MutableLiveData();
                ApiEnvironment env = ApiEnvironment.Holder.INSTANCE;
                String url = StringFormat.appendTwoStrings(new StringBuilder(), env.baseUrl, "/api/portray/buyPicture");
                RequestParams.newParams().put("portrayPicId", videoReqBean.portrayPicId);
                JSONObject jsonBody = RequestParams.jsonBody;
                ResponseCallback callback = new PortrayBuyCallback(mutableLiveData);
                PostRequest request = (PostRequest) new PostRequest<>(url).tag(callback.getTag());
                ((PostRequest) ((PostRequest) ((PostRequest) StringFormat.cacheKeyFromJson(jsonBody, StringFormat.newBuilderTwo(url, "_"), request))
                        .upJson(jsonBody)).cacheMode(CacheMode.NO_CACHE)).execute(callback);

                // Observing after execute still works, because LiveData hands an already-set value
                // to an observer once it becomes active.
                mutableLiveData.observe(activity, new GalleryViewBuyObserver(activity));
            } else if (!activity.hasFreeWatch()) {
                ToastUtils.getInstance().showGold();
                new Handler().postDelayed(new GalleryViewBuyDelayTask(activity), 2200);
            }
        }
    }
}
