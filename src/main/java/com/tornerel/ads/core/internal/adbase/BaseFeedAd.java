/*
 * Feed-style ad adapter base: a network subclass loads a batch of feeds and renders each one into
 * a view. innerLoadAd first checks the AdStatus gate and marks it loading. It then posts to the
 * main-looper handler, which registers an optional lifecycle listener, arms a timeout message and
 * calls the subclass loadAd. The subclass reports back through getListener or getFeedAdListener,
 * whose callbacks share handlers that cancel the timeout, update the status and forward to the
 * AdListener2 set by setFeedAdListener. A successful load marks the cached feed list dirty, so the
 * next innerGetFeedList fetches it again, and every innerGetFeedList call marks the status
 * consumed.
 */
package com.tornerel.ads.core.internal.adbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.tornerel.ads.core.api.ad.feedlist.Feed;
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
import com.tornerel.ads.core.api.listener.FeedAdListener;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.tracker.TorneRelAdsTracker;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.lifecycle.LifecycleManager;
import com.tornerel.ads.core.internal.listener.AdListener2;
import com.tornerel.ads.core.internal.listener.MediatorListener;
import com.tornerel.ads.core.internal.visibility.OnViewVisibleListener;
import com.tornerel.ads.core.internal.visibility.ViewVisibilityTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * T is the network's own feed object type, carried inside Feed<T> and handed to getView and
 * getFeedType.
 */
public abstract class BaseFeedAd<T> extends AdAdapter {

    protected final String TAG = getClass().getSimpleName();
    /**
     * Load state built from the line item's request timeout, expire time and retry interval;
     * canLoad, isReady, loading, loaded, failed and consumed all go through this one object.
     */
    private AdStatus status;
    /**
     * Main-looper handler that runs the posted load and destroy work and delivers the load timeout
     * message; it holds this ad only weakly.
     */
    private LoadTimeoutHandler timeoutHandler;
    private Context context;
    private AdListener2 feedListener;
    /**
     * Cached result of getFeedList(), refreshed only when feedListDirty has been set by a
     * successful load.
     */
    private List<Feed<T>> feedList;
    private boolean feedListDirty;
    private FeedAdListener feedAdListener;
    /**
     * Feeds already reported, created lazily on first use; contains() relies on Feed.equals, so a
     * feed equal to one already listed counts as a repeat.
     */
    private List<Feed> shownFeeds;
    private List<Feed> clickedFeeds;
    private List<Feed> closedFeeds;
    @Deprecated
    private AdListener adListener;
    private LifecycleListener lifecycleListener;
    private LineItem lineItem;
    private NativeAdLayout nativeAdLayout;
    private INativeAdLayoutPolicy layoutPolicy;
    private MultiStyleNativeAdLayout multiStyleLayout;
    private NetworkConfigs networkConfigs;
    /**
     * Requested number of feeds; getCount turns any value of zero or less into 1.
     */
    private int count = 1;

    protected BaseFeedAd(Context context, ILineItem lineItem) {
        this.context = context;
        this.lineItem = (LineItem) lineItem;
        this.status = new AdStatus(this.lineItem.getRequestTimeOut(), this.lineItem.getExpireTime(), this.lineItem.getRetryInterval());
        status.setStatusConfig(this.lineItem.getStatusConfig());
        timeoutHandler = new LoadTimeoutHandler(this);
        LogUtil.d(TAG, "LineItem is " + this.lineItem.getParams());
        // Single-ad callback form: shown, clicked and closed pass a null feed, which skips the
        // per-feed repeat checks.
        adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                notifyAdLoaded();
            }

            @Override
            public void onAdShown() {
                onFeedShown(null);
            }

            @Override
            public void onAdClicked() {
                onFeedClicked(null);
            }

