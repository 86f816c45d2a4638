/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): unlock mode type. */
package com.bytedance.sdk.djx.model;

public enum DJXUnlockModeType { UNLOCKTYPE_DEFAULT }
