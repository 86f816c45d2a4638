/* Stand-in for the GDT splash ad (com.qq.e.ads.splash.SplashAD): fills at once, shows a plain "AD" view, then dismisses. */
package com.qq.e.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAD {
    static final long SHOW_MS = 1500;
    /** How long a fetched ad stays valid. */
    static final long VALID_MS = 30 * 60_000L;

    private final SplashADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long expireAt;
    private boolean shown;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelayMs, String token) {
        this.listener = listener;
    }

    public void fetchFullScreenAdOnly() {
        main.post(() -> {
            expireAt = SystemClock.elapsedRealtime() + VALID_MS;
            listener.onADLoaded(expireAt);
        });
    }

    public boolean isValid() { return !shown && SystemClock.elapsedRealtime() < expireAt; }

    public void setBidECPM(int price) {}

    public void showFullScreenAd(ViewGroup container) {
        shown = true;
        TextView v = new TextView(container.getContext());
        v.setText("AD");
        container.addView(v);
        main.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
        });
        // Here the ad closes after the fixed SHOW_MS with no onADTick countdown, whereas the real
        // splash counts down through onADTick.
        main.postDelayed(listener::onADDismissed, SHOW_MS);
    }
}
