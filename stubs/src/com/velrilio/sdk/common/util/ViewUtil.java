/* Stand-in for the WindMill view helpers (com.velrilio.sdk.common.util.ViewUtil). */
package com.velrilio.sdk.common.util;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtil {
    private ViewUtil() {}

    public static void removeChildFromParent(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /** Shown on screen: attached, it and every ancestor VISIBLE. */
    public static boolean isVisible(View v) {
        return v != null && v.isShown();
    }
}
