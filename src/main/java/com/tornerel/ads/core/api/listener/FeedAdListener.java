/*
 * Feed ad events for the app; shown, clicked and closed may carry the feed involved, or null.
 */
package com.tornerel.ads.core.api.listener;

import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.ad.feedlist.Feed;

public interface FeedAdListener {

    void onAdLoaded();

    void onAdShown(@Nullable Feed feed);

    void onAdClicked(@Nullable Feed feed);

    void onAdClosed(@Nullable Feed feed);

    void onAdFailedToLoad(AdError error);
}
