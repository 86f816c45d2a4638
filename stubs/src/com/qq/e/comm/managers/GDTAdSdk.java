/* Stand-in for the GDT (Ylh) ad SDK entry (com.qq.e.comm.managers.GDTAdSdk): start succeeds after init, no network. */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.UUID;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();
        void onStartFailed(Exception e);
    }

    /** Gives the buyer id and SDK info that go with a server-side bid. */
    public static final class Manager {
        private final String buyerId = UUID.randomUUID().toString();

        public String getBuyerId(Map<String, Object> extra) { return buyerId; }

        public String getSDKInfo(String posId) { return "appId=" + appId + "&posId=" + posId; }
    }

    private static final Manager MANAGER = new Manager();
    private static String appId;

    private GDTAdSdk() {}

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.isEmpty()) l.onStartFailed(new IllegalStateException("initWithoutStart not called"));
            else l.onStartSuccess();
        });
    }

    public static Manager getGDTAdManger() {
        return MANAGER;
    }
}
