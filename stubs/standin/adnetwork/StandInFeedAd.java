/*
 * Stand-in for an outside ad network, which is not rebuilt here. It loads from its line item's
 * config (a "placement" is required, "title" is the ad's text) and reports each event through
 * its adapter base's listener, so the base's own code runs for every callback.
 */
package standin.adnetwork;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.feedlist.FeedType;
import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.adbase.BaseFeedAd;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed: each load makes getCount() feeds (the config's "count"), whose data is their text, each
 * reporting its own shown and clicks.
 */
public class StandInFeedAd extends BaseFeedAd<String> {
    private final List<Feed<String>> feeds = new ArrayList<>();

    public StandInFeedAd(Context context, ILineItem lineItem) {
        super(context, lineItem);
        setCount(StandInAd.config(lineItem).optInt("count", 1));
    }

    @Override
    protected void loadAd() {
        AdError error = StandInAd.loadError(getReadyLineItem());
        if (error != null) {
            getFeedAdListener().onAdFailedToLoad(error);
            return;
        }
        feeds.clear();
        for (int i = 1; i <= getCount(); i++) {
            feeds.add(new Feed<>(StandInAd.text(getReadyLineItem()) + " #" + i));
        }
        getFeedAdListener().onAdLoaded();
    }

    @Override
    public List<Feed<String>> getFeedList() {
        return new ArrayList<>(feeds);
    }

    @Override
    protected View getView(@NonNull String data, FeedType feedType, NativeAdLayout layout) {
        final Feed<String> feed = find(data);
        layout.getTitleView().setText(data);
        View view = layout.getRootView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFeedAdListener().onAdClicked(feed);
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getFeedAdListener().onAdShown(feed);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    private Feed<String> find(String data) {
        for (Feed<String> feed : feeds) {
            if (feed.getData().equals(data)) {
                return feed;
            }
        }
        return null;
    }

    @Override
    protected void destroy() {
        feeds.clear();
    }
}
