/*
 * Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the detail player widget, an androidx
 * Fragment. An episode "plays" on a main-looper timer (EPISODE_MS at speed 1) in a plain view that shows the
 * drama title and episode. It reports page changes, plays, position, completion and over to the
 * IDJXDramaListener and moves on to the next episode after a completion. An episode past the free count and
 * the unlocked episodes is locked: it runs the unlock flow, unlockFlowStart -> onConfirm -> showCustomAd ->
 * onRewardVerify -> episodes unlocked -> unlockFlowEnd, and then plays.
 */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener.UnlockErrorStatus;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one episode index and a position in milliseconds. While playing() holds, the tick runnable
 * adds TICK_MS times the speed to the position: the widget must be started, resumed, not paused or
 * destroyed, and the episode must be unlocked and not yet at EPISODE_MS. At speed 2 each tick adds
 * 2000 ms, so an episode ends after 15 ticks. A speed of zero or less becomes 1. Each change of
 * state goes through schedule(), which removes a pending tick before it posts one. Each unlock
 * flow gets a new flowId, and each posted step checks open(id) first, so a flow that was replaced
 * or ended, or that outlived the widget, does nothing. A verified reward unlocks every episode
 * through ep + lockSet - 1, with at least one episode unlocked: episode 5 with lockSet 3 unlocks
 * through 7.
 */
public class DJXDramaDetailWidget extends Fragment implements IDJXWidget {
    static final long EPISODE_MS = 30_000L, TICK_MS = 1_000L, NEXT_MS = 300L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private DJXWidgetDramaDetailParams params;
    private DJXDrama drama;
    private IDJXDramaListener listener;
    private int index = 1;
    private long pos;
    private float speed = 1f;
    private boolean resumed, paused, started, destroyed;
    /** the open unlock flow: its number and episode (0: none), and whether the app answered it */
    private int flowId, flowEp;
    private boolean flowConfirmed;
    private DJXPlayerView player;
    private TextView favBtn;
    /** set by the home widget to close this player */
    Runnable onClose;

    static DJXDramaDetailWidget of(DJXWidgetDramaDetailParams p) {
        DJXDramaDetailWidget w = new DJXDramaDetailWidget();
        w.params = p;
        w.drama = Catalog.I.drama(p.dramaId, 0);
        w.listener = p.config.dramaListener != null ? p.config.dramaListener : new IDJXDramaListener() {};
        if (w.drama != null) w.index = w.clamp(p.index);
        return w;
    }

    static Map<String, Object> map(DJXDrama d, int ep) {
        Map<String, Object> m = new HashMap<>();
        m.put("drama_id", d.id);
        m.put("title", d.title);
        m.put("cover_image", d.coverImage);
        m.put("index", ep);
        m.put("total", d.total);
        return m;
    }

