/*
 * Stand-in for an outside ad network, which is not rebuilt here. It loads from its line item's
 * config (a "placement" is required, "title" is the ad's text) and reports each event through
 * its adapter base's listener, so the base's own code runs for every callback.
 */
package standin.adnetwork;

import android.content.Context;
import android.view.View;

import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.adbase.BaseNetworkAd;

/**
 * A native ad: fills the layout it is given with the ad's text.
 */
public class StandInNativeAd extends BaseNetworkAd {

    public StandInNativeAd(Context context, ILineItem lineItem) {
        super(context, lineItem);
    }

    @Override
    protected void loadAd() {
        StandInAd.load(getReadyLineItem(), getListener());
    }

    @Override
    protected View getAdView(NativeAdLayout layout) {
        layout.getTitleView().setText(StandInAd.text(getReadyLineItem()));
        StandInAd.reportEvents(layout.getRootView(), getListener());
        return layout.getRootView();
    }

    @Override
    protected void destroy() {
    }
}
