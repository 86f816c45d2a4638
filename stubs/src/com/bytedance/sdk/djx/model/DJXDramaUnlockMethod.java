/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): unlock method. */
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockMethod { METHOD_AD }
