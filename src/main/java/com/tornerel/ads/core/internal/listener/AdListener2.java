package com.tornerel.ads.core.internal.listener;

import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.listener.AdError;

/**
 * An ad's events with the id of its line item, and the feed they concern, if any.
 */
public interface AdListener2 {

    void onAdLoaded(String id);

    /**
     * Feed ads pass the feed the event concerns; callers must also allow a null feed.
     */
    void onAdShown(String id, @Nullable Feed feed);

    void onAdClicked(String id, @Nullable Feed feed);

    void onAdClosed(String id, @Nullable Feed feed);

    void onAdFailedToLoad(String id, AdError error);
}
