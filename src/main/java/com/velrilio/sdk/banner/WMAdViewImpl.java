/*
 * A FrameLayout that holds one banner ad view at a time; the inner BannerAdDelegate loads and
 * refreshes it by lazily obtaining the core banner object and routing that object's callbacks back
 * to this view. A one-second BannerTicker re-checks on-screen state on every tick and reports
 * shown or hidden changes to the banner object through setViewVisible. It is started on attach, on
 * window becoming visible, at the end of a temporary detach or via checkVisibleStart. adVisible is
 * the shared state: it answers isCanRefresh and makes visibility reports fire only on transitions.
 * Refreshed views can slide in with a push transition when autoAnimation is on, and all ad
 * callbacks are logged and forwarded to the host's WMBannerAdListener.
 */
package com.velrilio.sdk.banner;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.velrilio.sdk.WMAdFilter;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.banner.animation.AnimationFactory;
import com.velrilio.sdk.banner.animation.Transition;
import com.velrilio.sdk.banner.animation.TransitionDirection;
import com.velrilio.sdk.banner.animation.TransitionType;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAutoAdLoadListener;
import com.velrilio.sdk.base.WMBaseAd;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.ViewUtil;
import com.velrilio.sdk.core.api.ad.banner.IWMBannerAd;
import com.velrilio.sdk.core.api.ad.base.IAdSlot;
import com.velrilio.sdk.core.api.ad.base.IWMBaseAd;
import com.velrilio.sdk.host.Athena;
import com.velrilio.sdk.host.ICore;
import com.velrilio.sdk.mix.custom.IWMCustomMixedAdView;
import com.velrilio.sdk.models.AdInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class WMAdViewImpl extends FrameLayout implements BannerTicker.Tickable, WMBannerTransferListener, WMBannerRefreshListener {
    public static final String TAG = "WMBannerView";
    /**
     * Null while visibility checking is off. updateAutoScroll and destroy stop and drop it, and
     * startTicker creates or restarts it.
     */
    public BannerTicker ticker;
    /**
     * Both visibilities start as GONE, so canShowAd stays false until the framework callbacks
     * below record real values.
     */
    public int windowVisibility = View.GONE;
    public int visibility = View.GONE;
    /**
     * The view last shown. showBannerView compares against it to skip re-adding the same view and
     * treats it as the outgoing view in a swap.
     */
    public View currentView;
    public boolean attachedToWindow;
    public boolean windowFocused;
    /**
     * The visibility state last reported to the banner object. notifyAdVisible and notifyAdHidden
     * forward only changes of it, so repeated ticks in the same state make no calls.
     */
    public boolean adVisible;
    /**
     * Only read for refreshed views. It is false by default, so refreshes swap views without
     * animation unless the host enables it.
     */
    public boolean autoAnimation;

    public BannerAdDelegate adDelegate;
    public WMBannerAdListener bannerAdListener;
    /**
     * Weak, so the view does not keep the Activity alive. getBannerAd passes its referent, which
     * can be null once the Activity is collected, to the banner object.
     */
    public WeakReference<Activity> activityRef;

    public WMAdViewImpl(Activity activity) {
        this(activity, null);
    }

    public WMAdViewImpl(Activity activity, AttributeSet attrs) {
        this(activity, attrs, 0);
    }

    public WMAdViewImpl(Activity activity, AttributeSet attrs, int defStyleAttr) {
        super(activity, attrs, defStyleAttr);
        this.activityRef = new WeakReference<>(activity);
        // Both listeners must be set before getBannerAd first runs, because only that first call
        // copies them onto the banner object.
        adDelegate = new BannerAdDelegate();
        adDelegate.setTransferListener(this);
        adDelegate.setRefreshListener(this);
        // 透明背景
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);

        // Wrap-content, so the frame takes the size of the ad view it holds.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

    /**
     * A new ticker starts itself at a 1000 ms interval. An existing one is stopped first, which
     * empties its queue, so restart leaves only one pending tick.
     */
    public final void startTicker() {
        if (ticker == null) {
            ticker = new BannerTicker(this, 1000);
        } else {
            ticker.stop();
            ticker.restart(this);
        }
    }

    /**
     * 销毁banner广告
     */
    public void destroy(){
        // Ticking stops before the delegate destroys the banner, so no later tick reports
        // visibility for a destroyed ad.
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
        if (adDelegate != null) {
           adDelegate.destroy();
        }
        removeAllViews();
        currentView = null;
    }

    @Override
    public boolean isCanRefresh(){
        return adVisible;
   }

    @Override
    public void checkVisibleStart() {
        setAutoScroll();
    }

    public AdInfo getAdInfo(){
        if (adDelegate != null){
            return adDelegate.getAdInfo();
        }
        return null;
    }

    /**
     * Returns the view's weak Activity reference; getBannerAd passes its referent on.
     */
    public static WeakReference<Activity> getActivityRef(WMAdViewImpl wmAdView) {
        return wmAdView.activityRef;
    }

    public final void showBannerView(View view, boolean isRefresh) {
        // The same instance is already shown, so nothing is added and no visibility is reported.
        if (currentView == view) {
            return;
        }
        // A view can have only one parent, and addView throws if it already has one, so it is
        // detached first.
        if (view != null && view.getParent() != null) {
            ViewUtil.removeChildFromParent(view);
        }
        // Computed once before swapping, so the hide report for the old view and the show report
        // for the new one use the same state.
        adVisible = ViewUtil.isVisible(this) && canShowAd();
        // Only refreshes with autoAnimation on take the animated path. First loads and
        // non-animated refreshes use the plain replace branch below.
        if (isRefresh && autoAnimation) {
            // Nothing is shown yet, so there is nothing to animate out.
            if (getChildCount() == 0) {
                removeAllViews();
                addView(view);
            } else {
                final View oldView = currentView;
                if (oldView != null) {
                    // The banner object can refuse animation for a view. In that case the old view
                    // is either kept as a GONE child (when needsHide is true) or removed, and the
                    // new view appears at once.
                    if (adDelegate.isAnimationBlocked(view)) {
                        if (adDelegate.needsHide(view)) {
                            oldView.setVisibility(View.GONE);
                        } else {
                            removeAllViews();
                        }
                        addView(view);
                    } else {

                        // A 500 ms push toward the right: the old view slides out while the new
                        // one slides in.
                        Transition pushRight = AnimationFactory.create(TransitionType.PUSH, 500, TransitionDirection.RIGHT);
                        Animation animationOut = pushRight.getOutAnimation();
                        Animation animationIn = pushRight.getInAnimation();

                        final Runnable removeViewRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (oldView != null && oldView.getParent() != null) {
                                    oldView.clearAnimation();
                                    ViewUtil.removeChildFromParent(oldView);
                                }
                            }
                        };

                        // The removal runnable goes to the animation listener and is also posted
                        // on the old view at duration plus 50 ms, which is 550 ms here. Its parent
                        // check makes a second run find nothing to remove.
                        animationOut.setAnimationListener(new RemoveViewAnimationListener(this, oldView, removeViewRunnable));

                        oldView.startAnimation(animationOut);
                        oldView.postDelayed(removeViewRunnable, animationOut.getDuration() + 50);
                        // The new view is added while the old one is still a child, so both are
                        // drawn during the slide.
                        addView(view);
                        view.startAnimation(animationIn);
                    }
                    // The old view is reported hidden only when the ad counts as visible. This
                    // applies also when the old view is kept as a GONE child.
                    if (adVisible && adDelegate != null) {
                        adDelegate.setViewVisible(false, oldView);
                    }
                } else {
                    // Children exist but none is tracked as current, so all of them are replaced.
                    removeAllViews();
                    addView(view);
                }
            }
        } else {
            removeAllViews();
            addView(view);
            // The old view is already removed by here, but the reference still held in currentView
            // is what gets reported hidden.
            final View oldView = currentView;
            if (adVisible && oldView != null && adDelegate != null) {
                adDelegate.setViewVisible(false, oldView);
            }
        }
        // When adVisible is false the new view is not reported now; the next tick's
        // notifyAdVisible reports it once the view is really on screen.
        if (adVisible && adDelegate != null) {
            adDelegate.setViewVisible(true, view);
        }
        // Updated last, so the hide reports above still received the outgoing view.
        currentView = view;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Stores the visibility of changedView, which may be an ancestor rather than this view. It
        // is only read by canShowAd on the next check.
        this.visibility = visibility;
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // Reports the current state once and stops ticking; onFinishTemporaryDetach starts the
        // ticker again.
        updateAutoScroll();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        startTicker();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        // Focus is assumed on attach; onWindowFocusChanged corrects it afterwards.
        windowFocused = true;
        startTicker();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        // attachedToWindow is cleared first, so canShowAd fails and the ad is reported hidden
        // before the ticker is dropped.
        updateAutoScroll();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisibility = visibility;
        // A visible window restarts ticking. Any other window state reports once and stops the
        // ticker.
        if (visibility == View.VISIBLE) {
            startTicker();
        } else {
            updateAutoScroll();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only recorded here; the change takes effect at the next tick.
        windowFocused = hasWindowFocus;
    }

    public final void notifyAdHidden() {
        // Reports only a visible-to-hidden change and only when a view is shown; the flag is
        // cleared in every case.
        if (adVisible && adDelegate != null && currentView != null) {
            adDelegate.setViewVisible(false, currentView);
        }
        adVisible = false;
    }

    public final void notifyAdVisible() {
        // Mirrors notifyAdHidden. The flag is set even with no current view, so a view shown later
        // is reported by showBannerView instead.
        if (!adVisible && adDelegate != null && currentView != null) {
            adDelegate.setViewVisible(true, currentView);
        }
        adVisible = true;
    }

    public final boolean canShowAd() {
        // All four conditions must hold. For example, attached, with window and view VISIBLE but
        // focus lost, gives false, and the ad is reported hidden on the next tick.
        return attachedToWindow && windowVisibility == View.VISIBLE && visibility == View.VISIBLE
                && windowFocused;
    }

    /**
     * 定时刷新
     */
    @Override
    public void tick() {
        // Runs every 1000 ms. It uses the same check as updateAutoScroll but leaves the ticker
        // running.
        if (ViewUtil.isVisible(this) && canShowAd()) {
            notifyAdVisible();
        } else {
            notifyAdHidden();
        }
    }

    /**
     * 关闭自动刷新
     */
    public final void updateAutoScroll() {
        // Reports the current visibility once, then stops and drops the ticker, so no further
        // changes are seen until startTicker runs.
        if (ViewUtil.isVisible(this) && canShowAd()) {
            notifyAdVisible();
        } else {
            notifyAdHidden();
        }

        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }

    /**
     * 设置广告事件监听
     *
     * @param bannerAdListener 广告事件监听器，用于接收广告加载、展示、点击等事件的回调
     */
    public void setBannerAdListener(final WMBannerAdListener bannerAdListener) {
        LogFactory.getLogger().d(TAG, () -> "setBannerAdListener listener=" + bannerAdListener);
        this.bannerAdListener = bannerAdListener;
    }

    /**
     * 设置自定义分组
     */
    public void setCustomGroup(HashMap<String, String> customGroup) {
        adDelegate.setCustomGroup(customGroup);
    }

    /**
     * 设置过滤参数
     */
    public void setFilter(WMAdFilter filter) {
        adDelegate.setFilter(filter);
    }

    /**
     * 设置过滤渠道
     */
    public void setActivityChannelFilterList(Set<Integer> activityFilterChannelList) {
        adDelegate.setActivityChannelFilterList(activityFilterChannelList);
    }

    /**
     * 设置自定义混合广告视图
     */
    public void setCustomMixedAdView(IWMCustomMixedAdView mixedAdView) {
        adDelegate.setCustomMixedAdView(mixedAdView);
    }

    public void setAutoAdLoadListener(WMAutoAdLoadListener listener) {
        adDelegate.setAutoAdLoadListener(listener);
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
        adDelegate.setAdSourceStatusListener(listener);
    }


    /**
     * 设置自动刷新
     */
    public void setAutoScroll() {
        // Also restarts a running ticker, dropping its queued tick.
        startTicker();
    }

    //关闭自动刷新
    public void disableAutoScroll() {
        updateAutoScroll();
    }

    public void loadAd(WMBannerAdRequest adRequest) {
        // All banner loading goes through the delegate; results come back through the listener
        // methods below.
        adDelegate.loadBanner(adRequest);
    }

    public final WMBannerAdListener getBannerAdListener() {
        return bannerAdListener;
    }

    public boolean isReady() {
        return adDelegate.isReady();
    }

    public void setAutoAnimation(boolean autoAnimation) {
        this.autoAnimation = autoAnimation;
    }

    public List<AdInfo> checkValidAdCaches() {
        return adDelegate.checkValidAdCaches();
    }

    public String getLoadFailMessages() {
        return adDelegate.getLoadFailMessages();
    }

    @Override
    public void onAdAutoRefreshFail(final WindMillError error, final String placementId) {
        LogFactory.getLogger().d(TAG, () -> "onAdAutoRefreshFail error=" + error + ", placementId=" + placementId);
        final WMBannerAdListener listener = getBannerAdListener();
        if (listener != null) {
            listener.onAdAutoRefreshFail(error, placementId);
        }
    }

    @Override
    public void onAdClosed(final AdInfo adInfo) {
        LogFactory.getLogger().d(TAG, () -> "onAdClosed adInfo=" + adInfo);
        final WMBannerAdListener listener = getBannerAdListener();
        if (listener != null) {
            listener.onAdClosed(adInfo);
        }
    }

    @Override
    public void onAdLoadError(final WindMillError error, final String placementId) {
        LogFactory.getLogger().d(TAG, () -> "onAdLoadError error=" + error + ", placementId=" + placementId);
        final WMBannerAdListener listener = getBannerAdListener();
        if (listener != null) {
            listener.onAdLoadError(error, placementId);
        }
    }

    @Override
    public void onAdLoadSuccess(final View bannerView, final String placementId) {
        LogFactory.getLogger().d(TAG, () -> "onAdLoadSuccess bannerView=" + bannerView + ", placementId=" + placementId);

        // A null view is turned into a load error with internal code 143 instead of a success.
        if (bannerView != null) {
            //展示广告视图
            showBannerView(bannerView, false);

            final WMBannerAdListener listener = getBannerAdListener();
            if (listener != null) {
                listener.onAdLoadSuccess(placementId);
            }
        } else {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage()+  ": 加载回调的参数广告对象/列表为空");

            onAdLoadError(error, placementId);
        }
    }

    @Override
    public void onAdAutoRefreshed(final AdInfo adInfo, final View bannerView) {
        LogFactory.getLogger().d(TAG, () -> "onAdAutoRefreshed adInfo=" + adInfo + ", bannerView=" + bannerView);
        // On refresh the host is told first and then the view is swapped, which is the reverse of
        // the load path.
        if (bannerView != null) {
            final WMBannerAdListener listener = getBannerAdListener();
            if (listener != null) {
                listener.onAdAutoRefreshed(adInfo);
            }

            showBannerView(bannerView, true);
        } else if (adInfo != null) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage()+  ": 加载回调的参数广告对象/列表为空");

            onAdAutoRefreshFail(error, adInfo.getPlacementId());
        }
    }

    @Override
    public void onAdClicked(final AdInfo adInfo) {
        LogFactory.getLogger().d(TAG, () -> "onAdClicked adInfo=" + adInfo);
        final WMBannerAdListener listener = getBannerAdListener();
        if (listener != null) {
            listener.onAdClicked(adInfo);
        }
    }

    @Override
    public void onAdShown(final AdInfo adInfo) {
        LogFactory.getLogger().d(TAG, () -> "onAdShown adInfo=" + adInfo);
        final WMBannerAdListener listener = getBannerAdListener();
        if (listener != null) {
            listener.onAdShown(adInfo);
        }
    }

    /**
     * Inner class, so it can call back into the enclosing view. Setters write into models
     * inherited from WMBaseAd, and banner calls go through getBannerAd, which is null when the
     * core is unavailable; each wrapper then returns false, null or an empty string.
     */
    public class BannerAdDelegate extends WMBaseAd {
        public IWMBannerAd bannerAd;
        public WMBannerTransferListener transferListener;
        public WMBannerRefreshListener refreshListener;

        public void loadBanner(WindMillAdRequest adRequest) {
            // applyRequest runs before adSlot is handed to the banner object. Any failure is
            // reported through the view's onAdLoadError using adSlot's placement id.
            applyRequest(adRequest);
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                bannerAd.setAdSlot(adSlot);
            }
            // Initialisation is checked after getBannerAd, so the banner object may be created and
            // bound even when the load is refused.
            if(WindMillAd.sharedAds().isInit() && bannerAd!= null) {
                bannerAd.loadAd();
            } else {
                WMAdViewImpl.this.onAdLoadError(TBError.ERROR_TOBID_INIT,adSlot.getPlacementId() );
            }
        }

        public boolean needsHide(View view) {
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                return bannerAd.needInVisible(view);
            } else {
                return false;
            }
        }

        public void setViewVisible(boolean adVisible, View currentView) {
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                bannerAd.visibleChange(adVisible, currentView);
            }
        }

        public boolean isAnimationBlocked(View view) {
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                return bannerAd.unableAnimation(view);
            } else {
                return false;
            }
        }

        public void setCustomGroup(HashMap<String, String> customGroup) {
            LogFactory.getLogger().d(TAG, () -> "BannerAd.setCustomGroup customGroup=" + customGroup +
                    ", placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));
            customGroupModel.setCustomGroup(customGroup);
        }

        public void setFilter(WMAdFilter filter) {
            LogFactory.getLogger().d(TAG, () -> "BannerAd.setFilter filter=" + filter + ", placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));

            filterModel.setFilter(filter);
        }

        /**
         * 设置渠道屏蔽
         */
        public void setActivityChannelFilterList(Set<Integer> activityFilterChannelList) {
            LogFactory.getLogger().d(TAG, () -> "BannerAd.setActivityChannelFilterList channelIds=" + activityFilterChannelList +
                    ", placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));

            activityChannelFilterList.setChannelIds(activityFilterChannelList);
        }

        public void setCustomMixedAdView(IWMCustomMixedAdView mixedAdView) {
            LogFactory.getLogger().d(TAG, () -> "setCustomMixedAdView mixedAdView=" + mixedAdView +
                    ", placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));
            customMixedAdView.setCustomMixAdView(mixedAdView);
        }

        public void setAutoAdLoadListener(WMAutoAdLoadListener listener) {
            LogFactory.getLogger().d(TAG, () -> "BannerAd.setAutoAdLoadListener mAutoAdLoadListener=" + listener +
                    ", placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));

            autoLoadListener.setAutoLoadListener(listener);
        }

        public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
            LogFactory.getLogger().d(TAG, () -> "BannerAd.setAdSourceStatusListener listener=" + listener +
                    ", placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));

            adSourceStatusListener.setStatusListener(listener);
        }

        public List<AdInfo> checkValidAdCaches() {
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                return bannerAd.checkValidAdCaches();
            } else {
                return null;
            }
        }

        public boolean isReady() {
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                return bannerAd.isReady();
            } else {
                return false;
            }
        }

        public void setTransferListener(WMBannerTransferListener transferListener) {
            this.transferListener = transferListener;
        }

        public void setRefreshListener(WMBannerRefreshListener refreshListener) {
            this.refreshListener = refreshListener;
        }



        public AdInfo getAdInfo(){
            // Reads the field directly instead of calling getBannerAd, so it returns null, without
            // creating anything, before the banner object exists.
            if (bannerAd != null){
                return bannerAd.getAdInfo();
            }
            return null;
        }

        @Override
        public void destroy() {
            LogFactory.getLogger().d(TAG, () -> "BannerAd.destroy placementId=" + (adSlot != null ? adSlot.getPlacementId() : "null"));
            // If no banner object was created yet, the getBannerAd call below creates and binds
            // one before destroying it.
            super.destroy();
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                bannerAd.destroy();
            }
        }

        public String getLoadFailMessages() {
            IWMBannerAd bannerAd = getBannerAd();
            if (bannerAd != null) {
                return bannerAd.getLoadFailMessages();
            } else {
                return "";
            }
        }

        public final IWMBannerAd getBannerAd() {
            // Created once and cached. Binding, listeners and the activity are applied only at
            // creation, and a null core leaves the field null so the next call tries again.
            if (bannerAd == null) {
                ICore sdk = Athena.getInstance().getCore();
                if (sdk != null) {
                    bannerAd = sdk.getWMBanner();
                    if (bannerAd != null) {
                        bindAd(bannerAd);
                        bannerAd.setBannerAdListener(transferListener);
                        bannerAd.setBannerRefreshListener(refreshListener);
                        bannerAd.setActivity(WMAdViewImpl.getActivityRef(WMAdViewImpl.this).get());
                    }
                }
            }
            return bannerAd;
        }
    }
}
