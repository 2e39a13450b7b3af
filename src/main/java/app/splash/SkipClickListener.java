package app.splash;

import android.view.View;

import com.miveza.mh.ui.SplashActivity;

/** The skip button: leaves the splash for the main screen. */
public final class SkipClickListener implements View.OnClickListener {
    public final SplashActivity splashActivity;

    public SkipClickListener(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onClick(View view) {
        splashActivity.goMain();
    }
}
