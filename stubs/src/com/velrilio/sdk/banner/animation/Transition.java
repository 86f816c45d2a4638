/* Stand-in for the WindMill banner transition (com.velrilio.sdk.banner.animation.Transition): an out and an in animation. */
package com.velrilio.sdk.banner.animation;

import android.view.animation.Animation;

public class Transition {
    private final Animation out, in;

    Transition(Animation out, Animation in) {
        this.out = out;
        this.in = in;
    }

    public Animation getOutAnimation() { return out; }
    public Animation getInAnimation() { return in; }
}
