/*
 * Tests AdMediator's scheduling with ScriptedAd, an adapter whose answer and delay come from each
 * line item's config. Each case is therefore a timeline on Robolectric's looper clock. Static
 * lists record the order of load requests and destroy calls, because AdapterFactory builds the
 * adapters reflectively and the test never holds them. The cases cover TIME versus ECPM selection,
 * the load limit, round failure, offline start, weighted shuffle, unit updates, destroy, and feed
 * events to the internal listener.
 */
package com.tornerel.ads.core.internal.mediation;

import static com.tornerel.ads.core.AdTestKit.idle;
import static com.tornerel.ads.core.AdTestKit.idleFor;
import static com.tornerel.ads.core.AdTestKit.item;
import static com.tornerel.ads.core.AdTestKit.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tornerel.ads.core.AdTestKit.RecordingListener;
import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.adbase.BaseFeedAd;
import com.tornerel.ads.core.internal.adbase.BaseShowAd;
import com.tornerel.ads.core.internal.config.model.AdUnit;
import com.tornerel.ads.core.internal.listener.AdListener2;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.adnetwork.StandInFeedAd;

@RunWith(RobolectricTestRunner.class)
public class AdMediatorTest {
    /**
     * Static so that reflectively built ScriptedAd instances can reach them; cleared before each
     * test because they outlive each one.
     */
    static final List<String> requests = new ArrayList<>();
    static final List<String> destroyed = new ArrayList<>();

    private final RecordingListener listener = new RecordingListener();

    /**
     * Answers a load as its config says: "answer" ("load" or "fail", else never) "after" ms.
     */
    public static class ScriptedAd extends BaseShowAd {
        public ScriptedAd(Context context, ILineItem lineItem) {
            super(context, lineItem);
        }

