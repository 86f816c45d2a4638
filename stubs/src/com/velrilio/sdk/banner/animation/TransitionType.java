/* Stand-in for the WindMill banner transition kinds (com.velrilio.sdk.banner.animation.TransitionType). */
package com.velrilio.sdk.banner.animation;

public enum TransitionType {
    PUSH
}
