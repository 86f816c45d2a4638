/*
 * Holds the per-ad state that is handed to an IWMBaseAd implementation: an ad slot built from a
 * WindMillAdRequest, and six holder models that the constructor creates once. bindAd passes the
 * current slot and the same holder objects (not copies) to the instance. Because of this,
 * applyRequest has to run before bindAd for the slot to reach it. destroy empties each holder and
 * drops the instance reference, but keeps the holder objects themselves.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.core.api.ad.base.IAdSlot;
import com.velrilio.sdk.core.api.ad.base.IWMBaseAd;
import com.velrilio.sdk.release.ActivityChannelFilterListModel;
import com.velrilio.sdk.release.AdSourceStatusListenerModel;
import com.velrilio.sdk.release.AutoLoadListenerModel;
import com.velrilio.sdk.release.CustomGroupModel;
import com.velrilio.sdk.release.FilterModel;

public abstract class WMBaseAd {

    public IWMBaseAd adInstance;

    public IAdSlot adSlot;

    public final FilterModel filterModel;

    public final AdSourceStatusListenerModel adSourceStatusListener;

    public final ActivityChannelFilterListModel activityChannelFilterList;

    public final CustomGroupModel customGroupModel;

    public final AutoLoadListenerModel autoLoadListener;

    public final WMCustomMixedAdViewModel customMixedAdView;

    /**
     * A null request leaves any earlier adSlot unchanged. A later call replaces the field only, so
     * an instance that was already bound keeps the slot it was given.
     */
    public void applyRequest(WindMillAdRequest adRequest) {
        if (adRequest != null) {
            this.adSlot = WMAdSlot.from(adRequest);
        }
    }

    public WMBaseAd() {
        filterModel = new FilterModel();
        adSourceStatusListener = new AdSourceStatusListenerModel();
        activityChannelFilterList = new ActivityChannelFilterListModel();
        customGroupModel = new CustomGroupModel();
        autoLoadListener = new AutoLoadListenerModel();
        customMixedAdView = new WMCustomMixedAdViewModel();
    }

    /**
     * There is no null check. A null argument is stored and then throws a NullPointerException at
     * the setAdSlot call.
     */
    public void bindAd(IWMBaseAd adInstance) {
        this.adInstance = adInstance;
        adInstance.setAdSlot(this.adSlot);
        adInstance.setFilterModel(filterModel);
        adInstance.setCustomGroupModel(customGroupModel);
        adInstance.setAdSourceStatusListener(adSourceStatusListener);
        adInstance.setActivityChannelFilterList(activityChannelFilterList);
        adInstance.setAutoLoadListener(autoLoadListener);
        adInstance.setCustomMixedAdView(customMixedAdView);
    }

    /**
     * Delegates to this() first so that the holder models exist before applyRequest runs.
     */
    public WMBaseAd(WindMillAdRequest adRequest) {
        this();
        applyRequest(adRequest);
    }

    /**
     * Every field checked here is final and assigned in the constructor, so every branch runs.
     * Holders are cleared rather than replaced, so any code still holding these objects sees them
     * emptied.
     */
    public void destroy() {
        if (filterModel != null) {
            filterModel.setFilter(null);
        }
        if (adSourceStatusListener != null) {
            adSourceStatusListener.setListener(null);
        }
        if (autoLoadListener != null) {
            autoLoadListener.setListener(null);
        }
        if (activityChannelFilterList != null) {
            activityChannelFilterList.setFilterList(null);
        }
        if (customGroupModel != null) {
            customGroupModel.setCustomGroup(null);
        }
        if (customMixedAdView != null) {
            customMixedAdView.setCustomMixAdView(null);
        }
        adInstance = null;
    }
}
