/* Stand-in for the GDT native express ad loader (com.qq.e.ads.nativ.NativeExpressAD): a load fills on the main looper. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.comm.util.AdError;
import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> ads);
        void onRenderSuccess(NativeExpressADView ad);
        void onRenderFail(NativeExpressADView ad);
        void onADExposure(NativeExpressADView ad);
        void onADClicked(NativeExpressADView ad);
        void onADClosed(NativeExpressADView ad);
        void onADLeftApplication(NativeExpressADView ad);
        void onNoAD(AdError error);
    }

    private final Context context;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener, String token) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAD(int count) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<NativeExpressADView> ads = new ArrayList<>();
            // A count of zero or less still yields one view, and onNoAD is never called here,
            // unlike the real SDK, which can report no fill.
            for (int i = 0; i < Math.max(1, count); i++) ads.add(new NativeExpressADView(context, listener));
            listener.onADLoaded(ads);
        });
    }
}
