/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): playback speed scope. */
package com.bytedance.sdk.djx;

public enum DJXPlaySpeedScope { DJX_VIDEO_SPEED_SCOPE_DRAMA }
