/*
 * Runs a repeating tick on a Handler: one delayed message per interval, whose handling calls the
 * Tickable and then schedules the next message. stop ends the loop and clears the queue, and
 * restart resumes it.
 */
package com.velrilio.sdk.banner;

import android.os.Handler;
import android.os.Message;

/**
 * 自定义ticker
 */
public class BannerTicker extends Handler {

    public static final int TICK_MESSAGE = 87108;

    public boolean stopped;

    public long intervalMillis;

    public interface Tickable {

        void tick();

    }

    public Tickable tickable;

    public BannerTicker(long intervalMillis) {
        this(null, intervalMillis);
    }

    public BannerTicker(Tickable tickable, long intervalMillis) {
        this.tickable = tickable;
        this.intervalMillis = intervalMillis;
        scheduleNext();
    }

    public final void scheduleNext() {
        if (!stopped) {
            // Each delivered tick re-sends one message, so a single pending message keeps the loop
            // going. Calling this twice while running queues two messages and doubles the rate.
            sendEmptyMessageDelayed(TICK_MESSAGE, intervalMillis);
        }
    }

    public void stop() {
        stopped = true;
        removeMessages(TICK_MESSAGE);
        removeCallbacksAndMessages(null);
        if (tickable != null) {
            tickable = null;
        }
    }

    public void restart(Tickable tickable) {
        this.tickable = tickable;
        stopped = false;
        // A tick still pending from a running loop is dropped, so only one message stays queued.
        removeMessages(TICK_MESSAGE);
        scheduleNext();
    }

    @Override
    public void handleMessage(Message msg) {
        // A tick delivered after stop is ignored and not rescheduled.
        if (stopped || TICK_MESSAGE != msg.what) {
            return;
        }
        Tickable tickable = this.tickable;
        if (tickable != null) {
            tickable.tick();
        }
        scheduleNext();
    }

}
