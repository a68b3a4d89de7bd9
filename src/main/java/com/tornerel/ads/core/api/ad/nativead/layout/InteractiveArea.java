package com.tornerel.ads.core.api.ad.nativead.layout;

/**
 * The part of a native ad's layout that reacts to clicks.
 */
public class InteractiveArea {

    /**
     * Private, so instances come only from the factories, here All().
     */
    private InteractiveArea() {
    }

    /**
     * The whole ad is clickable.
     */
    public static InteractiveArea All() {
        return new InteractiveArea();
    }
}
