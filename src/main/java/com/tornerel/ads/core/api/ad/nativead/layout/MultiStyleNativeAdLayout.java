package com.tornerel.ads.core.api.ad.nativead.layout;

import com.tornerel.ads.core.api.ad.feedlist.FeedType;
import com.tornerel.ads.core.internal.config.model.LineItem;

/**
 * Given by the app: a layout for each feed type.
 */
public interface MultiStyleNativeAdLayout {

    /**
     * Called with a feed's style and the line item that loaded it.
     */
    NativeAdLayout getLayout(FeedType feedType, LineItem lineItem);
}
