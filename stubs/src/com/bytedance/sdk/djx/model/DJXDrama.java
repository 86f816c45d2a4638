/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): a drama as the service and widgets hand it out. */
package com.bytedance.sdk.djx.model;

public class DJXDrama {
    public long id;
    public String title;
    public String coverImage;
    public String type;
    /** episode (1-based) last played or favourited; 0 when none */
    public int index;
    public int total;
    /** 0 finished, 1 ongoing */
    public int status;
    public int favoriteCount;
    public long createTime;
    /** highest episode unlocked through the unlock flow; 0 when none */
    public int unlockIndex;
}
