/*
 * Base class for one ad network's adapter: it holds a line item, tracks load and show state in an
 * AdStatus, and relays the network's callbacks to a mediator listener. Subclasses implement
 * loadAd, getAdView and destroy, and report results through the AdListener from getListener. Those
 * callbacks feed the private notify methods, which update status, cancel the load watchdog, report
 * show, click and close once each, and forward to the MediatorListener. innerLoadAd posts loading
 * to the main thread and arms a 30-second timeout message; a load result or innerDestroy removes
 * it first. The view getters pick a NativeAdLayout from several configured sources in a fixed
 * priority and cache the view until the next successful load.
 */
package com.tornerel.ads.core.internal.adbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.tornerel.ads.core.api.ad.feedlist.FeedType;
import com.tornerel.ads.core.api.ad.lifecycle.LifecycleListener;
import com.tornerel.ads.core.api.ad.nativead.layout.INativeAdLayoutPolicy;
import com.tornerel.ads.core.api.ad.nativead.layout.InteractiveArea;
import com.tornerel.ads.core.api.ad.nativead.layout.MultiStyleNativeAdLayout;
import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.api.ad.nativeinteraction.InteractionArea;
import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.AdListener;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.tracker.TorneRelAdsTracker;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.lifecycle.LifecycleManager;
import com.tornerel.ads.core.internal.listener.MediatorListener;
import com.tornerel.ads.core.internal.visibility.ViewVisibilityTracker;
import com.tornerel.ads.core.internal.visibility.OnViewVisibleListener;

import java.lang.ref.WeakReference;

public abstract class BaseNetworkAd extends AdAdapter {
    /**
     * Milliseconds, since it is passed to Handler.sendEmptyMessageDelayed, so 30000 gives a 30
     * second load watchdog.
     */
    private static final int MAX_LOAD_TIME = 30000;

    protected final String TAG = getClass().getSimpleName();
    /**
     * The only message code UiHandler acts on; removing it by this code is how a load result or
     * destroy cancels the pending timeout.
     */
    private static final int MSG_SET_FAILED = 4098;
    private UiHandler mUIHandler;
    private LineItem mLineItem;
    private Context mContext;
    /**
     * These four flags are reset in notifyAdLoaded, so each successful load reports shown, click,
     * close and call-show at most once.
     */
    private boolean mHasTrackShown;
    private boolean mHasTrackClick;
    private boolean mHasTrackClose;
    private boolean mHasCallShow;
    /**
     * Cached by the layout-resolving innerGetAdView and cleared on each successful load; the
     * overloads taking an explicit layout never store into it.
     */
    private View mAdView;
    /**
     * May be null; every notify method checks it before forwarding.
     */
    private MediatorListener mInnerAdListener;
    private AdListener mAdListener;
    private AdStatus mStatus;
    /**
     * Obtained lazily from getLifecycleListener on the first load and kept for later loads and for
     * unregistering in innerDestroy.
     */
    private LifecycleListener mLifecycleListener;
    private NetworkConfigs mNetworkConfigs;
    protected NativeAdLayout mNativeAdLayout;
    private MultiStyleNativeAdLayout mMultiStyleNativeAdLayout;
    private Toast mToast;
    protected INativeAdLayoutPolicy mNativeAdLayoutPolicy;
    @Deprecated
    private NativeAdLayout mLargeImageAdLayout;
    @Deprecated
    private NativeAdLayout mSmallImageAdLayout;
    @Deprecated
    private NativeAdLayout mSmallVerticalImageAdLayout;
    @Deprecated
    private NativeAdLayout mGroupImageAdLayout;
    @Deprecated
    private NativeAdLayout mVideoAdLayout;

    /**
     * 实现该类的构造函数需要调用{@link #BaseNetworkAd(Context, ILineItem)}
     */
    protected BaseNetworkAd(Context context, ILineItem lineItem) {
        mContext = context;
        // The cast requires the given ILineItem to be a LineItem, and it must be non-null because
        // its getters are read straight away to build the AdStatus.
        mLineItem = (LineItem) lineItem;
        mStatus = new AdStatus(mLineItem.getRequestTimeOut(), mLineItem.getExpireTime(),
                mLineItem.getRetryInterval());
        mStatus.setStatusConfig(mLineItem.getStatusConfig());

        mUIHandler = new UiHandler(this);
        LogUtil.d(TAG, "LineItem is " + mLineItem.getParams());
        // Bridges the callbacks that subclasses fire into the private notify methods, which hold
        // all status changes and listener forwarding.
        mAdListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                notifyAdLoaded();
            }

