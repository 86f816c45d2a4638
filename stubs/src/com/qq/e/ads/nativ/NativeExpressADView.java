/* Stand-in for the GDT native express ad view (com.qq.e.ads.nativ.NativeExpressADView): renders a plain "AD" text, then reports exposure. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;
    private boolean destroyed, exposed;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setBidECPM(int price) {}

    public void render() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (destroyed) return;
            TextView v = new TextView(getContext());
            v.setText("AD");
            removeAllViews();
            addView(v);
            listener.onRenderSuccess(this);
            // Exposure follows render on the next main-looper turn here, whether or not the view
            // is attached or visible, unlike the real SDK.
            main.post(() -> {
                if (destroyed || exposed) return;
                exposed = true;
                listener.onADExposure(this);
            });
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
