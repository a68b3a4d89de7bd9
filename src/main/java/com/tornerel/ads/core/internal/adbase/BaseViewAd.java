/*
 * Wraps one ad network's view-based ad for mediation. A subclass implements loadAd, getAdView and
 * destroy, and reports network events through the listener from getListener. Each event goes into
 * a private notify method that updates AdStatus, tracks the click once per load and forwards to
 * the MediatorListener. innerLoadAd posts the network load to a main-looper handler, which also
 * holds a 10-second timeout that fails a load still pending. There is no show step, no lifecycle
 * registration and no forced close; the host reads the view through innerGetAdView.
 */
package com.tornerel.ads.core.internal.adbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.AdListener;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.tracker.TorneRelAdsTracker;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.listener.MediatorListener;

import java.lang.ref.WeakReference;

public abstract class BaseViewAd extends AdAdapter {
  protected final String TAG = this.getClass().getSimpleName();
  private static final int MSG_SET_FAILED = 0x1000;
  /**
   * In milliseconds: 10 * 1000 = 10,000 ms, so a load with no loaded or failed callback is failed
   * after 10 s.
   */
  private static final int MAX_LOAD_TIME = 10 * 1000;
  private LineItem lineItem;
  private NetworkConfigs networkConfigs;
  private AdListener adListener;
  private AdStatus status;
  private Handler uiHandler;
  /**
   * Host-supplied parent view, exposed to subclasses through getContainer.
   */
  private ViewGroup container;
  private View bottomArea;
  private MediatorListener innerAdListener;
  /**
   * Reset by every loaded callback, so shown and close are reported and the click is tracked once
   * per load.
   */
  private boolean hasTrackShown;
  private boolean hasTrackClick;
  private boolean hasTrackClose;
  private int width;
  private int height;

  /**
   * The line item must be a LineItem, or the cast throws; its timeout, expiry and retry values
   * configure the AdStatus.
   */
  public BaseViewAd(Context context, ILineItem lineItem) {
    this.lineItem = (LineItem) lineItem;
    this.status = new AdStatus(this.lineItem.getRequestTimeOut(),
        this.lineItem.getExpireTime(), this.lineItem.getRetryInterval());
    this.status.setStatusConfig(this.lineItem.getStatusConfig());
    uiHandler = new WeakViewAdHandler(this);
    LogUtil.d(TAG, "LineItem is " + this.lineItem.getParams());
    // Subclasses pass network events here, and each callback goes to its notify method.
    this.adListener = new AdListener() {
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
    };
  }

  protected AdListener getListener() {
    return adListener;
  }

  /**
   * Merges changes into the existing LineItem, keeping the same object; equal items are skipped.
   */
  @Override public void updateLineItem(ILineItem lineItem) {
    if (!this.lineItem.equals(lineItem)) {
      LogUtil.d(TAG, "updateLineItem: " + lineItem.toString());
      this.lineItem.update((LineItem) lineItem);
    }
  }

  @Override public ILineItem getReadyLineItem() {
    return lineItem;
  }

  @Override
  public void setAdListener(MediatorListener adListener) {
    // Any MediatorListener is accepted; no subtype is required.
    this.innerAdListener = adListener;
  }

  protected ViewGroup getContainer() {
    return container;
  }

  public void setContainer(ViewGroup container) {
    this.container = container;
  }

  @Deprecated
  protected View getBottomArea() {
    return bottomArea;
  }

  @Deprecated
  public void setBottomArea(View bottomArea) {
    this.bottomArea = bottomArea;
  }

  @Deprecated
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Deprecated
  public int getWidth() {
    return width;
  }

  @Deprecated
  public int getHeight() {
    return height;
  }

  public void setNetworkConfigs(NetworkConfigs networkConfigs) {
    this.networkConfigs = networkConfigs;
  }

  protected NetworkConfigs getNetworkConfigs() {
    return networkConfigs;
  }

  protected <C> C getNetworkConfig(Class<C> cls) {
    return networkConfigs != null ? networkConfigs.getNetworkConfig(cls) : null;
  }

  /**
   * Falls back to the global config when no per-ad configs are set.
   */
  protected <C> C getNetworkConfigOrGlobal(Class<C> cls) {
    return networkConfigs != null ? networkConfigs.getNetworkConfigOrGlobal(cls)
        : NetworkConfigs.getGlobalNetworkConfig(cls);
  }

