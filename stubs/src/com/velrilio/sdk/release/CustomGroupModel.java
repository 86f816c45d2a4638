/* Stand-in for the WindMill custom group holder (com.velrilio.sdk.release.CustomGroupModel). */
package com.velrilio.sdk.release;

import java.util.Map;

public class CustomGroupModel {
    public Map<String, String> customGroup;

    public void setCustomGroup(Map<String, String> g) { customGroup = g; }
}
