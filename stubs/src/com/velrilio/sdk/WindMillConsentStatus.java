/* Stand-in for the WindMill GDPR consent status (com.velrilio.sdk.WindMillConsentStatus). */
package com.velrilio.sdk;

public enum WindMillConsentStatus {
    UNKNOWN(0);

    private final int value;

    WindMillConsentStatus(int value) { this.value = value; }

    public int getValue() { return value; }
}
