/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): home widget settings. */
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDramaHomeParams {
    public final DJXDramaDetailConfig config;
    public boolean showBack;
    public IDJXDramaHomeListener homeListener;

    private DJXWidgetDramaHomeParams(DJXDramaDetailConfig config) { this.config = config; }

    public static DJXWidgetDramaHomeParams obtain(DJXDramaDetailConfig config) { return new DJXWidgetDramaHomeParams(config); }

    public DJXWidgetDramaHomeParams showBackBtn(boolean show) { showBack = show; return this; }

    public DJXWidgetDramaHomeParams listener(IDJXDramaHomeListener l) { homeListener = l; return this; }
}
