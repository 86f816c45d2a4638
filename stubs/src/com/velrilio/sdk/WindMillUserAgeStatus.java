/* Stand-in for the WindMill age restriction status (com.velrilio.sdk.WindMillUserAgeStatus). */
package com.velrilio.sdk;

public enum WindMillUserAgeStatus {
    WindAgeRestrictedStatusUnknown(0);

    private final int value;

    WindMillUserAgeStatus(int value) { this.value = value; }

    public int getValue() { return value; }
}
