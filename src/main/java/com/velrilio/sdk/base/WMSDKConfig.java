/*
 * Holds SDK-wide settings behind IWMSDKConfig: identity, debug mode, waterfall filters,
 * per-placement groups and network filters, options, strategy assets and privacy flags. Most
 * setters store a value and log it under CONFIG_TAG. Privacy setters also forward the value to an
 * attached IPrivacyData with true, while setPrivateData replays all stored privacy values with
 * false, so values set before attaching are not lost. channel is static and shared by all
 * instances, and each constructor resets it to null.
 */
package com.velrilio.sdk.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMNetworkConfig;
import com.velrilio.sdk.WMNetworkInitListener;
import com.velrilio.sdk.WMWaterfallFilter;
import com.velrilio.sdk.WindMillConsentStatus;
import com.velrilio.sdk.WindMillUserAgeStatus;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.core.api.IPrivacyData;
import com.velrilio.sdk.core.api.IWMCustomController;
import com.velrilio.sdk.core.api.IWMFilter;
import com.velrilio.sdk.core.api.IWMSDKConfig;
import com.velrilio.sdk.release.NetworkInitListenerProxy;
import com.velrilio.sdk.release.SdkContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WMSDKConfig implements IWMSDKConfig {

    public static final String CONFIG_TAG = "config";

    public String appId;
    public String appType;
    /**
     * startTime, loadedTime and invokedTime are read and written only through getSt/setSt,
     * getLt/setLt and getIt/setIt.
     */
    public long startTime;
    public long loadedTime;
    public long invokedTime;
    public boolean debug = false;
    /**
     * Holds at most one placement entry, because setFilterNetworkFirmIdList clears the map before
     * each put.
     */
    public Map<String, List<String>> filterNetworkFirmIdMap = new HashMap<>();
    public List<IWMFilter> adFilters;
    public Map<String, Object> options;
    public Map<String, Map<String, String>> placementCustomGroup = new HashMap<>();
    public WMAdConfig adConfig;
    public IPrivacyData privateData;
    public boolean coppaStatus;
    public boolean adult = true;
    /**
     * Null means never set; isProgrammaticRecommendEnabled treats that as enabled.
     */
    public Boolean programmaticRecommend;
    public boolean personalizedAdvertising = true;
    public WMNetworkInitListener networkInitListener;
    public WindMillConsentStatus userGDPRConsentStatus = WindMillConsentStatus.UNKNOWN;
    public WindMillUserAgeStatus ageRestrictedStatus = WindMillUserAgeStatus.WindAgeRestrictedStatusUnknown;
    /**
     * The empty-string initializer is overwritten with null by every constructor, so setChannel
     * must be called after constructing, or getC returns null.
     */
    public static String channel = "";
    public String wxOpenAppId;
    public Map<String, Object> customGroup;
    public boolean supportMultiProcess;
    public int userAge;
    public WMNetworkConfig initNetworkConfig;
    public List<String> assetPathList;
    public String strategyAssetDir;
    public String extraConfig = "";

    public WMSDKConfig() {
        adFilters = new ArrayList<>();
        channel = null;
    }

    /**
     * No null or duplicate check; adding the same filter twice keeps two entries.
     */
    public void addFilter(IWMFilter filter) {
        LogFactory.getDebugger().d(CONFIG_TAG, () -> "addFilter: " + filter);
        adFilters.add(filter);
    }

    @Override
    public List<String> getStrategyAssetPaths() {
        if (TextUtils.isEmpty(strategyAssetDir)) {
            return null;
        }
        try {
            Context context = SdkContext.Holder.INSTANCE.context;
            if (context == null) {
                return null;
            }
            String[] list = context.getAssets().list(strategyAssetDir);
            if (list == null || list.length == 0) {
                return null;
            }
            List<String> pathList = new ArrayList<>();
            for (String s : list) {
                if (s.endsWith(".pb")) {
                    pathList.add(s);
                }
            }
            if (pathList.isEmpty()) {
                return null;
            }
            return pathList;
        } catch (Exception e) {
            LogFactory.getDebugger().e(() -> "getStrategyAssetPaths error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Each placement ID is matched exactly via equals against each filter's getPlacementID. An
     * exception anywhere is logged and ends the whole removal, and filters already removed stay
     * removed. A null or empty array does nothing.
     */
    public void removeFilterWithPlacementIds(String[] placementIds) {
        try {
            LogFactory.getDebugger().d(CONFIG_TAG, () -> "removeIdsFilters: " + (placementIds));
            if (placementIds != null && placementIds.length > 0) {
                for (String placementId : placementIds) {
                    // A fresh iterator is created for each ID. Removal goes through the iterator
                    // so the list can shrink while it is being walked.
                    Iterator<IWMFilter> filterIterator = adFilters.iterator();

                    while (filterIterator.hasNext()) {
                        WMWaterfallFilter filter = (WMWaterfallFilter) filterIterator.next();
                        if (filter != null && filter.getPlacementID().equals(placementId)) {
                            LogFactory.getDebugger().d(CONFIG_TAG, () -> "removeIdsFilter: " + placementId);
                            filterIterator.remove();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogFactory.getDebugger().e(() -> "removeIdsFilter: e " + e.getMessage());
        }

    }

    public void removeFilters() {
        LogFactory.getDebugger().d(CONFIG_TAG, () -> "removeFilters");
        adFilters.clear();
    }

    public WMAdConfig getAdConfig() {
        return this.adConfig;
    }

    @Override
    public List<IWMFilter> getAdFilters() {
        // Returns the live list, so changes made by callers change this config's filters.
        return adFilters;
    }

    @Override
    public IWMCustomController getCustomController() {
        // Null when no WMAdConfig has been set.
        if (this.adConfig != null) {
            return this.adConfig.getCustomController();
        }
        return null;
    }

    @Override
    public String getAppId() {
        return this.appId;
    }

    @Override
    public String getAppType() {
        return this.appType;
    }

    @Override
    public long getSt() {
        return startTime;
    }

    @Override
    public void setSt(long st) {
        this.startTime = st;
    }

    @Override
    public long getLt() {
        return loadedTime;
    }

    @Override
    public void setLt(long lt) {
        this.loadedTime = lt;
    }

    @Override
    public long getIt() {
        return invokedTime;
    }

    @Override
    public void setIt(long it) {
        this.invokedTime = it;
    }

    @Override
    public boolean isDebug() {
        return this.debug;
    }

    @Override
    public String getC() {
        return channel;
    }


    @Override
    public Map<String, List<String>> getFilterNetworkFirmIdMap() {
        return this.filterNetworkFirmIdMap;
    }

    @Override
    public Map<String, Object> getOptions() {
        return this.options;
    }

    @Override
    public Map<String, Map<String, String>> getPlacementCustomGroup() {
        return this.placementCustomGroup;
    }

    @Override
    public boolean getCoppaStatus() {
        return coppaStatus;
    }

    @Override
    public boolean isAdult() {
        return this.adult;
    }

    @Override
    public boolean isProgrammaticRecommendSet() {
        // Tells an explicit setting apart from the default, which isProgrammaticRecommendEnabled
        // reports as true.
        return programmaticRecommend != null;
    }

    @Override
    public boolean isProgrammaticRecommendEnabled() {
        if (this.programmaticRecommend != null) {
            return this.programmaticRecommend;
        }
        return true;
    }

    @Override
    public WindMillUserAgeStatus getIsAgeRestrictedUser() {
        return this.ageRestrictedStatus;
    }

    @Override
    public WindMillConsentStatus getGdprConsent() {
        return this.userGDPRConsentStatus;
    }

    @Override
    public WMNetworkInitListener getNetworkInitListener() {
        return this.networkInitListener;
    }

    @Override
    public boolean isPersonalizedAdEnabled() {
        return this.personalizedAdvertising;
    }

    @Override
    public String getWxOpenAppId() {
        return wxOpenAppId;
    }

    @Override
    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    @Override
    public int getUserAge() {
        return userAge;
    }

    @Override
    public String getEC() {
        return extraConfig;
    }

    @Override
    public Map<String, Object> getCustomGroup() {
        return customGroup;
    }

    /**
     * An empty or null ID is ignored, and a null map removes the placement's entry. The map is
     * stored by reference, not copied.
     */
    public void setPlacementCustomGroup(String placementId, Map<String, String> map) {

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setPlacementCustomGroup: " + (placementId + " " + map));

        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        if (map != null) {
            placementCustomGroup.put(placementId, map);
        } else {
            placementCustomGroup.remove(placementId);
        }
    }

    /**
     * The field is updated before forwarding, so it holds the new value even with no IPrivacyData
     * attached.
     */
    public void setAdult(boolean adult) {
        this.adult = adult;
        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setAdult: " + adult);
        if (this.privateData != null) {
            this.privateData.setAdult(adult, true);
        }
    }

    public void setProgrammaticRecommendOn(boolean programmaticRecommend) {
        this.programmaticRecommend = programmaticRecommend;

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setProgrammaticRecommendOn: " + (programmaticRecommend));

        if (this.privateData != null) {
            this.privateData.setProgrammaticRecommendOn(programmaticRecommend, true);
        }
    }

    public void setPersonalizedAdvertisingOn(boolean personalizedAdvertisingOn) {
        this.personalizedAdvertising = personalizedAdvertisingOn;
        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setPersonalizedAdvertisingOn: " + (personalizedAdvertisingOn));
        if (this.privateData != null) {
            this.privateData.setPersonalizedAdvertisingOn(personalizedAdvertisingOn, true);
        }
    }

    /**
     * The field is set first. With IPrivacyData attached, a null status then throws at getValue.
     */
    public void setIsAgeRestrictedUser(WindMillUserAgeStatus userAgeStatus) {

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setIsAgeRestrictedUser: " + (userAgeStatus));

        this.ageRestrictedStatus = userAgeStatus;
        if (this.privateData != null) {
            this.privateData.setAge_restricted(userAgeStatus.getValue(), true);
        }
    }

    /**
     * Same order as setIsAgeRestrictedUser: with IPrivacyData attached, a null consent is stored
     * and then throws at getValue.
     */
    public void setUserGDPRConsentStatus(WindMillConsentStatus consent) {
        this.userGDPRConsentStatus = consent;

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setUserGDPRConsentStatus: " + (consent));

        if (this.privateData != null) {
            this.privateData.setGDPRConsentStatus(consent.getValue(), true);
        }
    }

    /**
     * Passing null detaches, after which setters only store values. A non-null object receives all
     * six current values with false, unlike the setters, which pass true.
     */
    @Override
    public void setPrivateData(IPrivacyData privateData) {
        this.privateData = privateData;
        if (this.privateData != null) {
            this.privateData.setAdult(this.adult, false);
            this.privateData.setAge_restricted(this.ageRestrictedStatus.getValue(), false);
            this.privateData.setGDPRConsentStatus(this.userGDPRConsentStatus.getValue(), false);
            this.privateData.setUserAge(userAge, false);
            this.privateData.setPersonalizedAdvertisingOn(this.personalizedAdvertising, false);
            // Goes through isProgrammaticRecommendEnabled, so an unset value is sent as true.
            this.privateData.setProgrammaticRecommendOn(this.isProgrammaticRecommendEnabled(), false);
        }
    }

    public void setAdConfig(WMAdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * Switches the logger's debug mode at Log.DEBUG level before storing the flag.
     */
    public void setDebug(boolean debug) {
        LogFactory.getLogger().setDebugMode(debug, Log.DEBUG);
        this.debug = debug;
    }

    /**
     * Static, so it changes the value getC returns for every instance.
     */
    public static void setChannel(String channel) {
        WMSDKConfig.channel = channel;
    }


    public void setCoppa(boolean status) {
        this.coppaStatus = status;
    }

    /**
     * The whole map is cleared first. For example, setting "p1" and then "p2" leaves only "p2". A
     * null placement ID is accepted as a key.
     */
    public void setFilterNetworkFirmIdList(String placementId, List<String> networkFirmIds) {

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setFilterNetworkFirmIdList: " + (placementId + " " + networkFirmIds));

        filterNetworkFirmIdMap.clear();
        filterNetworkFirmIdMap.put(placementId, networkFirmIds);
    }

    /**
     * Copies into a new HashMap, so later edits to the caller's map are not seen. A null argument
     * gives an empty map; options stays null only if this is never called.
     */
    public void setOptions(Map<String, Object> options) {

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setOptions: " + (options));

        if (options != null) {
            this.options = new HashMap<>(options);
        } else {
            this.options = new HashMap<>();
        }
    }

    /**
     * Same copy rule as setOptions. The raw Map parameter means entries are not type-checked.
     */
    public void setCustomGroup(Map customGroup) {

        LogFactory.getDebugger().d(CONFIG_TAG, () -> "setCustomGroup: " + (customGroup));

        if (customGroup != null) {
            this.customGroup = new HashMap<>(customGroup);
        } else {
            this.customGroup = new HashMap<>();
        }
    }

    public void setInitNetworkConfig(WMNetworkConfig initNetworkConfig) {
        this.initNetworkConfig = initNetworkConfig;
    }

    /**
     * Always stores a NetworkInitListenerProxy, even for a null listener, so
     * getNetworkInitListener returns non-null after any call.
     */
    public void setNetworkInitListener(WMNetworkInitListener initListener) {
        this.networkInitListener = new NetworkInitListenerProxy(initListener);
    }

    public void setWxOpenAppId(String wxOpenAppId) {
        this.wxOpenAppId = wxOpenAppId;
    }

    @Override
    public WMNetworkConfig getInitNetworkConfig() {
        return initNetworkConfig;
    }

    public void setSupportMultiProcess(boolean supportMultiProcess) {
        this.supportMultiProcess = supportMultiProcess;
    }

    /**
     * No range check. The age is stored and forwarded with true if IPrivacyData is attached.
     */
    public void setUserAge(int age) {
        this.userAge = age;
        if (this.privateData != null) {
            this.privateData.setUserAge(age, true);
        }
    }

    /**
     * Read by getStrategyAssetPaths each time it is called, so a change takes effect on the next
     * listing.
     */
    public void setStrategyAssetDir(String dir) {
        strategyAssetDir = dir;
    }

    @Override
    public String getStrategyAssetDir() {
        return strategyAssetDir;
    }
}
