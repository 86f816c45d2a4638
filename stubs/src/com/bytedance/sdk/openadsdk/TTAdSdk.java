/* Stand-in for the CSJ ad SDK entry (com.bytedance.sdk.openadsdk.TTAdSdk): init and start succeed, no network. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    /** The ad manager; it only makes loaders. */
    public static final class Manager {
        public TTAdNative createAdNative(Context context) {
            return new TTAdNative(context);
        }
    }

    private static final Manager MANAGER = new Manager();
    private static TTAdConfig config;

    private TTAdSdk() {}

    public static void init(Context context, TTAdConfig cfg) {
        config = cfg;
    }

    /** Answers on the main looper: success once init has been given a config. */
    public static void start(Callback cb) {
        post(() -> {
            if (config == null) cb.fail(4000, "init not called");
            else cb.success();
        }, 0);
    }

    public static Manager getAdManager() {
        return MANAGER;
    }

    static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