    static TextView button(Context c, String text, View.OnClickListener l) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setPadding(24, 24, 24, 24);
        t.setOnClickListener(l);
        return t;
    }

    private int clamp(int ep) { return Math.max(1, Math.min(ep, drama.total)); }

    private boolean locked(int ep) { return ep > Math.max(params.config.freeSet, Catalog.I.unlocked(drama.id)); }

    private DJXDrama dramaAt(int ep) { return Catalog.I.drama(drama.id, ep); }

    // The view.

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = inflater.getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);
        if (drama == null) return root;
        LinearLayout bar = new LinearLayout(c);
        bar.addView(button(c, "‹ 返回", v -> {
            listener.onDJXClose();
            if (onClose != null) onClose.run();
        }));
        favBtn = button(c, "", v -> {
            Catalog.I.favor(drama.id, index, !Catalog.I.favored(drama.id));
            show();
        });
        bar.addView(favBtn);
        root.addView(bar);
        player = new DJXPlayerView(c, this);
        root.addView(player, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        show();
        return root;
    }

    private void show() {
        if (player == null) return;
        String state = locked(index) ? "未解锁" : pos >= EPISODE_MS ? "已播完" : playing() ? "播放中" : "已暂停";
        player.setText(drama.title + "\n第" + index + "集 / 共" + drama.total + "集\n" + state + " " + pos / 1000 + "s");
        favBtn.setText(Catalog.I.favored(drama.id) ? "已收藏" : "收藏");
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        if (drama == null || destroyed) return;
        if (started) { schedule(); return; }
        started = true;
        listener.onDramaSwitch(map(drama, index));
        enter();
    }

    @Override public void onPause() {
        resumed = false;
        main.removeCallbacks(tick);
        show();
        super.onPause();
    }

    @Override public void onDestroyView() {
        player = null;
        favBtn = null;
        super.onDestroyView();
    }

    // Playback.

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing()) return;
            pos = Math.min(EPISODE_MS, pos + (long) (TICK_MS * speed));
            listener.onDurationChange(pos);
            if (pos < EPISODE_MS) main.postDelayed(this, TICK_MS); else completed();
            show();
        }
    };

    private boolean playing() { return started && resumed && !paused && !destroyed && pos < EPISODE_MS && !locked(index); }

    private void schedule() {
        main.removeCallbacks(tick);
        if (playing()) main.postDelayed(tick, TICK_MS);
        show();
    }

    private void completed() {
        Map<String, Object> m = map(drama, index);
        listener.onDJXVideoCompletion(m);
        listener.onDJXVideoOver(m);
        int done = index;
        if (done < drama.total) main.postDelayed(() -> {
            if (!destroyed && index == done && pos >= EPISODE_MS) go(done + 1);
        }, NEXT_MS);
    }

    /** Moves to [ep] from its start; the same episode is left as it is. */
    private void go(int ep) {
        ep = clamp(ep);
        if (ep == index) return;
        index = ep;
        pos = 0;
        paused = false;
        if (!started) { show(); return; }
        listener.onDJXPageChange(ep - 1, map(drama, ep));
        if (index == ep) enter();
    }

    /** Plays the current episode, or opens the unlock flow when it is locked. */
    private void enter() {
        if (locked(index)) startFlow();
        else {
            Catalog.I.played(drama.id, index);
            listener.onDJXVideoPlay(map(drama, index));
        }
        schedule();
    }

    void pausePlay() {
        paused = true;
        main.removeCallbacks(tick);
        show();
    }

    void startPlay() {
        boolean was = paused;
        paused = false;
        if (was) schedule();
    }

    // The unlock flow. One flow at a time; one the app has not answered yet gives way to a new lock.

    private void startFlow() {
        IDJXDramaUnlockListener u = params.config.unlockListener;
        if (u == null || (flowEp != 0 && flowConfirmed)) return;
        int id = ++flowId, ep = index;
        flowEp = ep;
        flowConfirmed = false;
        main.post(() -> {
            if (open(id)) u.unlockFlowStart(dramaAt(ep), info -> confirmed(u, id, ep, info), map(drama, ep));
        });
    }

    private boolean open(int id) { return !destroyed && id == flowId && flowEp != 0; }

    private void confirmed(IDJXDramaUnlockListener u, int id, int ep, DJXDramaUnlockInfo info) {
        if (!open(id) || flowConfirmed) return;
        flowConfirmed = true;
        if (info == null || info.cancelUnlock) {
            listener.onUnlockDialogAction("cancel", map(drama, ep));
            ended(u, ep, UnlockErrorStatus.USER_CANCEL);
            return;
        }
        int lock = Math.max(1, info.lockSet);
        main.post(() -> {
            if (open(id)) u.showCustomAd(dramaAt(ep), new IDJXDramaUnlockListener.CustomAdCallback() {
                @Override public void onRewardVerify(DJXRewardAdResult result) {
                    boolean ok = result != null && result.verified;
                    main.post(() -> {
                        if (!open(id)) return;
                        if (ok) Catalog.I.unlock(drama.id, ep - 1 + lock);
                        ended(u, ep, ok ? null : UnlockErrorStatus.AD_FAILED);
                    });
                }

                @Override public void onError() {
                    main.post(() -> { if (open(id)) ended(u, ep, UnlockErrorStatus.AD_FAILED); });
                }

                @Override public void onShow(String cpm) {}
            });
        });
    }

    private void ended(IDJXDramaUnlockListener u, int ep, UnlockErrorStatus err) {
        flowEp = 0;
        flowConfirmed = false;
        u.unlockFlowEnd(dramaAt(ep), err, map(drama, ep));
        if (err == null && (index == ep || locked(index))) {
            paused = false;
            enter();
        } else schedule();
    }

    // IDJXWidget.

    @Override public Fragment getFragment() { return drama == null ? null : this; }

    @Override public android.app.Fragment getFragment2() { return null; }

    @Override public int getCurrentDramaIndex() { return index; }

    @Override public void setCurrentDramaIndex(int index) { if (drama != null && !destroyed) go(index); }

    @Override public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) { this.speed = speed > 0 ? speed : 1f; }

    @Override public boolean canBackPress() { return true; }

    @Override public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }

    /** The picture: drama title and episode; pause() and start() hold and restart playback. */
    public static class DJXPlayerView extends TextView {
        private final DJXDramaDetailWidget owner;

        DJXPlayerView(Context c, DJXDramaDetailWidget owner) {
            super(c);
            this.owner = owner;
            setTextColor(Color.WHITE);
            setTextSize(18);
            setGravity(Gravity.CENTER);
        }

        public void pause() { owner.pausePlay(); }

        public void start() { owner.startPlay(); }
    }
}
