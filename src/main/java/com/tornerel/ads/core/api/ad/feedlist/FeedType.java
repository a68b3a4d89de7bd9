/*
 * Layout styles a feed ad can take; a MultiStyleNativeAdLayout maps each to a layout.
 */
package com.tornerel.ads.core.api.ad.feedlist;

public enum FeedType {
    LARGE_IMAGE, SMALL_IMAGE, SMALL_IMAGE_VERTICAL, GROUP_IMAGE, VIDEO
}
