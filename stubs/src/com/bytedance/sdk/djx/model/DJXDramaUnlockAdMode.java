/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): unlock ad mode. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode { MODE_SPECIFIC }
