/*
 * Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the home widget, an androidx Fragment
 * listing the catalog. A tap on a drama reaches IDJXDramaHomeListener.onItemClick and opens a detail player
 * inside, built on the same detail config; back closes that player first.
 */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.Fragment;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

/**
 * Builds the list from Catalog.all() each time the view is created, so each row shows the playing
 * state of that moment. A tap first closes and destroys any player that is already open. It then
 * opens the drama at its listed episode, or at episode 1 when there is none, as a child fragment
 * in the root, and hides the list. The speed last set is kept and handed to each new player.
 */
public class DJXDramaHomeWidget extends Fragment implements IDJXWidget {
    private DJXWidgetDramaHomeParams params;
    private DJXDramaDetailWidget open;
    private FrameLayout root;
    private View list;
    private float speed = 1f;

    static DJXDramaHomeWidget of(DJXWidgetDramaHomeParams p) {
        DJXDramaHomeWidget w = new DJXDramaHomeWidget();
        w.params = p;
        return w;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = inflater.getContext();
        root = new FrameLayout(c);
        root.setId(View.generateViewId());
        root.setBackgroundColor(Color.BLACK);
        if (params == null) return root;
        LinearLayout items = new LinearLayout(c);
        items.setOrientation(LinearLayout.VERTICAL);
        if (params.showBack) items.addView(DJXDramaDetailWidget.button(c, "‹ 返回",
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed()));
        for (DJXDrama d : Catalog.I.all()) {
            String line = d.title + " · " + d.type + " · " + (d.status == 0 ? "全" : "更新至") + d.total + "集";
            items.addView(DJXDramaDetailWidget.button(c, line, v -> openDrama(d)));
        }
        ScrollView scroll = new ScrollView(c);
        scroll.addView(items);
        root.addView(scroll);
        list = scroll;
        return root;
    }

    private void openDrama(DJXDrama d) {
        int ep = Math.max(1, d.index);
        if (params.homeListener != null) params.homeListener.onItemClick(d, DJXDramaDetailWidget.map(d, ep));
        closeDrama();
        open = DJXDramaDetailWidget.of(DJXWidgetDramaDetailParams.obtain(d.id, ep, params.config));
        open.setSpeedPlay(speed, DJXPlaySpeedScope.DJX_VIDEO_SPEED_SCOPE_DRAMA);
        open.onClose = this::closeDrama;
        list.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction().replace(root.getId(), open).commitNowAllowingStateLoss();
    }

    private void closeDrama() {
        if (open == null) return;
        open.destroy();
        getChildFragmentManager().beginTransaction().remove(open).commitNowAllowingStateLoss();
        open = null;
        list.setVisibility(View.VISIBLE);
    }

    @Override public Fragment getFragment() { return this; }

    @Override public android.app.Fragment getFragment2() { return null; }

    @Override public int getCurrentDramaIndex() { return open == null ? 0 : open.getCurrentDramaIndex(); }

    @Override public void setCurrentDramaIndex(int index) { if (open != null) open.setCurrentDramaIndex(index); }

    @Override public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) {
        this.speed = speed;
        if (open != null) open.setSpeedPlay(speed, scope);
    }

    @Override public boolean canBackPress() {
        if (open == null) return true;
        closeDrama();
        return false;
    }

    @Override public void destroy() { if (open != null) open.destroy(); }
}
