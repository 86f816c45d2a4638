/* Stand-in for the Kuaishou ad SDK entry (com.kwad.sdk.api.KsAdSDK): init and start succeed on the main looper, no network. */
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class KsAdSDK {
    private static SdkConfig config;
    private static KsLoadManager loadManager;

    private KsAdSDK() {}

    public static void init(Context context, SdkConfig cfg) {
        config = cfg;
        loadManager = new KsLoadManager();
        if (cfg.initCallback != null) post(cfg.initCallback::onSuccess);
    }

    public static void start() {
        SdkConfig cfg = config;
        if (cfg == null || cfg.startCallback == null) return;
        post(cfg.startCallback::onSuccess);
    }

    /** Null before init. */
    public static KsLoadManager getLoadManager() {
        return loadManager;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
