/* Stand-in for the WindMill settings interface (com.velrilio.sdk.core.api.IWMSDKConfig) that the tree's WMSDKConfig implements. */
package com.velrilio.sdk.core.api;

import com.velrilio.sdk.WMNetworkConfig;
import com.velrilio.sdk.WMNetworkInitListener;
import com.velrilio.sdk.WindMillConsentStatus;
import com.velrilio.sdk.WindMillUserAgeStatus;
import java.util.List;
import java.util.Map;

public interface IWMSDKConfig {
    List<String> getStrategyAssetPaths();
    List<IWMFilter> getAdFilters();
    IWMCustomController getCustomController();
    String getAppId();
    String getAppType();
    long getSt();
    void setSt(long st);
    long getLt();
    void setLt(long lt);
    long getIt();
    void setIt(long it);
    boolean isDebug();
    String getC();
    Map<String, List<String>> getFilterNetworkFirmIdMap();
    Map<String, Object> getOptions();
    Map<String, Map<String, String>> getPlacementCustomGroup();
    boolean getCoppaStatus();
    boolean isAdult();
    boolean isProgrammaticRecommendSet();
    boolean isProgrammaticRecommendEnabled();
    WindMillUserAgeStatus getIsAgeRestrictedUser();
    WindMillConsentStatus getGdprConsent();
    WMNetworkInitListener getNetworkInitListener();
    boolean isPersonalizedAdEnabled();
    String getWxOpenAppId();
    boolean isSupportMultiProcess();
    int getUserAge();
    String getEC();
    Map<String, Object> getCustomGroup();
    void setPrivateData(IPrivacyData privacyData);
    WMNetworkConfig getInitNetworkConfig();
    String getStrategyAssetDir();
}
