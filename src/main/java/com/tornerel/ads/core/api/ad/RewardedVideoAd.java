package com.tornerel.ads.core.api.ad;

/**
 * Rewarded video types that pass between the app and the adapters.
 */
public class RewardedVideoAd {

    /**
     * What a completed video earns.
     */
    public static class RewardItem {
        /**
         * Fixed at construction; only toString reads them here.
         */
        private final String name;
        private final int amount;

        public RewardItem(String name, int amount) {
            this.name = name;
            this.amount = amount;
        }

        @Override
        public String toString() {
            // E.g. name "gems" and amount 50 give "50 gems".
            return amount + " " + name;
        }
    }

    /**
     * Data the app hands to an adapter before a show, for networks that take it.
     */
    public static class RewardInData {
    }
}
