/* Stand-in for the CSJ feed ad (com.bytedance.sdk.openadsdk.TTFeedAd): renders a plain "AD" view, then reports it shown. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;

public class TTFeedAd {
    private final Context context;
    private final AdSlot slot;
    private final MediationManager manager;
    private final TTAdDislike dislike = new TTAdDislike();
    private MediationExpressRenderListener renderListener;
    private View adView;

    TTFeedAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
        manager = new MediationManager(slot);
    }

    public MediationManager getMediationManager() { return manager; }

    public void setExpressRenderListener(MediationExpressRenderListener l) { renderListener = l; }

    public View getAdView() {
        if (adView == null && !manager.destroyed) {
            TextView v = new TextView(context);
            v.setText("AD");
            adView = v;
        }
        return adView;
    }

    public TTAdDislike getDislikeDialog(Activity activity) { return dislike; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback cb) {
        dislike.setDislikeInteractionCallback(cb);
    }

    /**
     * Rendering always succeeds here, and onAdShow follows one main-looper turn later even if the
     * view is never on screen; the real SDK can call onRenderFail and reports a show on exposure.
     */
    public void render() {
        TTAdSdk.post(() -> {
            MediationExpressRenderListener l = renderListener;
            if (l == null || manager.destroyed) return;
            l.onRenderSuccess(getAdView(), slot.expressWidth, slot.expressHeight, true);
            TTAdSdk.post(() -> {
                if (!manager.destroyed && !manager.shown) {
                    manager.shown = true;
                    l.onAdShow();
                }
            }, 0);
        }, 0);
    }

    public void destroy() {
        manager.destroy();
        adView = null;
    }
}
