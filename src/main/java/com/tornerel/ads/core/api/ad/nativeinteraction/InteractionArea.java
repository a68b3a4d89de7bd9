package com.tornerel.ads.core.api.ad.nativeinteraction;

/**
 * @deprecated Use {@link com.tornerel.ads.core.api.ad.nativead.layout.InteractiveArea} instead.
 */
@Deprecated
public enum InteractionArea {
    /**
     * Its one value matches InteractiveArea.All().
     */
    ALL
}
