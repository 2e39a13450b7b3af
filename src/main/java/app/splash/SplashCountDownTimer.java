/*
 * Drives the splash activity's binding. Each tick shows whole seconds left. On finish it hides the
 * countdown and makes the skip text visible and clickable.
 */
package app.splash;

import android.os.CountDownTimer;

import com.miveza.mh.ui.SplashActivity;

/** The splash countdown: shows the seconds left, then hides itself and offers the skip button. */
public final class SplashCountDownTimer extends CountDownTimer {
    public final SplashActivity splashActivity;

    /**
     * Both durations are in milliseconds and go straight to CountDownTimer.
     */
    public SplashCountDownTimer(SplashActivity splashActivity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.splashActivity = splashActivity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds up: with 2500 ms left, (2500+999)/1000 gives 3, so 3s shows until a full second
        // has passed.
        splashActivity.binding.tvCountdown.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        // 8 is View.GONE; the 0 below is View.VISIBLE.
        splashActivity.binding.tvCountdown.setVisibility(8);
        splashActivity.binding.tvSkip.setVisibility(0);
        splashActivity.binding.tvSkip.setClickable(true);
    }
}
