/*
 * Gives each ad event a fixed label and writes it as one debug line under the TorneRelAdsTracker
 * tag through LogUtil, via a shared singleton. Unit-level events identify the unit by its type and
 * id. Line-item events print the item's full JSON params, and failure events put the AdError's
 * text in front of that.
 */
package com.tornerel.ads.core.api.tracker;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.AdUnit;
import com.tornerel.ads.core.internal.config.model.LineItem;

/**
 * Records ad events. No tracking server is configured, so each event goes to the log with its
 * unit's or line item's params.
 */
public class TorneRelAdsTracker {
    private static final String TAG = "TorneRelAdsTracker";
    /**
     * Created eagerly with the class; the private constructor keeps this the only instance.
     */
    private static final TorneRelAdsTracker INSTANCE = new TorneRelAdsTracker();

    private TorneRelAdsTracker() {
    }

    public static TorneRelAdsTracker getInstance() {
        return INSTANCE;
    }

    private void track(String event, AdUnit adUnit) {
        // Example: unit id "banner-1" of type "banner" logs "AdUnit Request, AdUnit:
        // banner_banner-1".
        LogUtil.d(TAG, event + ", AdUnit: " + adUnit.getAdTypeName() + "_" + adUnit.getId());
    }

    private void track(String event, LineItem lineItem) {
        // Logs the whole JSON of the line item, so every field of its config shows in each event.
        LogUtil.d(TAG, event + ", LineItem: " + lineItem.getParams());
    }

    public void trackAdUnitRequest(AdUnit adUnit) {
        track("AdUnit Request", adUnit);
    }

    public void trackAdUnitLoaded(AdUnit adUnit) {
        track("AdUnit Loaded", adUnit);
    }

    public void trackAdUnitFailedToLoad(AdUnit adUnit, AdError error) {
        // The error's toString goes into the label, giving "AdUnit Failed: AdError{...}, AdUnit:
        // ..." as one entry.
        track("AdUnit Failed: " + error, adUnit);
    }

    public void trackAdRequest(LineItem lineItem) {
        track("Request", lineItem);
    }

    public void trackAdLoaded(LineItem lineItem) {
        track("Loaded", lineItem);
    }

    public void trackAdFailedToLoad(LineItem lineItem, AdError error) {
        track("Failed: " + error, lineItem);
    }

    public void trackAdCallShow(LineItem lineItem) {
        track("CallShow", lineItem);
    }

    public void trackAdShown(LineItem lineItem) {
        track("Shown", lineItem);
    }

    public void trackAdClicked(LineItem lineItem) {
        track("Clicked", lineItem);
    }

    public void trackAdClosed(LineItem lineItem) {
        track("Closed", lineItem);
    }

    public void trackVideoStarted(LineItem lineItem) {
        track("VideoStarted", lineItem);
    }

    public void trackVideoCompleted(LineItem lineItem) {
        track("VideoCompleted", lineItem);
    }

    public void trackRewarded(LineItem lineItem) {
        track("Rewarded", lineItem);
    }

    public void trackRewardFailed(LineItem lineItem) {
        track("RewardFailed", lineItem);
    }
}
