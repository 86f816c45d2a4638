/* Stand-in for the WindMill banner transition directions (com.velrilio.sdk.banner.animation.TransitionDirection). */
package com.velrilio.sdk.banner.animation;

public enum TransitionDirection {
    RIGHT
}
