package app.splash;

import com.androidx.lv.base.utils.ToastUtils;
import com.androidx.lv.base.utils.UiUtils;
import com.miveza.mh.ui.SplashActivity;

import modules.base.lib.core.http.ApiEnvironment;
import resources.R;

/** The result of the line choice: the chosen line becomes the API's base URL and the splash goes on. */
public final class FastestLineCallback {
    public final SplashActivity splashActivity;

    public FastestLineCallback(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    public void onLine(String line) {
        ApiEnvironment.Holder.INSTANCE.baseUrl = line;
        SplashActivity.SplashCallback callback = new SplashActivity.SplashCallback(splashActivity);
        callback.onLineReady();
        new SplashAdTask(callback).invoke();
    }

    public void onFailed() {
        ToastUtils.getInstance().showWrong(UiUtils.getString(R.string.hit_no_net));
    }
}
