/* Stand-in for the WindMill banner's out-animation listener (com.velrilio.sdk.banner.RemoveViewAnimationListener): removes the old view when it ends. */
package com.velrilio.sdk.banner;

import android.view.View;
import android.view.animation.Animation;

public class RemoveViewAnimationListener implements Animation.AnimationListener {
    private final WMAdViewImpl parent;
    private final Runnable remove;

    public RemoveViewAnimationListener(WMAdViewImpl parent, View oldView, Runnable remove) {
        this.parent = parent;
        this.remove = remove;
    }

    @Override public void onAnimationStart(Animation a) {}
    @Override public void onAnimationRepeat(Animation a) {}

    /** Posted: a view cannot leave its parent while the parent is drawing it. */
    @Override
    public void onAnimationEnd(Animation a) {
        parent.post(remove);
    }
}
