/* Stand-in for the WindMill banner animation maker (com.velrilio.sdk.banner.animation.AnimationFactory): the one push to the right: the old view slides out, the new one in. */
package com.velrilio.sdk.banner.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class AnimationFactory {
    private AnimationFactory() {}

    public static Transition create(TransitionType type, int durationMs, TransitionDirection direction) {
        return new Transition(slide(0f, 1f, durationMs), slide(-1f, 0f, durationMs));
    }

    private static Animation slide(float fromX, float toX, int durationMs) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        a.setDuration(durationMs);
        return a;
    }
}
