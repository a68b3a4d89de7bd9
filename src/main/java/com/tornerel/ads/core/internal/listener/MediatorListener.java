package com.tornerel.ads.core.internal.listener;

import com.tornerel.ads.core.api.listener.AdError;

/**
 * An ad's events with the id of its line item.
 */
public interface MediatorListener {

    void onAdLoaded(String id);

    void onAdShown(String id);

    void onAdClicked(String id);

    void onAdClosed(String id);

    /**
     * A whole round's failure arrives with an empty id, as AdMediatorTest shows.
     */
    void onAdFailedToLoad(String id, AdError error);
}
