/* Stand-in for the CSJ splash ad (com.bytedance.sdk.openadsdk.CSJSplashAd): shows a plain "AD" view, then closes. */
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;
import android.widget.TextView;

public class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    /**
     * Closes after this fixed delay with type 1; the real splash closes on a skip or when its
     * countdown ends.
     */
    static final long SHOW_MS = 1500;

    private final MediationManager manager;
    private SplashAdListener listener;

    CSJSplashAd(AdSlot slot) {
        manager = new MediationManager(slot);
    }

    public MediationManager getMediationManager() { return manager; }

    public void setSplashAdListener(SplashAdListener l) { listener = l; }

    public void showSplashView(ViewGroup container) {
        TextView v = new TextView(container.getContext());
        v.setText("AD");
        container.addView(v);
        manager.shown = true;
        TTAdSdk.post(() -> {
            if (listener != null && !manager.destroyed) listener.onSplashAdShow(this);
        }, 0);
        TTAdSdk.post(() -> {
            if (listener != null && !manager.destroyed) listener.onSplashAdClose(this, 1);
        }, SHOW_MS);
    }
}
