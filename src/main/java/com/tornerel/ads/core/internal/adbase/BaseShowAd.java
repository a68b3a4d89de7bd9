/*
 * Base for ads that are loaded first and shown later on request, with a network subclass supplying
 * loadAd, show and destroy. innerLoadAd checks AdStatus, marks it loading and posts to the
 * main-looper handler. That task registers an optional lifecycle listener, arms the load timeout
 * and calls loadAd. innerShow works only when the ad is ready and not already shown; it records a
 * show call, arms a forced-close message and calls show. The subclass reports through getListener,
 * whose callbacks cancel the matching timers, update the status, drop repeated show, click and
 * close events per load, and forward to the MediatorListener given to setAdListener.
 */
package com.tornerel.ads.core.internal.adbase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.ad.lifecycle.LifecycleListener;
import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.AdListener;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.tracker.TorneRelAdsTracker;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.lifecycle.LifecycleManager;
import com.tornerel.ads.core.internal.listener.MediatorListener;

import java.lang.ref.WeakReference;

public abstract class BaseShowAd extends AdAdapter {

    /**
     * Load timeout in milliseconds, armed by innerLoadAd and quoted in the timeout error text.
     */
    private static final int MAX_LOAD_TIME = 60000;
    /**
     * Default forced-close delay in milliseconds after show; subclasses change it through
     * getMaxShowTime.
     */
    private static final int MAX_SHOW_TIME = 90000;
    /**
     * Handler message codes: this one fires the load timeout, and MSG_SET_CLOSED forces a close
     * when a show lasts too long.
     */
    private static final int MSG_SET_FAILED = 4097;
    private static final int MSG_SET_CLOSED = 4098;
    protected final String TAG = getClass().getSimpleName();
    private AdStatus mStatus;
    private AdListener mAdListener;
    private MediatorListener mInnerAdListener;
    private LineItem mLineItem;
    private Handler mUIHandler;
    private NetworkConfigs mNetworkConfigs;
    /**
     * Set by the first onAdShown after a load and cleared by the first close; while it is true,
     * innerShow does nothing.
     */
    private boolean mIsShown;
    private LifecycleListener mLifecycleListener;
    /**
     * Flags that keep repeated click, close and shown events to one report per load;
     * notifyAdLoaded resets all three.
     */
    private boolean mHasTrackClick;
    private boolean mHasTrackClose;
    private boolean mHasTrackShown;

