/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): a player or home widget; its fragment is what the host shows. */
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {
    /** null when the widget has nothing to show (unknown drama) */
    Fragment getFragment();
    android.app.Fragment getFragment2();
    /** 1-based episode */
    int getCurrentDramaIndex();
    void setCurrentDramaIndex(int index);
    void setSpeedPlay(float speed, DJXPlaySpeedScope scope);
    /** false when the widget handled the back press itself */
    boolean canBackPress();
    void destroy();
}
