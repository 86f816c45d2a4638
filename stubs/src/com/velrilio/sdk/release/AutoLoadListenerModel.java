/* Stand-in for the WindMill auto-load listener holder (com.velrilio.sdk.release.AutoLoadListenerModel); the tree sets it under both names. */
package com.velrilio.sdk.release;

import com.velrilio.sdk.base.WMAutoAdLoadListener;

public class AutoLoadListenerModel {
    public WMAutoAdLoadListener listener;

    public void setListener(WMAutoAdLoadListener l) { listener = l; }
    public void setAutoLoadListener(WMAutoAdLoadListener l) { listener = l; }
}
