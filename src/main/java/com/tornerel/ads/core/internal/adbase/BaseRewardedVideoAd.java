/*
 * Wraps one ad network's rewarded video for mediation. A subclass implements loadAd, show and
 * destroy, and reports network events through the listener from getListener, which routes every
 * event into the private notify methods. Those methods update the shared AdStatus, track shown,
 * click and close at most once per load, and forward events to the RewardListener set by
 * setAdListener. innerLoadAd, innerShow and innerDestroy post their work to a main-looper handler.
 * The same handler carries delayed messages that fail a load still pending after 60 seconds and
 * force a close once the show time limit passes.
 */
package com.tornerel.ads.core.internal.adbase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.ad.lifecycle.LifecycleListener;
import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.RewardedVideoAdListener;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.tracker.TorneRelAdsTracker;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.lifecycle.LifecycleManager;
import com.tornerel.ads.core.internal.listener.MediatorListener;
import com.tornerel.ads.core.internal.listener.RewardListener;

import java.lang.ref.WeakReference;

public abstract class BaseRewardedVideoAd extends AdAdapter {
  protected final String TAG = this.getClass().getSimpleName();
  /**
   * Message codes for the handler: a load timeout and a forced close.
   */
  private static final int MSG_SET_FAILED = 0x1001;
  private static final int MSG_SET_CLOSED = 0x1002;
  /**
   * In milliseconds: 60 * 1000 = 60,000 ms, so a load with no loaded or failed callback is failed
   * after 60 s.
   */
  private static final int MAX_LOAD_TIME = 60 * 1000;
  /**
   * Default forced-close delay of 90,000 ms (90 s); subclasses can change it through
   * getMaxShowTime.
   */
  private static final int MAX_SHOW_TIME = 90 * 1000;
  private LineItem mLineItem;
  /**
   * Set by the first shown callback and cleared on close; innerShow does nothing while it is true.
   */
  private boolean mIsShown;
  private NetworkConfigs mNetworkConfigs;
  private RewardedVideoAdListener mAdListener;
  private AdStatus mStatus;
  private Handler mUIHandler;
  private LifecycleListener mLifecycleListener;
  private RewardListener mInnerAdListener;
  /**
   * These three flags are reset by every loaded callback, so each load tracks one shown, one click
   * and one close.
   */
  private boolean mHasTrackShown;
  private boolean mHasTrackClick;
  private boolean mHasTrackClose;

  /**
   * The line item must be a LineItem, or the cast throws ClassCastException; its timeout, expiry
   * and retry values configure this ad's AdStatus.
   */
  public BaseRewardedVideoAd(final Context context, ILineItem lineItem) {
    this.mLineItem = (LineItem) lineItem;
    this.mStatus = new AdStatus(mLineItem.getRequestTimeOut(),
        mLineItem.getExpireTime(), mLineItem.getRetryInterval());
    this.mStatus.setStatusConfig(mLineItem.getStatusConfig());
    mUIHandler = new WeakRewardedAdHandler(this);
    LogUtil.d(TAG, "LineItem is " + mLineItem.getParams());
    // Subclasses pass network events to this listener, and each callback goes straight to the
    // matching notify method.
    this.mAdListener = new RewardedVideoAdListener() {
      @Override public void onAdLoaded() {
        notifyAdLoaded();
      }

      @Override public void onAdShown() {
        notifyAdShown();
      }

      @Override public void onAdClicked() {
        notifyAdClicked();
      }

      @Override public void onAdClosed() {
        notifyAdClosed();
      }

      @Override public void onAdFailedToLoad(AdError error) {
        notifyAdLoadFailed(error);
      }

      @Override public void onVideoStarted() {
        notifyVideoStart();
      }

      @Override public void onVideoCompleted() {
        notifyVideoCompleted();
      }

      @Override public void onRewarded(RewardedVideoAd.RewardItem rewardItem) {
        notifyRewarded(rewardItem);
      }

      @Override public void onRewardFailed() {
        notifyRewardFailed();
      }
    };
  }

  protected RewardedVideoAdListener getListener() {
    return mAdListener;
  }

