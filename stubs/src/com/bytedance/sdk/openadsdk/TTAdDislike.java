/* Stand-in for the CSJ dislike dialog (com.bytedance.sdk.openadsdk.TTAdDislike); with no user it only keeps the callback. */
package com.bytedance.sdk.openadsdk;

public class TTAdDislike {
    public interface DislikeInteractionCallback {
        void onShow();
        void onSelected(int position, String value, boolean enforce);
        void onCancel();
    }

    DislikeInteractionCallback callback;

    public void setDislikeInteractionCallback(DislikeInteractionCallback cb) { callback = cb; }
}