    public BaseShowAd(Context context, ILineItem lineItem) {
        this.mLineItem = (LineItem) lineItem;
        this.mStatus = new AdStatus(mLineItem.getRequestTimeOut(), mLineItem.getExpireTime(), mLineItem.getRetryInterval());
        mStatus.setStatusConfig(mLineItem.getStatusConfig());
        mUIHandler = new ShowMessageHandler(this);
        LogUtil.d(TAG, "LineItem is " + mLineItem.getParams());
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

    /**
     * The field is never reassigned; when the incoming item differs, the existing LineItem
     * receives the new values through update().
     */
    @Override
    public void updateLineItem(ILineItem lineItem) {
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
     * Receives loaded, shown, clicked, closed and failed events, each keyed by the line item id.
     */
    @Override
    public void setAdListener(MediatorListener listener) {
        this.mInnerAdListener = listener;
    }

    public void setNetworkConfigs(NetworkConfigs networkConfigs) {
        this.mNetworkConfigs = networkConfigs;
    }

    protected NetworkConfigs getNetworkConfigs() {
        return mNetworkConfigs;
    }

    protected <C> C getNetworkConfig(Class<C> clazz) {
        return mNetworkConfigs != null ? mNetworkConfigs.getNetworkConfig(clazz) : null;
    }

    protected <C> C getNetworkConfigOrGlobal(Class<C> clazz) {
        return mNetworkConfigs != null ? mNetworkConfigs.getNetworkConfigOrGlobal(clazz) : NetworkConfigs.getGlobalNetworkConfig(clazz);
    }

    protected abstract void loadAd();

    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    public boolean innerLoadAd() {
        if (canLoad()) {
            LogUtil.d(TAG, "loadAd");
            notifyAdLoading();
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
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
                        // Armed before loadAd, so a callback that arrives synchronously from
                        // loadAd can already cancel it; a throwing loadAd still ends in a timeout
                        // failure.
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
     * Both the status and the subclass isReady must agree; if isReady throws, it counts as true,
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

    protected boolean isReady() {
        return true;
    }

    @Override
    public AdStatus getStatus() {
        return mStatus;
    }

    protected abstract void show(@Nullable Activity activity);

    protected abstract void show();

    public void innerShow() {
        innerShow(null);
    }

    /**
     * Does nothing unless the ad is ready and not yet shown. Otherwise it posts to the main
     * looper, so show(activity) runs on the UI thread. The forced close is armed before show; with
     * the default 90000 ms, an ad that never reports closed is closed by the handler 90 seconds
     * later.
     */
    public void innerShow(@Nullable final Activity activity) {
        if (innerIsReady() && !mIsShown) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TorneRelAdsTracker.getInstance().trackAdCallShow(mLineItem);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                    try {
                        int maxShowTime = getMaxShowTime();
                        if (maxShowTime > 0) {
                            mUIHandler.sendEmptyMessageDelayed(MSG_SET_CLOSED, maxShowTime);
                        }
                        show(activity);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Subclasses return a delay in milliseconds; a value of zero or less arms no forced close.
     */
    protected int getMaxShowTime() {
        return MAX_SHOW_TIME;
    }

    public boolean isShown() {
        return mIsShown;
    }

    public int getNetworkId() {
        return mLineItem.getNetwork().getNetworkId();
    }

    /**
     * The lifecycle listener is unregistered at once, while removing the timers and calling the
     * subclass destroy are posted behind main-looper work already queued.
     */
    @Override
    public void innerDestroy() {
        LogUtil.d(TAG, "destroy");
        LifecycleManager.getInstance().unregister(mLifecycleListener);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Pending timeout and forced close are dropped; the destroyed ad reports neither.
                mUIHandler.removeMessages(MSG_SET_FAILED);
                mUIHandler.removeMessages(MSG_SET_CLOSED);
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
     * Clears both timers and the per-load repeat flags. When the status is not in the loading
     * state, the load is recorded as auto-loaded and counted as a request by the tracker.
     * Otherwise it is marked loaded in the usual way.
     */
    private void notifyAdLoaded() {
        mUIHandler.removeMessages(MSG_SET_FAILED);
        mUIHandler.removeMessages(MSG_SET_CLOSED);
        mHasTrackShown = false;
        mHasTrackClick = false;
        mHasTrackClose = false;
        if (!getStatus().isLoading()) {
            LogUtil.d(TAG, "ad auto request loaded");
            getStatus().setAutoLoaded();
            TorneRelAdsTracker.getInstance().trackAdRequest(mLineItem);
        } else {
            LogUtil.d(TAG, "ad loaded");
            getStatus().setLoaded();
        }
        if (mInnerAdListener != null) {
            mInnerAdListener.onAdLoaded(mLineItem.getId());
        }
    }

    /**
     * Only the first show after a load sets mIsShown and tells the listener; later ones are just
     * logged.
     */
    private void notifyAdShown() {
        if (!mHasTrackShown) {
            mHasTrackShown = true;
            LogUtil.d(TAG, "ad shown");
            mIsShown = true;
            if (mInnerAdListener != null) {
                mInnerAdListener.onAdShown(mLineItem.getId());
            }
        } else {
            LogUtil.d(TAG, "ad shown again");
        }
    }

    /**
     * The tracker counts one click per load, but the listener hears every click.
     */
    private void notifyAdClicked() {
        if (!mHasTrackClick) {
            mHasTrackClick = true;
            LogUtil.d(TAG, "ad clicked");
            TorneRelAdsTracker.getInstance().trackAdClicked(mLineItem);
        } else {
            LogUtil.d(TAG, "ad clicked again");
        }
        if (mInnerAdListener != null) {
            mInnerAdListener.onAdClicked(mLineItem.getId());
        }
    }

    /**
     * Cancels the forced-close timer. The first close after a load marks the status consumed,
     * clears mIsShown and tells the listener. The handler's forced close also comes through here,
     * so a real close after it is only logged.
     */
    private void notifyAdClosed() {
        mUIHandler.removeMessages(MSG_SET_CLOSED);
        if (!mHasTrackClose) {
            mHasTrackClose = true;
            LogUtil.d(TAG, "ad closed");
            getStatus().setConsumed();
            mIsShown = false;
            if (mInnerAdListener != null) {
                mInnerAdListener.onAdClosed(mLineItem.getId());
            }
        } else {
            LogUtil.d(TAG, "ad closed again");
        }
    }

    /**
     * Cancels only the load timer, since a failed load has no show running. It stamps the error
     * with the line item's network, ad unit id, name and params, records it in the status, then
     * notifies.
     */
    private void notifyAdLoadFailed(AdError error) {
        mUIHandler.removeMessages(MSG_SET_FAILED);
        error.innerNetwork(mLineItem.getNetwork())
                .innerAdUnitId(mLineItem.getAdUnitId())
                .innerAdUnitName(mLineItem.getAdUnitName())
                .innerLineItemParams(mLineItem.getParams());
        LogUtil.d(TAG, "ad load failed, error is:\n" + error);
        getStatus().setLoadFailed(error);
        if (mInnerAdListener != null) {
            mInnerAdListener.onAdFailedToLoad(mLineItem.getId(), error);
        }
    }

    /**
     * Main-looper handler that holds the ad weakly; messages for an ad that has been collected are
     * dropped.
     */
    private static class ShowMessageHandler extends Handler {
        private WeakReference<BaseShowAd> ownerRef;

        ShowMessageHandler(BaseShowAd ad) {
            super(Looper.getMainLooper());
            this.ownerRef = new WeakReference<>(ad);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            BaseShowAd ad = ownerRef.get();
            if (ad == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SET_FAILED:
                    // The timeout takes the same path as a network failure, so the status and the
                    // listener see an ordinary load failure.
                    ad.notifyAdLoadFailed(AdError.TIMEOUT().appendError("TimeOut After MaxLoadTime: " + MAX_LOAD_TIME));
                    break;
                case MSG_SET_CLOSED:
                    LogUtil.d(ad.TAG, "Set Closed After MaxShowTime: " + ad.getMaxShowTime());
                    // The forced close takes the same path as a real close, so it marks the status
                    // consumed and clears mIsShown.
                    ad.notifyAdClosed();
                    break;
            }
        }
    }
}
