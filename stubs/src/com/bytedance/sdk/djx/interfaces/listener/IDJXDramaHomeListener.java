/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): home widget events. */
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.model.DJXDrama;
import java.util.Map;

public abstract class IDJXDramaHomeListener {
    public void onItemClick(DJXDrama drama, Map<String, Object> map) {}
}
