/*
 * Adds a rewarded video's playback and reward outcomes to the mediator events, each tagged with
 * its line item's id.
 */
package com.tornerel.ads.core.internal.listener;

import com.tornerel.ads.core.api.ad.RewardedVideoAd;

public interface RewardListener extends MediatorListener {

    void onVideoStarted(String id);

    void onVideoCompleted(String id);

    void onRewarded(String id, RewardedVideoAd.RewardItem rewardItem);

    void onRewardFailed(String id);
}