  /**
   * Merges changed data into the existing LineItem instead of replacing it, so the status and
   * tracking keep the same object; equal items are skipped.
   */
  @Override public void updateLineItem(ILineItem lineItem) {
    if (!mLineItem.equals(lineItem)) {
      LogUtil.d(TAG, "updateLineItem: " + lineItem.toString());
      mLineItem.update((LineItem) lineItem);
    }
  }

  @Override public ILineItem getReadyLineItem() {
    return mLineItem;
  }

  @Override
  public void setAdListener(MediatorListener adListener) {
    // Only a RewardListener is accepted; any other MediatorListener makes the cast throw.
    this.mInnerAdListener = (RewardListener) adListener;
  }

  public void setNetworkConfigs(NetworkConfigs networkConfigs) {
    this.mNetworkConfigs = networkConfigs;
  }

  protected NetworkConfigs getNetworkConfigs() {
    return mNetworkConfigs;
  }

  protected <C> C getNetworkConfig(Class<C> cls) {
    return mNetworkConfigs != null ? mNetworkConfigs.getNetworkConfig(cls) : null;
  }

  /**
   * With no per-ad configs set, only the global config for the class is looked up.
   */
  protected <C> C getNetworkConfigOrGlobal(Class<C> cls) {
    return mNetworkConfigs != null ? mNetworkConfigs.getNetworkConfigOrGlobal(cls)
        : NetworkConfigs.getGlobalNetworkConfig(cls);
  }

