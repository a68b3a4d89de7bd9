package com.tornerel.ads.core.api.ad.nativead.layout;

import com.tornerel.ads.core.internal.config.model.LineItem;

/**
 * Given by the app: the layout for a line item's ad.
 */
public interface INativeAdLayoutPolicy {

    /**
     * Lets each line item get its own layout.
     */
    NativeAdLayout getNativeAdLayout(LineItem lineItem);
}
