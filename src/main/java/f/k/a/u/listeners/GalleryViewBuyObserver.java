/*
 * Observes the purchase LiveData of GalleryViewActivity and writes the outcome back into that
 * activity's fields and views.
 */
package f.k.a.u.listeners;

import androidx.lifecycle.Observer;

import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.ui.community.GalleryViewActivity;

/** The purchase result: closes the loading dialog; on success the picture counts as bought. */
public final class GalleryViewBuyObserver implements Observer<Object> {
    public final GalleryViewActivity activity;

    public GalleryViewBuyObserver(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object obj) {
        // The cast throws if anything other than a BaseRes is posted.
        BaseRes<?> res = (BaseRes<?>) obj;
        // Dismissed before the check so that the dialog also closes on failure or null.
        activity.loadingDialog.dismiss();
        // Only code 200 counts as bought; a null result shows the fixed failure text rather than a
        // server message.
        if (res != null && res.getCode() == 200) {
            activity.bought = true;
            activity.buyButton.setText("已购买");
            ToastUtils.getInstance().showCorrect("购买成功");
        } else {
            ToastUtils.getInstance().showWrong(res == null ? "购买失败" : res.getMsg());
        }
    }
}
