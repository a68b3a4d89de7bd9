/*
 * Adapters for each ad base whose loadAd does nothing, so no load is ever answered and only the
 * base's own maximum load time can end it. AdFormatsTest builds them by class name through
 * AdapterFactory, which uses the public (Context, ILineItem) constructor each one declares.
 */
package com.tornerel.ads.core.internal.adbase;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.feedlist.FeedType;
import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.api.model.ILineItem;

import java.util.List;

/**
 * One adapter per base whose network never answers a load.
 */
public final class SilentAds {

    /**
     * Rewarded base; both show methods are empty because no load ever succeeds to be shown.
     */
    public static class Rewarded extends BaseRewardedVideoAd {
        public Rewarded(Context context, ILineItem lineItem) {
            super(context, lineItem);
        }

        @Override protected void loadAd() { }

        @Override protected void destroy() { }

        @Override protected void show() { }

        @Override protected void show(Activity activity) { }
    }

    public static class FullScreen extends BaseShowAd {
        public FullScreen(Context context, ILineItem lineItem) {
            super(context, lineItem);
        }

        @Override protected void loadAd() { }

        @Override protected void destroy() { }

        @Override protected void show() { }

        @Override protected void show(Activity activity) { }
    }

    /**
     * Banner base; the null view is never reached because no load succeeds.
     */
    public static class Banner extends BaseViewAd {
        public Banner(Context context, ILineItem lineItem) {
            super(context, lineItem);
        }

        @Override protected void loadAd() { }

        @Override protected void destroy() { }

        @Override protected View getAdView() { return null; }
    }

    /**
     * Native base; like the banner, its view method is never reached.
     */
    public static class Native extends BaseNetworkAd {
        public Native(Context context, ILineItem lineItem) {
            super(context, lineItem);
        }

        @Override protected void loadAd() { }

        @Override protected void destroy() { }

        @Override protected View getAdView(NativeAdLayout layout) { return null; }
    }

    /**
     * Feed base over String data; the feed list and feed views are null because no feed is ever
     * loaded.
     */
    public static class Feeds extends BaseFeedAd<String> {
        public Feeds(Context context, ILineItem lineItem) {
            super(context, lineItem);
        }

        @Override protected void loadAd() { }

        @Override protected void destroy() { }

        @Override protected View getView(String data, FeedType feedType, NativeAdLayout layout) { return null; }

        @Override public List<Feed<String>> getFeedList() { return null; }
    }
}
