/*
 * Stand-in for an outside ad network, which is not rebuilt here. It loads from its line item's
 * config (a "placement" is required, "title" is the ad's text) and reports each event through
 * its adapter base's listener, so the base's own code runs for every callback.
 */
package standin.adnetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.adbase.BaseRewardedVideoAd;

import org.json.JSONObject;

/**
 * A rewarded video: the Dialog plays it; when it is dismissed the video is complete and the reward
 * that the config names ("rewardName", "rewardAmount") is given, or the reward fails without one.
 */
public class StandInRewardedVideoAd extends BaseRewardedVideoAd {

    public StandInRewardedVideoAd(Context context, ILineItem lineItem) {
        super(context, lineItem);
    }

    @Override
    protected void loadAd() {
        StandInAd.load(getReadyLineItem(), getListener());
    }

    @Override
    protected void show() {
        show(null);
    }

    @Override
    protected void show(@Nullable Activity activity) {
        StandInAd.openDialog(activity, getReadyLineItem(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                JSONObject config = StandInAd.config(getReadyLineItem());
                String rewardName = config.optString("rewardName");
                getListener().onVideoCompleted();
                if (rewardName.isEmpty()) {
                    getListener().onRewardFailed();
                } else {
                    getListener().onRewarded(new RewardedVideoAd.RewardItem(rewardName,
                            config.optInt("rewardAmount")));
                }
                getListener().onAdClosed();
            }
        });
        getListener().onAdShown();
        getListener().onVideoStarted();
    }

    @Override
    protected void destroy() {
    }
}
