/*
 * Events of a single ad as the app receives them.
 */
package com.tornerel.ads.core.api.listener;

public interface AdListener {

    void onAdLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(AdError error);
}