  /**
   * Status turns loading before true is returned. The timeout is queued before loadAd, so a
   * callback raised inside loadAd can still cancel it.
   */
  @Override
  public boolean innerLoadAd() {
    if (canLoad()) {
      LogUtil.d(TAG, "loadAd");
      notifyAdLoading();
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            uiHandler.sendEmptyMessageDelayed(MSG_SET_FAILED, MAX_LOAD_TIME);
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
   * checkReady is constant true, so the result follows the status alone.
   */
  @Override public boolean innerIsReady() {
    boolean isReady = true;
    try {
      isReady = checkReady();
    } catch (Exception | Error e) {
      e.printStackTrace();
    }
    return getStatus().isReady() && isReady;
  }

  @Override public AdStatus getStatus() {
    return status;
  }

  /**
   * An Exception from getAdView gives null to the caller; Errors are not caught here.
   */
  public View innerGetAdView() {
    try {
      return getAdView();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public int getNetworkId() {
    return lineItem.getNetwork().getNetworkId();
  }

  /**
   * Timer removal and destroy run later on the main thread, after any work already posted.
   */
  @Override public void innerDestroy() {
    LogUtil.d(TAG, "destroy");
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        // A pending load timeout is dropped, so the destroyed ad reports no failure.
        uiHandler.removeMessages(MSG_SET_FAILED);
        try {
          destroy();
        } catch (Exception | Error e) {
          e.printStackTrace();
        }
      }
    });
  }

  protected abstract void loadAd();

  protected abstract void destroy();

  protected abstract View getAdView();

  private void notifyAdLoading() {
    LogUtil.d(TAG, "ad loading");
    getStatus().setLoading();
  }

  /**
   * Every loaded callback sets the status to loaded, whether or not innerLoadAd started the load.
   */
  private void notifyAdLoaded() {
    uiHandler.removeMessages(MSG_SET_FAILED);
    hasTrackShown = false;
    hasTrackClick = false;
    hasTrackClose = false;
    LogUtil.d(TAG, "ad loaded");
    getStatus().setLoaded();
    if (innerAdListener != null)
      innerAdListener.onAdLoaded(lineItem.getId());
  }

  /**
   * Only the first shown event per load reaches the listener; repeats are only logged.
   */
  private void notifyAdShown() {
    if (!hasTrackShown) {
      hasTrackShown = true;
      LogUtil.d(TAG, "ad shown");
      if (innerAdListener != null)
        innerAdListener.onAdShown(lineItem.getId());
    } else {
      LogUtil.d(TAG, "ad shown again");
    }
  }

  /**
   * The click is tracked once per load, but the listener hears every click.
   */
  private void notifyAdClicked() {
    if (!hasTrackClick) {
      hasTrackClick = true;
      LogUtil.d(TAG, "ad clicked");
      TorneRelAdsTracker.getInstance().trackAdClicked(lineItem);
    } else {
      LogUtil.d(TAG, "ad clicked again");
    }
    if (innerAdListener != null)
      innerAdListener.onAdClicked(lineItem.getId());
  }

  /**
   * The first close marks the status consumed and informs the listener; later ones are only
   * logged.
   */
  private void notifyAdClosed() {
    if (!hasTrackClose) {
      hasTrackClose = true;
      LogUtil.d(TAG, "ad closed");
      getStatus().setConsumed();
      if (innerAdListener != null)
        innerAdListener.onAdClosed(lineItem.getId());
    } else {
      LogUtil.d(TAG, "ad closed again");
    }
  }

  /**
   * Cancels the timeout so the timer cannot report a second failure, then tags the error with
   * network and ad unit details.
   */
  private void notifyAdLoadFailed(AdError error) {
    uiHandler.removeMessages(MSG_SET_FAILED);
    error.innerNetwork(lineItem.getNetwork())
        .innerAdUnitId(lineItem.getAdUnitId())
        .innerAdUnitName(lineItem.getAdUnitName())
        .innerLineItemParams(lineItem.getParams());
    LogUtil.d(TAG, "ad load failed, error is:\n" + error);
    getStatus().setLoadFailed(error);
    if (innerAdListener != null)
      innerAdListener.onAdFailedToLoad(lineItem.getId(), error);
  }

  // Fails a load that takes longer than MAX_LOAD_TIME.
  private static class WeakViewAdHandler extends Handler {
    private WeakReference<BaseViewAd> reference;

    WeakViewAdHandler(BaseViewAd baseViewAd) {
      // Main looper, so the timeout runs on the UI thread. The weak reference lets the ad be
      // collected while a message waits.
      super(Looper.getMainLooper());
      this.reference = new WeakReference<>(baseViewAd);
    }

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      BaseViewAd baseViewAd = reference.get();
      if (baseViewAd == null) return;
      switch (msg.what) {
        case MSG_SET_FAILED:
          baseViewAd.notifyAdLoadFailed(AdError.TIMEOUT()
              .appendError("TimeOut After MaxLoadTime: " + MAX_LOAD_TIME));
          break;
        default:
      }
    }
  }

  private boolean checkReady() {
    return true;
  }
}
