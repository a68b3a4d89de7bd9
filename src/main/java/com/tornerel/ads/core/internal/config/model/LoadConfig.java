package com.tornerel.ads.core.internal.config.model;

/**
 * How an ad unit orders and picks its line items.
 */
public class LoadConfig {

    /**
     * TIME: the first ready line item wins. ECPM: a ready line item waits for those of higher eCPM
     * that are still loading.
     */
    public enum SortMode {
        /**
         * TIME is the default when "sortMode" is absent.
         */
        TIME, ECPM
    }

    /**
     * SHUFFLE: a shuffle weighted by each line item's weight. SORT: higher eCPM first.
     */
    public enum LoadOrder {
        /**
         * modeName is display text; the config uses the constant's name, e.g. "SHUFFLE".
         */
        SHUFFLE("Weighted Shuffle"),
        SORT("Sorted By Ecpm");

        private final String modeName;

        LoadOrder(String modeName) {
            this.modeName = modeName;
        }

        public String getModeName() {
            return modeName;
        }
    }
}
