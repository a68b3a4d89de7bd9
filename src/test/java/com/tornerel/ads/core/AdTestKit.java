/*
 * Helpers shared by the ad tests. unit and item build the JSON config text that AdUnit parses, and
 * idle and idleFor drive Robolectric's main looper. RecordingListener turns each event the app
 * hears into a string, so a test compares one list against the expected order.
 */
package com.tornerel.ads.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.internal.config.model.AdUnit;
import com.tornerel.ads.core.internal.listener.RewardListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Ad units from JSON config, a listener that records what the app hears, and looper steps.
 */
public final class AdTestKit {

    /** A unit of the given type, sort mode, load order and load limit, over the given line items. */
    public static AdUnit unit(String adType, String sortMode, String loadOrder, int loadLimit,
                              String... lineItems) throws Exception {
        // Values are concatenated without escaping, so the strings passed in must not contain
        // quotes; line items are already JSON objects and are joined into the array as given.
        return new AdUnit("{\"id\": \"unit-" + adType + "\", \"name\": \"" + adType + " unit\", "
                + "\"adType\": \"" + adType + "\", \"sortMode\": \"" + sortMode + "\", "
                + "\"loadOrder\": \"" + loadOrder + "\", \"loadLimit\": " + loadLimit + ", "
                + "\"lineItems\": [" + String.join(", ", lineItems) + "]}");
    }

    /** A line item; more holds its other config fields, as JSON members. */
    public static String item(String id, Class<?> adapter, double ecpm, String more) {
        // An empty more adds nothing, so item("x", A.class, 1, "") gives {"id": "x", "className":
        // "<A's name>", "ecpm": 1.0}, with ecpm printed as a double.
        return "{\"id\": \"" + id + "\", \"className\": \"" + adapter.getName() + "\", \"ecpm\": "
                + ecpm + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs tasks as they fall due; tests use
     * it to step to one millisecond before a timeout and then onto it.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Each event becomes "<event> <id>"; a failure reported with an empty id appears as "failed "
     * with a trailing space.
     */
    public static class RecordingListener implements RewardListener {
        public final List<String> events = new ArrayList<>();
        /**
         * Keeps only the latest failure's error, for tests that check its message.
         */
        public AdError error;

        @Override
        public void onAdLoaded(String id) {
            events.add("loaded " + id);
        }

        @Override
        public void onAdShown(String id) {
            events.add("shown " + id);
        }

        @Override
        public void onAdClicked(String id) {
            events.add("clicked " + id);
        }

        @Override
        public void onAdClosed(String id) {
            events.add("closed " + id);
        }

        @Override
        public void onAdFailedToLoad(String id, AdError error) {
            this.error = error;
            events.add("failed " + id);
        }

        @Override
        public void onVideoStarted(String id) {
            events.add("started " + id);
        }

        @Override
        public void onVideoCompleted(String id) {
            events.add("completed " + id);
        }

        @Override
        public void onRewarded(String id, RewardedVideoAd.RewardItem rewardItem) {
            // The reward item is appended through its toString, which the tests expect as "10
            // coin".
            events.add("rewarded " + id + " " + rewardItem);
        }

        @Override
        public void onRewardFailed(String id) {
            events.add("reward failed " + id);
        }
    }
}
