/*
 * Stand-in for an outside ad network, which is not rebuilt here. It loads from its line item's
 * config (a "placement" is required, "title" is the ad's text) and reports each event through
 * its adapter base's listener, so the base's own code runs for every callback.
 */
package standin.adnetwork;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.adbase.BaseViewAd;
import com.tornerel.ads.core.internal.adbase.RefreshableAdapter;

/**
 * A banner: a view showing the ad's text.
 */
public class StandInBannerAd extends BaseViewAd implements RefreshableAdapter {
    private final Context context;
    private int refreshInterval;

    public StandInBannerAd(Context context, ILineItem lineItem) {
        super(context, lineItem);
        this.context = context;
    }

    @Override
    protected void loadAd() {
        StandInAd.load(getReadyLineItem(), getListener());
    }

    @Override
    protected View getAdView() {
        TextView view = new TextView(context);
        view.setText(StandInAd.text(getReadyLineItem()));
        StandInAd.reportEvents(view, getListener());
        return view;
    }

    @Override
    protected void destroy() {
    }

    @Override
    public int getRefreshInterval() {
        return refreshInterval;
    }

    @Override
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