            @Override
            public void onAdClosed() {
                onFeedClosed(null);
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                onLoadFailed(error);
            }
        };
        // Per-feed callback form: a non-null feed lets shown, clicked and closed events be checked
        // for repeats feed by feed.
        feedAdListener = new FeedAdListener() {
            @Override
            public void onAdLoaded() {
                notifyAdLoaded();
            }

            @Override
            public void onAdShown(@Nullable Feed feed) {
                onFeedShown(feed);
            }

            @Override
            public void onAdClicked(@Nullable Feed feed) {
                onFeedClicked(feed);
            }

            @Override
            public void onAdClosed(@Nullable Feed feed) {
                onFeedClosed(feed);
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                onLoadFailed(error);
            }
        };
    }

    protected AdListener getListener() {
        return adListener;
    }

    protected FeedAdListener getFeedAdListener() {
        return feedAdListener;
    }

    @Override
    public void updateLineItem(ILineItem lineItem) {
        // The field is never reassigned; when the incoming item differs, the existing LineItem
        // object receives the new values through update().
        if (!this.lineItem.equals(lineItem)) {
            LogUtil.d(TAG, "updateLineItem: " + lineItem.toString());
            this.lineItem.update((LineItem) lineItem);
        }
    }

    @Override
    public ILineItem getReadyLineItem() {
        return lineItem;
    }

    @Override
    public void setAdListener(MediatorListener listener) {
    }

    public void setFeedAdListener(AdListener2 listener) {
        this.feedListener = listener;
    }

    /**
     * For example, setCount(0) or setCount(-3) both give 1, while setCount(5) gives 5.
     */
    public int getCount() {
        return count > 0 ? count : 1;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNativeAdLayout(NativeAdLayout nativeAdLayout) {
        this.nativeAdLayout = nativeAdLayout;
    }

    public void setNativeAdLayout(INativeAdLayoutPolicy layoutPolicy) {
        this.layoutPolicy = layoutPolicy;
    }

    public void setNativeAdLayout(MultiStyleNativeAdLayout multiStyleLayout) {
        this.multiStyleLayout = multiStyleLayout;
    }

    public void setNetworkConfigs(NetworkConfigs networkConfigs) {
        this.networkConfigs = networkConfigs;
    }

    protected NetworkConfigs getNetworkConfigs() {
        return networkConfigs;
    }

    /**
     * Returns null when no NetworkConfigs was set, whereas getNetworkConfigOrGlobal falls back to
     * the global config in that case.
     */
    protected <C> C getNetworkConfig(Class<C> clazz) {
        return networkConfigs != null ? networkConfigs.getNetworkConfig(clazz) : null;
    }

    protected <C> C getNetworkConfigOrGlobal(Class<C> clazz) {
        return networkConfigs != null ? networkConfigs.getNetworkConfigOrGlobal(clazz) : NetworkConfigs.getGlobalNetworkConfig(clazz);
    }

    @Deprecated
    protected InteractionArea getInteractionArea() {
        return InteractionArea.ALL;
    }

    /**
     * Chooses a layout in priority order: first the multi-style layout for this feed's type, then
     * the single NativeAdLayout, then the policy; with none of them it returns null. The chosen
     * layout reaches createView as layout.copy(), so the stored template is not the object passed
     * to inflate.
     */
    public View innerGetView(T data) {
        if (data == null) {
            return null;
        }
        FeedType feedType = getFeedType(data);
        LogUtil.d(TAG, "FeedType: " + feedType.name());

        NativeAdLayout layout = null;
        if (multiStyleLayout != null) {
            layout = multiStyleLayout.getLayout(feedType, lineItem);
        }
        if (layout == null) { // 尝试获取单样式布局
            layout = nativeAdLayout;
        }
        if (layout == null && layoutPolicy != null) {
            layout = layoutPolicy.getNativeAdLayout(lineItem);
        }
        if (layout == null) {
            LogUtil.d(TAG, "getView() Return Null, Please setNativeAdLayout() Or use getAdView(NativeAdLayout)");
            return null;
        }
        return createView(data, feedType, layout.copy());
    }

    /**
     * A caller-supplied layout is used as given, with no copy, so that object itself is inflated;
     * null data or a null layout gives null.
     */
    public View innerGetView(T data, NativeAdLayout layout) {
        if (data == null || layout == null) {
            return null;
        }
        return createView(data, getFeedType(data), layout);
    }

    /**
     * Inflates the layout with the ad's context and defaults the interactive area to All when none
     * is set. It then lets the subclass bind the data, and registers a fresh visibility tracker
     * that records a show call for this line item once the view becomes visible.
     */
    private View createView(final T data, final FeedType feedType,
                            @NonNull final NativeAdLayout layout) {
        LogUtil.d(TAG, "FeedType: " + feedType.name());
        layout.inflate(context);
        if (layout.getInteractiveArea() == null) {
            layout.setInteractiveArea(InteractiveArea.All());
        }

        View view = getView(data, feedType, layout);
        new ViewVisibilityTracker(context).track(view, new OnViewVisibleListener() {
            @Override
            public void onVisible(View view) {
                TorneRelAdsTracker.getInstance().trackAdCallShow(lineItem);
            }
        });
        return view;
    }

    /**
     * Marks the status consumed on every call, even when no feeds exist. getFeedList runs again
     * only after a load set feedListDirty. For example, after one load the first call fetches and
     * caches the list, and later calls copy the cached list. The returned ArrayList is new each
     * time, so callers can change it without touching the cache.
     */
    public List<Feed<T>> innerGetFeedList() {
        markFeedListConsumed();
        if (feedListDirty) {
            feedListDirty = false;
            feedList = getFeedList();
        }
        return feedList != null ? new ArrayList<Feed<T>>(feedList) : new ArrayList<Feed<T>>();
    }

    /**
     * Default treats every feed as LARGE_IMAGE; subclasses override this to select per-type
     * layouts from a MultiStyleNativeAdLayout.
     */
    public FeedType getFeedType(@NonNull T data) {
        return FeedType.LARGE_IMAGE;
    }

    protected abstract View getView(@NonNull T data, FeedType feedType, NativeAdLayout layout);

    protected abstract void loadAd();

    /**
     * Subclasses may return a listener for lifecycle events; innerLoadAd fetches it once, on the
     * first load, and keeps it.
     */
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * Returns true as soon as the work is posted; the lifecycle registration and loadAd run later
     * on the main looper. Exceptions from either step are caught and printed. Because the timeout
     * is armed before loadAd, a throwing loadAd still ends in a timeout failure.
     */
    @Override
    public boolean innerLoadAd() {
        if (canLoad()) {
            LogUtil.d(TAG, "loadAd");
            notifyAdLoading();
            timeoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (lifecycleListener == null) {
                            lifecycleListener = getLifecycleListener();
                        }
                        if (lifecycleListener != null) {
                            LifecycleManager.getInstance().register(lifecycleListener);
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                    try {
                        // load timeout message, fired after 30 seconds
                        timeoutHandler.sendEmptyMessageDelayed(4098, 30000L);
                        // The timeout is armed before loadAd, so a callback that arrives
                        // synchronously from loadAd can already cancel it.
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
     * Both the status and the subclass isReady must agree. If isReady throws, it counts as true,
     * and the status alone decides.
     */
    @Override
    public boolean innerIsReady() {
        boolean ready;
        try {
            ready = isReady();
        } catch (Exception | Error e) {
            e.printStackTrace();
            ready = true;
        }
        return getStatus().isReady() && ready;
    }

    public boolean isReady() {
        return true;
    }

    public int getNetworkId() {
        return lineItem.getNetwork().getNetworkId();
    }

    @Override
    public AdStatus getStatus() {
        return status;
    }

    /**
     * The lifecycle listener is unregistered at once. Timeout removal and the subclass destroy are
     * posted instead, so they run after main-looper work already queued, such as a pending load.
     */
    @Override
    public void innerDestroy() {
        LogUtil.d(TAG, "destroy");
        LifecycleManager.getInstance().unregister(lifecycleListener);
        timeoutHandler.post(new Runnable() {
            @Override
            public void run() {
                // A pending load timeout is dropped, so the destroyed ad reports no failure.
                timeoutHandler.removeMessages(4098);
                try {
                    destroy();
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected abstract void destroy();

    private void notifyAdLoading() {
        LogUtil.d(TAG, "ad loading");
        getStatus().setLoading();
    }

    /**
     * Cancels the timeout first so it cannot later report a failure for this load. It then marks
     * the feed list dirty so the next innerGetFeedList calls getFeedList again, and updates the
     * status before notifying the listener with the line item id.
     */
    private void notifyAdLoaded() {
        timeoutHandler.removeMessages(4098);
        LogUtil.d(TAG, "ad loaded");
        feedListDirty = true;
        getStatus().setLoaded();
        if (feedListener != null) {
            feedListener.onAdLoaded(lineItem.getId());
        }
    }

    /**
     * With a null feed, the listener is told on every call; with a feed, only its first show is
     * forwarded, and repeats are only logged.
     */
    private void onFeedShown(Feed feed) {
        if (feed == null) {
            LogUtil.d(TAG, "ad shown");
            if (feedListener != null) {
                feedListener.onAdShown(lineItem.getId(), feed);
            }
        } else {
            if (shownFeeds == null) {
                shownFeeds = new ArrayList<>();
            }
            if (!shownFeeds.contains(feed)) {
                LogUtil.d(TAG, "ad shown");
                shownFeeds.add(feed);
                if (feedListener != null) {
                    feedListener.onAdShown(lineItem.getId(), feed);
                }
            } else {
                LogUtil.d(TAG, "ad shown again");
            }
        }
    }

    /**
     * The tracker counts one click per distinct feed, and every click when the feed is null, but
     * the listener hears every click, repeats included.
     */
    private void onFeedClicked(Feed feed) {
        if (feed == null) {
            LogUtil.d(TAG, "ad clicked");
            TorneRelAdsTracker.getInstance().trackAdClicked(lineItem);
        } else {
            if (clickedFeeds == null) {
                clickedFeeds = new ArrayList<>();
            }
            if (!clickedFeeds.contains(feed)) {
                LogUtil.d(TAG, "ad clicked");
                clickedFeeds.add(feed);
                TorneRelAdsTracker.getInstance().trackAdClicked(lineItem);
            } else {
                LogUtil.d(TAG, "ad clicked again");
            }
        }
        if (feedListener != null) {
            feedListener.onAdClicked(lineItem.getId(), feed);
        }
    }

    /**
     * Closes are recorded per feed only to choose the log text; the listener is told on every
     * close, repeated or not.
     */
    private void onFeedClosed(Feed feed) {
        if (feed == null) {
            LogUtil.d(TAG, "ad closed");
        } else {
            if (closedFeeds == null) {
                closedFeeds = new ArrayList<>();
            }
            if (!closedFeeds.contains(feed)) {
                LogUtil.d(TAG, "ad closed");
                closedFeeds.add(feed);
            } else {
                LogUtil.d(TAG, "ad closed again");
            }
        }
        if (feedListener != null) {
            feedListener.onAdClosed(lineItem.getId(), feed);
        }
    }

    /**
     * Also reached from the timeout message. It cancels the timeout and stamps the error with the
     * line item's network, ad unit id, ad unit name and params. It then records the failure in the
     * status before telling the listener.
     */
    private void onLoadFailed(AdError error) {
        timeoutHandler.removeMessages(4098);
        error.innerNetwork(lineItem.getNetwork())
                .innerAdUnitId(lineItem.getAdUnitId())
                .innerAdUnitName(lineItem.getAdUnitName())
                .innerLineItemParams(lineItem.getParams());
        LogUtil.d(TAG, "ad load failed, error is:\n" + error);
        getStatus().setLoadFailed(error);
        if (feedListener != null) {
            feedListener.onAdFailedToLoad(lineItem.getId(), error);
        }
    }

    private void markFeedListConsumed() {
        LogUtil.d(TAG, "setConsumed");
        getStatus().setConsumed();
    }

    public abstract List<Feed<T>> getFeedList();

    /**
     * Bound to the main looper, so the posted load and destroy work and the timeout delivery all
     * run on the UI thread. The weak reference lets a dropped ad be collected, and messages
     * arriving after that are ignored.
     */
    private static class LoadTimeoutHandler extends Handler {
        private WeakReference<BaseFeedAd> ownerRef;

        LoadTimeoutHandler(BaseFeedAd ad) {
            super(Looper.getMainLooper());
            this.ownerRef = new WeakReference<>(ad);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            BaseFeedAd ad = ownerRef.get();
            if (ad == null) {
                return;
            }
            // Only the load-timeout code is handled; it reports a TIMEOUT error through the same
            // path as a network failure.
            if (msg.what == 4098) {
                ad.onLoadFailed(AdError.TIMEOUT().appendError("TimeOut After MaxLoadTime: 30000"));
            }
        }
    }
}
