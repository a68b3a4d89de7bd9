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

import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.adbase.BaseShowAd;

/**
 * A full-screen ad: the Dialog shows it, and its dismissal closes it.
 */
public class StandInInterstitialAd extends BaseShowAd {

    public StandInInterstitialAd(Context context, ILineItem lineItem) {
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
                getListener().onAdClosed();
            }
        });
        getListener().onAdShown();
    }

    @Override
    protected void destroy() {
    }
}
