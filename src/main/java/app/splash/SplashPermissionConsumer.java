/*
 * Receives the Boolean result of a permission request for SplashActivity. If it is granted and a
 * network is available, Ext chooses the fastest line and reports to FastestLineCallback. If it is
 * granted without a network, the no-network toast is shown. If it is denied, a message says the
 * app cannot be entered without the permission.
 */
package app.splash;

import com.androidx.lv.base.utils.NetUtil;
import com.androidx.lv.base.utils.ToastUtils;
import com.androidx.lv.base.utils.UiUtils;
import com.miveza.mh.ui.SplashActivity;
import com.miveza.mh.utils.Ext;

import io.reactivex.functions.Consumer;

import resources.R;

import java.util.Objects;

public final class SplashPermissionConsumer implements Consumer {

    public final SplashActivity splashActivity;

    public SplashPermissionConsumer(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void accept(Object obj) {
        SplashActivity splashActivity = this.splashActivity;
        Boolean bool = (Boolean) obj;
        Objects.requireNonNull(splashActivity);
        if (bool.booleanValue()) {
            if (NetUtil.isNetworkAvailable()) {
                Ext.INSTANCE.chooseFastestLineNew(splashActivity, new FastestLineCallback(splashActivity));
            } else {
                ToastUtils.getInstance().showWrong(UiUtils.getString(R.string.hit_no_net));
            }
        } else {
            ToastUtils.getInstance().showSigh("請允許許可權，否則無法進入app");
        }
    }
}