  /**
   * Status becomes loading on the calling thread before true is returned; the network load itself
   * runs later on the main thread.
   */
  @Override
  public boolean innerLoadAd() {
    if (canLoad()) {
      LogUtil.d(TAG, "loadAd");
      notifyAdLoading();

      mUIHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            // The lifecycle listener is fetched once and kept, but it is registered again on every
            // load.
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
            // The timeout is queued before loadAd, so a loaded or failed callback raised inside
            // loadAd finds it and removes it. Queued afterwards, it would fail an already loaded
            // ad 60 s later.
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

  @Override public boolean innerCanLoad() {
    return canLoad();
  }

  private boolean canLoad() {
    return getStatus().canLoad();
  }

  /**
   * If the subclass check throws, isReady stays true and readiness depends on the status alone.
   */
  @Override public boolean innerIsReady() {
    boolean isReady = true;
    try {
      isReady = isReady();
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
    return getStatus().isReady() && isReady;
  }

  @Override public AdStatus getStatus() {
    return mStatus;
  }

  public void innerShow() {
    innerShow(null);
  }

  public void innerShow(@Nullable final Activity activity) {
    // Not ready, or already shown, means the call is ignored without any callback.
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
            // A value of zero or less disables the forced close. With the default 90,000, the ad
            // is closed after 90 s if the network never reports it closed.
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

  @Override public void innerDestroy() {
    LogUtil.d(TAG, "destroy");
    // Unregistering happens right away on the caller's thread, while timer removal and destroy
    // wait for the posted runnable.
    LifecycleManager.getInstance().unregister(mLifecycleListener);
    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        // Pending timeout and forced close are dropped, so the destroyed ad reports neither.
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

  public void setRewardData(RewardedVideoAd.RewardInData data) {

  }

  public int getNetworkId() {
    return mLineItem.getNetwork().getNetworkId();
  }

  protected abstract void loadAd();

  protected abstract void destroy();

  protected abstract void show();

  protected abstract void show(@Nullable Activity activity);

  /**
   * By default no lifecycle listener is supplied, so nothing is registered.
   */
  protected LifecycleListener getLifecycleListener() {
    return null;
  }

  /**
   * Delay in milliseconds before innerShow forces a close.
   */
  protected int getMaxShowTime() {
    return MAX_SHOW_TIME;
  }

  protected boolean isReady() {
    return true;
  }

  private void notifyAdLoading() {
    LogUtil.d(TAG, "ad loading");
    getStatus().setLoading();
  }

  /**
   * Cancels the load timeout and starts a new cycle of once-only tracking for this fill.
   */
  private void notifyAdLoaded() {
    mUIHandler.removeMessages(MSG_SET_FAILED);
    mHasTrackShown = false;
    mHasTrackClick = false;
    mHasTrackClose = false;
    // A loaded callback while the status is not loading means the ad filled without innerLoadAd.
    // It is marked auto-loaded, and its request is tracked here.
    if (!getStatus().isLoading()) {
      LogUtil.d(TAG, "ad auto request loaded");
      getStatus().setAutoLoaded();
      TorneRelAdsTracker.getInstance().trackAdRequest(mLineItem);
    } else {
      LogUtil.d(TAG, "ad loaded");
      getStatus().setLoaded();
    }
    if (mInnerAdListener != null) mInnerAdListener.onAdLoaded(mLineItem.getId());
  }

  /**
   * Only the first shown event sets mIsShown and reaches the listener; repeats are only logged.
   */
  private void notifyAdShown() {
    if (!mHasTrackShown) {
      mHasTrackShown = true;
      LogUtil.d(TAG, "ad shown");
      mIsShown = true;
      if (mInnerAdListener != null) mInnerAdListener.onAdShown(mLineItem.getId());
    } else {
      LogUtil.d(TAG, "ad shown again");
    }
  }

  /**
   * The click is tracked once per load, but the listener hears every click.
   */
  private void notifyAdClicked() {
    if (!mHasTrackClick) {
      mHasTrackClick = true;
      LogUtil.d(TAG, "ad clicked");
      TorneRelAdsTracker.getInstance().trackAdClicked(mLineItem);
    } else {
      LogUtil.d(TAG, "ad clicked again");
    }
    if (mInnerAdListener != null) mInnerAdListener.onAdClicked(mLineItem.getId());
  }

  private void notifyAdClosed() {
    // Cancels the forced close, so a network close and the timer together report only one close.
    // Repeats after the first are only logged.
    mUIHandler.removeMessages(MSG_SET_CLOSED);
    if (!mHasTrackClose) {
      mHasTrackClose = true;
      LogUtil.d(TAG, "ad closed");
      mIsShown = false;
      getStatus().setConsumed();
      if (mInnerAdListener != null)
        mInnerAdListener.onAdClosed(mLineItem.getId());
    } else {
      LogUtil.d(TAG, "ad closed again");
    }
  }

  /**
   * Cancels the timeout, so a real failure is not reported again by the timer. The error is tagged
   * with network, ad unit and parameters before status and listener see it.
   */
  private void notifyAdLoadFailed(AdError error) {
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

  private void notifyVideoStart() {
    LogUtil.d(TAG, "video start");
    if (mInnerAdListener != null) mInnerAdListener.onVideoStarted(mLineItem.getId());
  }

  private void notifyVideoCompleted() {
    LogUtil.d(TAG, "video completed");
    if (mInnerAdListener != null) mInnerAdListener.onVideoCompleted(mLineItem.getId());
  }

  private void notifyRewarded(RewardedVideoAd.RewardItem rewardItem) {
    LogUtil.d(TAG, "rewarded");
    if (mInnerAdListener != null) mInnerAdListener.onRewarded(mLineItem.getId(), rewardItem);
  }

  private void notifyRewardFailed() {
    LogUtil.d(TAG, "reward failed");
    if (mInnerAdListener != null) mInnerAdListener.onRewardFailed(mLineItem.getId());
  }

  // Fails a load that takes too long and closes an ad that stays shown too long.
  private static class WeakRewardedAdHandler extends Handler {
    private WeakReference<BaseRewardedVideoAd> reference;

    WeakRewardedAdHandler(BaseRewardedVideoAd baseRewardedAd) {
      // Bound to the main looper, so posted work and timeouts run on the UI thread whatever thread
      // called in.
      super(Looper.getMainLooper());
      // A weak reference keeps delayed messages from holding the ad alive. Messages for a
      // collected ad are dropped below.
      this.reference = new WeakReference<>(baseRewardedAd);
    }

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      BaseRewardedVideoAd baseRewardedAd = reference.get();
      if (baseRewardedAd == null) return;
      switch (msg.what) {
        case MSG_SET_FAILED:
          baseRewardedAd.notifyAdLoadFailed(AdError.TIMEOUT()
              .appendError("TimeOut After MaxLoadTime: " + MAX_LOAD_TIME));
          break;
        case MSG_SET_CLOSED:
          LogUtil.d(baseRewardedAd.TAG, "Set Closed After MaxShowTime: " + baseRewardedAd.getMaxShowTime());
          baseRewardedAd.notifyAdClosed();
          break;
        default:
      }
    }
  }
}
