/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): detail player events; every method is optional. */
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public abstract class IDJXDramaListener {
    /** position is 0-based; the map carries drama_id, title, cover_image, index (1-based), total */
    public void onDJXPageChange(int position, Map<String, Object> map) {}
    public void onDJXVideoPlay(Map<String, Object> map) {}
    public void onDJXVideoCompletion(Map<String, Object> map) {}
    public void onDJXVideoOver(Map<String, Object> map) {}
    public void onDramaSwitch(Map<String, Object> map) {}
    public void onDJXClose() {}
    public void onUnlockDialogAction(String action, Map<String, Object> map) {}
    /** playback position of the episode in ms */
    public void onDurationChange(long current) {}
}
