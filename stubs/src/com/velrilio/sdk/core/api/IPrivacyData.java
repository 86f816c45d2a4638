/* Stand-in for the WindMill privacy sink (com.velrilio.sdk.core.api.IPrivacyData). */
package com.velrilio.sdk.core.api;

public interface IPrivacyData {
    void setAdult(boolean adult, boolean changed);
    void setProgrammaticRecommendOn(boolean on, boolean changed);
    void setPersonalizedAdvertisingOn(boolean on, boolean changed);
    void setAge_restricted(int status, boolean changed);
    void setGDPRConsentStatus(int status, boolean changed);
    void setUserAge(int age, boolean changed);
}
