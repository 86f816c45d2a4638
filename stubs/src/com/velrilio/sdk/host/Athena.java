/*
 * Stand-in for the WindMill core host (com.velrilio.sdk.host.Athena). Its banner fills on the main
 * looper with a plain "AD" view and reports onAdShown the first time that view is seen on screen;
 * every REFRESH_MS it delivers a fresh view as an auto refresh while the refresh listener allows
 * one; no filters.
 */
package com.velrilio.sdk.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.velrilio.sdk.banner.WMBannerRefreshListener;
import com.velrilio.sdk.banner.WMBannerTransferListener;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMCustomMixedAdViewModel;
import com.velrilio.sdk.core.api.ad.banner.IWMBannerAd;
import com.velrilio.sdk.core.api.ad.base.IAdSlot;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.release.ActivityChannelFilterListModel;
import com.velrilio.sdk.release.AdSourceStatusListenerModel;
import com.velrilio.sdk.release.AutoLoadListenerModel;
import com.velrilio.sdk.release.CustomGroupModel;
import com.velrilio.sdk.release.FilterModel;
import java.util.Collections;
import java.util.List;

public final class Athena {
    /** eCPM the stand-in reports for every banner. */
    static final String ECPM = "100";
    /** Auto refresh interval; the tree's requests and config name none. */
    static final long REFRESH_MS = 30_000;

    private static final Athena INSTANCE = new Athena();
    private final ICore core = Banner::new;

    public static Athena getInstance() { return INSTANCE; }

    public ICore getCore() { return core; }

    static final class Banner implements IWMBannerAd {
        private IAdSlot slot;
        private Activity activity;
        private WMBannerTransferListener listener;
        private WMBannerRefreshListener refreshListener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable refresh = this::refresh;
        private View view;
        private AdInfo info;
        private boolean shown;

        @Override public void setAdSlot(IAdSlot s) { slot = s; }
        @Override public void setFilterModel(FilterModel m) {}
        @Override public void setCustomGroupModel(CustomGroupModel m) {}
        @Override public void setAdSourceStatusListener(AdSourceStatusListenerModel m) {}
        @Override public void setActivityChannelFilterList(ActivityChannelFilterListModel m) {}
        @Override public void setAutoLoadListener(AutoLoadListenerModel m) {}
        @Override public void setCustomMixedAdView(WMCustomMixedAdViewModel m) {}
        @Override public void setBannerAdListener(WMBannerTransferListener l) { listener = l; }
        @Override public void setBannerRefreshListener(WMBannerRefreshListener l) { refreshListener = l; }
        @Override public void setActivity(Activity a) { activity = a; }

        @Override
        public void loadAd() {
            String placementId = slot == null ? null : slot.getPlacementId();
            main.post(() -> {
                WMBannerTransferListener l = listener;
                if (l == null) return;
                if (activity == null) {
                    l.onAdLoadError(TBError.ERROR_ADN_LOAD, placementId);
                    return;
                }
                l.onAdLoadSuccess(fill(placementId), placementId);
                main.removeCallbacks(refresh);
                main.postDelayed(refresh, REFRESH_MS);
            });
        }

        private View fill(String placementId) {
            TextView v = new TextView(activity);
            v.setText("AD");
            view = v;
            info = new AdInfo(placementId, ECPM);
            shown = false;
            return v;
        }

        /** A fresh view while the banner view allows a refresh; the next try comes REFRESH_MS on. */
        private void refresh() {
            WMBannerTransferListener l = listener;
            if (l == null || info == null) return;
            if (refreshListener != null && refreshListener.isCanRefresh()) {
                View v = fill(info.getPlacementId());
                l.onAdAutoRefreshed(info, v);
            }
            main.postDelayed(refresh, REFRESH_MS);
        }

        @Override
        public void visibleChange(boolean visible, View v) {
            if (visible && v != null && v == view && !shown && listener != null) {
                shown = true;
                listener.onAdShown(info);
            }
        }

        @Override public boolean needInVisible(View v) { return false; }
        @Override public boolean unableAnimation(View v) { return false; }
        @Override public List<AdInfo> checkValidAdCaches() { return info == null ? Collections.emptyList() : Collections.singletonList(info); }
        @Override public boolean isReady() { return view != null; }
        @Override public AdInfo getAdInfo() { return info; }
        @Override public String getLoadFailMessages() { return ""; }

        @Override
        public void destroy() {
            main.removeCallbacks(refresh);
            view = null;
            info = null;
            listener = null;
        }
    }
}
