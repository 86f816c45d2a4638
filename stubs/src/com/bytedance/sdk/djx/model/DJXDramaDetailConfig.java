/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): detail player settings. */
package com.bytedance.sdk.djx.model;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

public class DJXDramaDetailConfig {
    /** episodes free to watch; read by the detail widget with the listeners */
    public final int freeSet;
    public final IDJXDramaUnlockListener unlockListener;
    public IDJXDramaListener dramaListener;

    private DJXDramaDetailConfig(int freeSet, IDJXDramaUnlockListener unlockListener) {
        this.freeSet = freeSet;
        this.unlockListener = unlockListener;
    }

    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener l) {
        return new DJXDramaDetailConfig(freeSet, l);
    }

    public DJXDramaDetailConfig listener(IDJXDramaListener l) { dramaListener = l; return this; }
}