            @Override
            public void onAdShown() {
                notifyAdShown();
            }

            @Override
            public void onAdClicked() {
                notifyAdClicked();
            }

            @Override
            public void onAdClosed() {
                notifyAdClosed();
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                notifyAdLoadFailed(error);
            }
        };
    }

    protected AdListener getListener() {
        return mAdListener;
    }

    protected abstract void loadAd();

    /**
     * Default adapter-level readiness; innerIsReady combines it with AdStatus, so overriding can
     * only make the ad less ready.
     */
    public boolean isReady() {
        return true;
    }

    protected abstract void destroy();

    @Override
    public void updateLineItem(ILineItem lineItem) {
        // Skips the update when the given item equals the current one; otherwise update is called
        // on the held object, and the cast again requires a LineItem.
        if (!mLineItem.equals(lineItem)) {
            LogUtil.d(TAG, "updateLineItem: " + lineItem.toString());
            mLineItem.update((LineItem) lineItem);
        }
    }

    @Override
    public ILineItem getReadyLineItem() {
        return mLineItem;
    }

    /**
     * 如果不使用{@link MultiStyleNativeAdLayout}的方式追加最新的{@link NativeAdLayout}，那么请使用该方法配置一个默认的ConvertView
     */
    public void setNativeAdLayout(NativeAdLayout nativeAdLayout) {
        mNativeAdLayout = nativeAdLayout;
    }

    /**
     * 如果使用{@link INativeAdLayoutPolicy}的方式追加最新的{@link NativeAdLayout}，那么请使用该方法配置
     */
    public void setNativeAdLayout(INativeAdLayoutPolicy nativeAdLayoutPolicy) {
        mNativeAdLayoutPolicy = nativeAdLayoutPolicy;
    }

    /**
     * 如果想根据{@link FeedType}设置不同的{@link NativeAdLayout} 且不想每次调用getAdView(NativeAdLayout)时都要传入一次NativeAdLayout
     * 那么请使用该方法， 在调用getAdView()时会自动寻找对应的{@link FeedType}
     */
    public void setNativeAdLayout(MultiStyleNativeAdLayout multiStyleNativeAdLayout) {
        mMultiStyleNativeAdLayout = multiStyleNativeAdLayout;
    }

    /**
     * @deprecated use setNativeAdLayout(INativeAdLayoutPolicy)
     */
    @Deprecated
    public void setFeedLargeImageAdLayout(NativeAdLayout layout) {
        mLargeImageAdLayout = layout;
    }

    /**
     * @deprecated use setNativeAdLayout(INativeAdLayoutPolicy)
     */
    @Deprecated
    public void setFeedSmallImageAdLayout(NativeAdLayout layout) {
        mSmallImageAdLayout = layout;
    }

    /**
     * @deprecated use setNativeAdLayout(INativeAdLayoutPolicy)
     */
    @Deprecated
    public void setFeedSmallVerticalImageAdLayout(NativeAdLayout layout) {
        mSmallVerticalImageAdLayout = layout;
    }

    /**
     * @deprecated use setNativeAdLayout(INativeAdLayoutPolicy)
     */
    @Deprecated
    public void setFeedGroupImageAdLayout(NativeAdLayout layout) {
        mGroupImageAdLayout = layout;
    }

    /**
     * @deprecated use setNativeAdLayout(INativeAdLayoutPolicy)
     */
    @Deprecated
    public void setFeedVideoAdLayout(NativeAdLayout layout) {
        mVideoAdLayout = layout;
    }

    /**
     * 根据不同的{@link FeedType}来设置不同的InteractionArea,不想区别type直接使用即可
     *
     * @deprecated Use {@link InteractiveArea} instead.
     */
    @Deprecated
    protected InteractionArea getInteractionArea() {
        return InteractionArea.ALL;
    }

    /**
     * 用于在Mediation调用loadAd之前，设置内部监听回调listener
     */
    @Override
    public void setAdListener(MediatorListener adListener) {
        mInnerAdListener = adListener;
    }

    public void setNetworkConfigs(NetworkConfigs networkConfigs) {
        mNetworkConfigs = networkConfigs;
    }

    protected NetworkConfigs getNetworkConfigs() {
        return mNetworkConfigs;
    }

    /**
     * Returns null when no configs were set, unlike getNetworkConfigOrGlobal, which then falls
     * back to the global config.
     */
    protected <C> C getNetworkConfig(Class<C> configClass) {
        if (mNetworkConfigs != null) {
            return mNetworkConfigs.getNetworkConfig(configClass);
        } else {
            return null;
        }
    }

    protected <C> C getNetworkConfigOrGlobal(Class<C> configClass) {
        if (mNetworkConfigs != null) {
            return mNetworkConfigs.getNetworkConfigOrGlobal(configClass);
        } else {
            return NetworkConfigs.getGlobalNetworkConfig(configClass);
        }
    }

    /**
     * Null by default, meaning no lifecycle registration; subclasses override this to receive
     * lifecycle events.
     */
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * 开始加载
     */
    @Override
    public boolean innerLoadAd() {
        // Returns false with no side effects when the status refuses loading; true means only that
        // a load was scheduled, not that it succeeded.
        if (canLoad()) {
            LogUtil.d(TAG, "loadAd");
            // Status becomes loading on the calling thread, before the post, so it reflects the
            // pending load at once.
            notifyAdLoading();
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fetched once and kept, but registration below runs on every load.
                        if (mLifecycleListener == null) {
                            mLifecycleListener = getLifecycleListener();
                        }
                        if (mLifecycleListener != null) {
                            LifecycleManager.getInstance().register(mLifecycleListener);
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }

                    try {
                        // The watchdog is armed before loadAd so that a subclass reporting loaded
                        // or failed synchronously inside loadAd removes it; armed afterward, the
                        // message would stay queued and report a false timeout 30 seconds later.
                        mUIHandler.sendEmptyMessageDelayed(MSG_SET_FAILED, MAX_LOAD_TIME);
                        loadAd();
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean innerCanLoad() {
        return canLoad();
    }

    private boolean canLoad() {
        return getStatus().canLoad();
    }

    /**
     * 是否能进行展示
     */
    @Override
    public boolean innerIsReady() {
        // Starts true, so if the subclass isReady throws, readiness rests on the status alone.
        boolean isReady = true;
        try {
            isReady = isReady();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return getStatus().isReady() && isReady;
    }

    public int getNetworkId() {
        return mLineItem.getNetwork().getNetworkId();
    }

    /**
     * 获取当前状态详细类
     */
    @Override
    public AdStatus getStatus() {
        return mStatus;
    }

    /**
     * 当前feed广告流样式 默认为{@link FeedType#LARGE_IMAGE}
     */
    protected FeedType getFeedType() {
        return FeedType.LARGE_IMAGE;
    }

    /**
     * 获取该广告AdView, 如果不想每次调用getAdView(NativeAdLayout)时都传入一次NativeAdLayout
     * 那么可以使用{@link #setNativeAdLayout(NativeAdLayout)}
     * {@link #getAdView(NativeAdLayout)}为空时这个也为空
     * 如果该方法需要配置Feed广告流样式，那么请使用{@link #setNativeAdLayout(MultiStyleNativeAdLayout)}
     * 如果不想区别Feed样式，那么使用{@link #setNativeAdLayout(NativeAdLayout)}配置一个ConvertView
     */
    public View innerGetAdView() {
        return innerGetAdView(mContext);
    }

    /**
     * 获取该广告AdView, 如果不想每次调用getAdView(NativeAdLayout)时都传入一次NativeAdLayout
     * 那么可以使用{@link #setNativeAdLayout(NativeAdLayout)}
     * {@link #getAdView(NativeAdLayout)}为空时这个也为空
     * 如果该方法需要配置Feed广告流样式，那么请使用{@link #setNativeAdLayout(MultiStyleNativeAdLayout)}
     * 如果不想区别Feed样式，那么使用{@link #setNativeAdLayout(NativeAdLayout)}配置一个ConvertView
     *
     * @param context the Activity or Application Context
     */
    public View innerGetAdView(Context context) {
        // A cached view is returned even when a different context is passed, until notifyAdLoaded
        // clears it.
        if (mAdView != null) {
            LogUtil.d(TAG, "Has Call getAdView(), Return Last Getted View");
            return mAdView;
        }

        FeedType feedType = getFeedType();
        LogUtil.d(TAG, "FeedType: " + feedType.name());

        // Priority is deprecated per-feed layout, then the multi-style layout, then the single
        // layout, then the policy. For example, with both setNativeAdLayout(NativeAdLayout) and a
        // policy configured, the policy is never consulted.
        NativeAdLayout adLayout = getDeprecatedNativeAdLayout(feedType);
        if (adLayout == null && mMultiStyleNativeAdLayout != null) {
            adLayout = mMultiStyleNativeAdLayout.getLayout(feedType, mLineItem);
        }
        if (adLayout == null) {
            adLayout = mNativeAdLayout;
        }
        if (adLayout == null && mNativeAdLayoutPolicy != null) {
            adLayout = mNativeAdLayoutPolicy.getNativeAdLayout(mLineItem);
        }
        if (adLayout == null) {
            LogUtil.d(TAG, "getAdView() Return Null, Please setNativeAdLayout() Or use getAdView(NativeAdLayout)");
            return null;
        }

        // A copy is inflated rather than the stored layout, which stays configured for views built
        // after later loads.
        mAdView = innerGetAdViewImpl(context, adLayout.copy());
        return mAdView;
    }

    /**
     * Maps each feed type to the field filled by its deprecated setter; any type without such a
     * field yields null, so resolution moves on to the newer sources.
     */
    private NativeAdLayout getDeprecatedNativeAdLayout(FeedType feedType) {
        NativeAdLayout layout;
        switch (feedType) {
            case LARGE_IMAGE:
                layout = mLargeImageAdLayout;
                break;
            case SMALL_IMAGE:
                layout = mSmallImageAdLayout;
                break;
            case SMALL_IMAGE_VERTICAL:
                layout = mSmallVerticalImageAdLayout;
                break;
            case GROUP_IMAGE:
                layout = mGroupImageAdLayout;
                break;
            case VIDEO:
                layout = mVideoAdLayout;
                break;
            default:
                layout = null;
                break;
        }
        return layout;
    }

    /**
     * 使用给定的NativeAdLayout获取该广告AdView
     */
    public View innerGetAdView(@NonNull NativeAdLayout adLayout) {
        // Unlike the no-argument form, this path neither reads nor fills the cached view, so each
        // call builds a new view from the given layout.
        return innerGetAdView(mContext, adLayout);
    }

    /**
     * 使用给定的NativeAdLayout获取该广告AdView
     *
     * @param context  the Activity or Application Context
     */
    public View innerGetAdView(Context context, @NonNull NativeAdLayout adLayout) {
        return innerGetAdViewImpl(context, adLayout);
    }

    private View innerGetAdViewImpl(Context context, @NonNull NativeAdLayout adLayout) {
        // A null context falls back to the one given at construction.
        adLayout.inflate(context == null ? mContext : context);
        if (adLayout.getInteractiveArea() == null) {
            // 如果没有设置交互区域，默认添加全部区域可交互
            adLayout.setInteractiveArea(InteractiveArea.All());
        }

        View adView = null;
        try {
            // A throwing subclass is treated the same as one returning null.
            adView = getAdView(adLayout);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        if (adView == null) {
            LogUtil.d(TAG, "getAdView() Return Null, May Encounter Some Exception Or Error");
            // A null view marks the ad consumed and its load failed with an internal error, as the
            // getAdView contract states.
            setConsumed();
            getStatus().setLoadFailed(AdError.INTERNAL_ERROR().appendError("Network getAdView() Return Null"));
        }

        // 每次加载后只上报一次CallShow，由ViewVisibilityTracker回调时上报
        if (!mHasCallShow && adView != null) {
            mHasCallShow = true;
            // Call-show is reported when the view first becomes visible, not when it is built; the
            // flag is set at tracking time, so later views from the same load are not tracked
            // again.
            new ViewVisibilityTracker(mContext).track(adView, new OnViewVisibleListener() {
                @Override
                public void onVisible(View adView) {
                    TorneRelAdsTracker.getInstance().trackAdCallShow(mLineItem);
                }
            });
        }

        return adView;
    }

    /**
     * 实现该类的获取广告视图方法
     *
     * @param layout 请使用{@link #setNativeAdLayout(MultiStyleNativeAdLayout)} 并重写{@link #getFeedType()}
     * @return 如果return null 或者抛出异常，该广告会被标记为已消费
     */
    protected abstract View getAdView(NativeAdLayout layout);

    @Override
    public void innerDestroy() {
        LogUtil.d(TAG, "destroy");
        // Unregistered at once on the calling thread; mLifecycleListener is still null here if no
        // load ever ran.
        LifecycleManager.getInstance().unregister(mLifecycleListener);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // A pending watchdog is dropped, so the destroyed ad reports no timeout.
                mUIHandler.removeMessages(MSG_SET_FAILED);
                try {
                    // Runs on the main thread after the watchdog removal, so subclass teardown
                    // stays in order with any posted load work.
                    destroy();
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void notifyAdLoading() {
        LogUtil.d(TAG, "ad loading");
        getStatus().setLoading();
    }

    private void notifyAdLoaded() {
        LogUtil.d(TAG, "ad loaded");

        // A completed load cancels the timeout, so the watchdog cannot mark a loaded ad failed.
        mUIHandler.removeMessages(MSG_SET_FAILED);

        // Clearing the flags and cached view lets a reloaded ad report shown, click, close and
        // call-show again and build a fresh view for the new content.
        mHasTrackShown = false;
        mHasTrackClick = false;
        mHasTrackClose = false;
        mHasCallShow = false;
        mAdView = null;

        getStatus().setLoaded();
        if (mInnerAdListener != null)
            mInnerAdListener.onAdLoaded(mLineItem.getId());
    }

    /**
     * Only this notify method is synchronized, which makes its check-and-set of the flag atomic
     * across threads; the first show also marks the ad consumed.
     */
    private synchronized void notifyAdShown() {
        if (!mHasTrackShown) {
            mHasTrackShown = true;
            LogUtil.d(TAG, "ad shown");
            if (mInnerAdListener != null)
                mInnerAdListener.onAdShown(mLineItem.getId());

            setConsumed();
        } else {
            LogUtil.d(TAG, "ad shown again");
        }
    }

    /**
     * The status change and click tracking happen once per load, but the mediator below is told of
     * every click, repeats included.
     */
    private void notifyAdClicked() {
        if (!mHasTrackClick) {
            mHasTrackClick = true;
            LogUtil.d(TAG, "ad clicked");

            // 点击后该广告被消费，只上报一次点击
            setConsumed();
            TorneRelAdsTracker.getInstance().trackAdClicked(mLineItem);
        } else {
            LogUtil.d(TAG, "ad clicked again");
        }

        if (mInnerAdListener != null)
            mInnerAdListener.onAdClicked(mLineItem.getId());
    }

    /**
     * Unlike clicks, a repeated close is only logged and never forwarded.
     */
    private void notifyAdClosed() {
        if (!mHasTrackClose) {
            mHasTrackClose = true;
            LogUtil.d(TAG, "ad closed");

            if (mInnerAdListener == null)
                return;

            mInnerAdListener.onAdClosed(mLineItem.getId());
        } else {
            LogUtil.d(TAG, "ad closed again");
        }
    }

    private void notifyAdLoadFailed(AdError error) {
        // Also reached from the watchdog itself, where removing the message is harmless; the error
        // is filled with network and ad unit data before status and listener see it.
        mUIHandler.removeMessages(MSG_SET_FAILED);
        error.innerNetwork(mLineItem.getNetwork())
                .innerAdUnitId(mLineItem.getAdUnitId())
                .innerAdUnitName(mLineItem.getAdUnitName())
                .innerLineItemParams(mLineItem.getParams());
        LogUtil.d(TAG, "ad load failed, error is:\n" + error);
        getStatus().setLoadFailed(error);
        if (mInnerAdListener != null)
            mInnerAdListener.onAdFailedToLoad(mLineItem.getId(), error);
    }

    private void setConsumed() {
        LogUtil.d(TAG, "setConsumed");
        getStatus().setConsumed();
    }

    /**
     * Returns silently without a context; the toast work runs later on the main looper.
     */
    protected void showToast(final String message) {
        if (mContext == null) {
            return;
        }

        // Built and shown after a 20 ms delay on the main thread, which also lets this method be
        // called from a background thread.
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // One Toast is reused: the previous one is cancelled and its text replaced, so
                // rapid messages do not stack up.
                if (mToast != null) {
                    mToast.cancel();
                    mToast.setText(message);
                } else {
                    mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                }
                mToast.show();
            }
        }, 20);
    }

    /**
     * Runs at once on the calling thread; a show still waiting out its 20 ms delay is not removed
     * and appears afterward.
     */
    protected void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Holds the ad through a weak reference so a queued watchdog message, up to 30 seconds out,
     * does not keep the ad alive; if the ad is collected, the message is ignored.
     */
    private static class UiHandler extends Handler {

        private WeakReference<BaseNetworkAd> owner;

        UiHandler(BaseNetworkAd baseNetworkAd) {
            // Bound to the main looper, so every posted runnable and the timeout run on the UI
            // thread whatever thread called.
            super(Looper.getMainLooper());
            owner = new WeakReference<>(baseNetworkAd);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BaseNetworkAd baseNetworkAd = owner.get();
            if (baseNetworkAd == null) {
                return;
            }

            switch (msg.what) {
                case MSG_SET_FAILED:
                    // Goes through the same failure path as a network error, with a timeout error
                    // naming the limit.
                    baseNetworkAd.notifyAdLoadFailed(AdError.TIMEOUT().appendError("TimeOut After MaxLoadTime: " + MAX_LOAD_TIME));
                    break;
            }
        }
    }
}