        @Override
        protected void loadAd() {
            // Records the id as soon as the mediator starts this item, before any answer, so tests
            // can check request order and the load limit.
            requests.add(getReadyLineItem().getId());
            final JSONObject config;
            try {
                // The line item's params are parsed as JSON holding the members that item() added;
                // bad JSON fails the test at once.
                config = new JSONObject(getReadyLineItem().getParams());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // optString gives an empty string for a missing answer, which matches neither branch,
            // so the item never answers; a missing after gives 0, which answers on the next looper
            // run.
            final String answer = config.optString("answer");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (answer.equals("load")) {
                        getListener().onAdLoaded();
                    } else if (answer.equals("fail")) {
                        // The failure carries the message "no fill", distinct from the mediator's
                        // own round failure message.
                        getListener().onAdFailedToLoad(AdError.INTERNAL_ERROR().innerMessage("no fill"));
                    }
                }
            }, config.optLong("after"));
        }

        @Override
        protected void show() {
        }

        @Override
        protected void show(Activity activity) {
        }

        @Override
        protected void destroy() {
            destroyed.add(getReadyLineItem().getId());
        }
    }

    private static String scripted(String id, double ecpm, String more) {
        return item(id, ScriptedAd.class, ecpm, more);
    }

    @Before
    public void startSdk() {
        requests.clear();
        destroyed.clear();
        TorneRelAds.getDefault().init(RuntimeEnvironment.getApplication());
    }

    /**
     * The app listener is set before start, and idle delivers zero-delay answers before the test's
     * first assertion.
     */
    private AdMediator<BaseShowAd> start(AdUnit unit) {
        AdMediator<BaseShowAd> mediator = new AdMediator<>(unit, new AdapterFactory());
        mediator.setAppListener(listener);
        mediator.start();
        idle();
        return mediator;
    }

    /**
     * Two items, "high" (eCPM 3, loads at 500 ms) and "low" (eCPM 2, loads at 100 ms), both
     * started at once under a load limit of 2; network, when given, is appended to low's config.
     */
    private AdMediator<BaseShowAd> startTwo(String sortMode, String network) throws Exception {
        return start(unit("interstitial", sortMode, "SORT", 2,
                scripted("high", 3, "\"answer\": \"load\", \"after\": 500"),
                scripted("low", 2, "\"answer\": \"load\", \"after\": 100" + network)));
    }

    @Test
    public void timeModeTakesTheFirstReadyItem() throws Exception {
        // At 100 ms low loads and, in TIME mode, is reported without waiting for high; requests
        // show both started in eCPM order.
        startTwo("TIME", "");
        idleFor(100);

        assertEquals(Arrays.asList("high", "low"), requests);
        assertEquals(Arrays.asList("loaded low"), listener.events);
    }

    @Test
    public void ecpmModeAndDspmobWaitForHigherEcpmStillLoadingUntilItsRequestTimeOut() throws Exception {
        // Two rounds, ECPM mode and TIME mode with low's network set to DSPMOB; in both, low's
        // success at 100 ms is held back.
        for (String[] round : new String[][]{{"ECPM", ""}, {"TIME", ", \"network\": \"DSPMOB\""}}) {
            startTwo(round[0], round[1]);
            idleFor(100);
            assertEquals(round[0], 0, listener.events.size());
            // At 500 ms high loads and is the only item reported.
            idleFor(400);
            assertEquals(round[0], Arrays.asList("loaded high"), listener.events);
            listener.events.clear();
        }

        // silent (eCPM 9) never answers; low answers at once but is held until silent's 2000 ms
        // request timeout ends it.
        start(unit("interstitial", "ECPM", "SORT", 2,
                scripted("silent", 9, "\"requestTimeOut\": 2000"),
                scripted("low", 1, "\"answer\": \"load\"")));
        idleFor(1999);
        assertEquals(0, listener.events.size());
        idleFor(1);
        assertEquals(Arrays.asList("loaded low"), listener.events);
    }

    @Test
    public void loadLimitCapsTheLoadsRunningAtOnceUntilTheirRequestTimeOut() throws Exception {
        // With a limit of 2, a and b start; b never answers, so c starts only when a's failure at
        // 100 ms frees a slot, and c loads at 200 ms.
        start(unit("interstitial", "TIME", "SORT", 2,
                scripted("a", 3, "\"answer\": \"fail\", \"after\": 100"),
                scripted("b", 2, ""),
                scripted("c", 1, "\"answer\": \"load\", \"after\": 100")));
        assertEquals(Arrays.asList("a", "b"), requests);

        idleFor(100);
        assertEquals(Arrays.asList("a", "b", "c"), requests);
        idleFor(100);
        assertEquals(Arrays.asList("loaded c"), listener.events);

        requests.clear();
        // With a limit of 1, next waits until silent's request timeout at 200 ms frees the only
        // slot.
        start(unit("interstitial", "TIME", "SORT", 1,
                scripted("silent", 2, "\"requestTimeOut\": 200"),
                scripted("next", 1, "\"answer\": \"load\"")));
        idleFor(199);
        assertEquals(Arrays.asList("silent"), requests);
        idleFor(1);
        assertEquals(Arrays.asList("silent", "next"), requests);
    }

    @Test
    public void roundFailsWhenEveryItemFailedOrTimedOut() throws Exception {
        // failing ends at 100 ms and silent ends at 200 ms by timeout; the round fails only when
        // both have ended, and is reported with an empty id.
        start(unit("interstitial", "TIME", "SORT", 2,
                scripted("silent", 3, "\"requestTimeOut\": 200"),
                scripted("failing", 2, "\"answer\": \"fail\", \"after\": 100")));
        idleFor(199);
        assertEquals(0, listener.events.size());

        idleFor(1);
        assertEquals(Arrays.asList("failed "), listener.events);
        assertTrue(listener.error.toString().contains("All LineItem Failed"));
    }

    @Test
    public void roundFailsWhenNoAdapterCanBeBuilt() throws Exception {
        // The class cannot be found, so AdapterFactory returns null and the round fails during
        // start.
        start(unit("interstitial", "TIME", "SORT", 1,
                "{\"id\": \"ghost\", \"className\": \"no.such.Adapter\", \"ecpm\": 1}"));

        assertEquals(Arrays.asList("failed "), listener.events);
        assertTrue(listener.error.toString().contains("All LineItem Failed"));
    }

    @Test
    public void roundFailsOfflineWithNothingLoading() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the round fails with a network error before any adapter's loadAd
        // runs.
        shadowOf(cm).setActiveNetworkInfo(null);

        start(unit("interstitial", "TIME", "SORT", 1, scripted("a", 1, "\"answer\": \"load\"")));

        assertEquals(Arrays.asList("failed "), listener.events);
        assertTrue(listener.error.toString().contains("Network Error"));
        assertEquals(0, requests.size());
    }

    @Test
    public void shuffleFollowsWeightsAndKeepsTheOrderOfZeroWeights() throws Exception {
        // Only b has weight, so it comes first; the zero-weight items a and c follow in their eCPM
        // order.
        start(unit("interstitial", "TIME", "SHUFFLE", 3,
                scripted("a", 3, "\"weight\": 0"),
                scripted("b", 2, "\"weight\": 5"),
                scripted("c", 1, "\"weight\": 0")));

        assertEquals(Arrays.asList("b", "a", "c"), requests);
    }

    @Test
    public void readyAdsAndUnitUpdatesKeepRemovedItemsReadyAdsFirst() throws Exception {
        // a loads at once and b at 50 ms; both are ready, but only the first is reported.
        AdMediator<BaseShowAd> mediator = start(unit("interstitial", "TIME", "SORT", 2,
                scripted("a", 3, "\"answer\": \"load\""),
                scripted("b", 2, "\"answer\": \"load\", \"after\": 50")));
        idleFor(50);
        assertEquals(Arrays.asList("loaded a"), listener.events);
        assertEquals(2, mediator.getAllReadyAds().size());
        BaseShowAd adA = mediator.getReadyAd();
        assertEquals("a", adA.getReadyLineItem().getId());

        // The new unit drops a, raises b to eCPM 5 and adds c; getLineItem still lacks c until
        // start applies the update.
        mediator.updateAdUnit(unit("interstitial", "TIME", "SORT", 2,
                scripted("b", 5, "\"answer\": \"load\""), scripted("c", 4, "\"answer\": \"load\"")));
        assertNull(mediator.getLineItem("c"));
        mediator.start();
        idle();

        // After start, a's ready ad stays first even though its item left the unit, and it is
        // reported again.
        assertEquals(Arrays.asList("loaded a", "loaded a"), listener.events);
        assertSame(adA, mediator.getReadyAd());
        assertEquals(5, mediator.getLineItem("b").getEcpm(), 0);
        assertEquals("c", mediator.getLineItem("c").getId());
        assertTrue(mediator.hasReadyAd());
    }

    @Test
    public void destroyedMediatorTellsNothingAndDestroysItsAdapters() throws Exception {
        AdMediator<BaseShowAd> mediator = start(unit("interstitial", "TIME", "SORT", 2,
                scripted("a", 2, "\"answer\": \"load\", \"after\": 100"),
                scripted("b", 1, "\"answer\": \"fail\", \"after\": 100")));

        // The mediator is destroyed before either answer at 100 ms: no event reaches the app, and
        // each adapter's destroy runs, in line item order.
        mediator.destroy();
        idleFor(1000);

        assertEquals(0, listener.events.size());
        assertEquals(Arrays.asList("a", "b"), destroyed);
    }

    @Test
    public void feedEventsReachTheInternalListenerWithTheirFeed() throws Exception {
        final List<String> events = new ArrayList<>();
        // Only the internal listener is set; it receives the feed along with each show and click.
        AdMediator<BaseFeedAd<String>> mediator = new AdMediator<>(unit("feed", "TIME", "SORT", 1,
                item("f", StandInFeedAd.class, 1, "\"placement\": \"p\"")), new AdapterFactory());
        mediator.setInternalListener(new AdListener2() {
            @Override
            public void onAdLoaded(String id) {
                events.add("loaded " + id);
            }

            @Override
            public void onAdShown(String id, Feed feed) {
                events.add("shown " + id + " " + feed.getData());
            }

            @Override
            public void onAdClicked(String id, Feed feed) {
                events.add("clicked " + id + " " + feed.getData());
            }

            @Override
            public void onAdClosed(String id, Feed feed) {
                events.add("closed " + id);
            }

            @Override
            public void onAdFailedToLoad(String id, AdError error) {
                events.add("failed " + id);
            }
        });
        mediator.start();
        idle();

        BaseFeedAd<String> ad = mediator.getReadyAd();
        Feed<String> feed = ad.innerGetFeedList().get(0);
        View view = ad.innerGetView(feed.getData(),
                new NativeAdLayout(android.R.layout.simple_list_item_1, android.R.id.text1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        container.addView(view);
        view.performClick();

        // The item has a placement but no title, and the test expects the first feed's data to be
        // "p #1"; attaching the view gives "shown" and clicking gives "clicked", each with that
        // feed.
        assertEquals(Arrays.asList("loaded f", "shown f p #1", "clicked f p #1"), events);
        assertFalse(mediator.hasReadyAd());
    }
}
