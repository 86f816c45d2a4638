/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the app's answer to unlockFlowStart. */
package com.bytedance.sdk.djx.model;

public class DJXDramaUnlockInfo {
    /** episodes to unlock from the locked one on; read by the detail widget */
    public final int lockSet;
    public final boolean cancelUnlock;

    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean hasMember,
                              String orderParams, boolean cancelUnlock, DJXUnlockModeType modeType) {
        this.lockSet = lockSet;
        this.cancelUnlock = cancelUnlock;
    }
}
