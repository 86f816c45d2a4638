/*
 * Stand-in for the GDT rewarded video (com.qq.e.ads.rewardvideo.RewardVideoAD): a load fills on the
 * main looper; a show runs show, exposure, reward (fresh transId), close. Bid prices, win/loss
 * notices and verification options only matter to the real SDK's own reporting, so they are dropped.
 */
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RewardVideoAD {
    private final RewardVideoADListener listener;
    private boolean loaded, shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn, String token) {
        this.listener = listener;
    }

    public boolean isValid() { return loaded; }
    public boolean hasShown() { return shown; }
    public void setBidECPM(int price) {}
    public void sendWinNotification(int price) {}
    public void sendLossNotification(Map<String, Object> info) {}
    public void sendLossNotification(int reason, int winPrice, String adnId) {}
    public void setServerSideVerificationOptions(ServerSideVerificationOptions o) {}

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD() {
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onADShow();
            listener.onADExpose();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", UUID.randomUUID().toString());
            listener.onReward(reward);
            listener.onVideoComplete();
            listener.onADClose();
        });
    }
}
