/*
 * Runs each ad format end to end. A real AdMediator builds each format's adapter from JSON config
 * and loads it on Robolectric's looper. The tests then show, view or click the ready ad and
 * compare what RecordingListener heard. load is the common setup and asserts that exactly one line
 * item loaded. Each test then checks one rule of a format base: shown-once reporting, closing
 * after a maximum time, ads being used up, or failing an unanswered load after the base's maximum
 * load time.
 */
package com.tornerel.ads.core.internal.adbase;

import static com.tornerel.ads.core.AdTestKit.idle;
import static com.tornerel.ads.core.AdTestKit.idleFor;
import static com.tornerel.ads.core.AdTestKit.item;
import static com.tornerel.ads.core.AdTestKit.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornerel.ads.core.AdTestKit.RecordingListener;
import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.internal.mediation.AdMediator;
import com.tornerel.ads.core.internal.mediation.AdapterFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.adnetwork.StandInBannerAd;
import standin.adnetwork.StandInFeedAd;
import standin.adnetwork.StandInInterstitialAd;
import standin.adnetwork.StandInNativeAd;
import standin.adnetwork.StandInRewardedVideoAd;

/**
 * Each ad format through a real mediator, the stand-in network and the format's base.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    /**
     * One listener per test instance; load clears its events, so later assertions see only what
     * came after loading.
     */
    private final RecordingListener listener = new RecordingListener();
    /**
     * simple_list_item_1 is a single TextView with id text1, which is why the native and feed
     * views are cast to TextView below.
     */
    private final NativeAdLayout listItemLayout =
            new NativeAdLayout(android.R.layout.simple_list_item_1, android.R.id.text1);
    private Activity activity;

    @Before
    public void startSdk() {
        // AdapterFactory builds adapters with the SDK's context, so the SDK is initialised with
        // the test application before any mediator is made.
        TorneRelAds.getDefault().init(RuntimeEnvironment.getApplication());
        // A started activity gives the views a window to attach to and gives shows a host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads a unit whose first line item (higher eCPM) lacks a placement, so the second loads. */
    private <T extends AdAdapter> AdMediator<T> load(String adType, Class<?> adapter, String config)
            throws Exception {
        // TIME mode with a load limit of 1 starts "broken" (eCPM 9) alone; "good" (eCPM 1) is
        // requested only after it ends, and only "good" carries the placement, title and extra
        // config.
        AdMediator<T> mediator = new AdMediator<>(unit(adType, "TIME", "SORT", 1,
                item("broken", adapter, 9, ""),
                item("good", adapter, 1, "\"placement\": \"p1\", \"title\": \"Sword sale\", " + config)),
                new AdapterFactory());
        mediator.setAppListener(listener);
        mediator.start();
        idle();
        // Exactly one event: the failure of "broken" is not passed on to the app.
        assertEquals(Arrays.asList("loaded good"), listener.events);
        listener.events.clear();
        return mediator;
    }

    @Test
    public void rewardedVideoShowsWithOrWithoutAnActivityToTheRewardAndTheClose() throws Exception {
        // Each round builds a fresh mediator, so the null round checks that showing without an
        // activity gives the same events.
        for (Activity on : new Activity[]{activity, null}) {
            AdMediator<BaseRewardedVideoAd> mediator = load("rewarded", StandInRewardedVideoAd.class,
                    "\"rewardName\": \"coin\", \"rewardAmount\": 10");

            // The test expects playback to be the latest dialog, and its dismissal to finish the
            // video.
            mediator.getReadyAd().innerShow(on);
            idle();
            ShadowDialog.getLatestDialog().dismiss();
            idle();

            // rewardName and rewardAmount form the reward item, recorded as "10 coin"; the close
            // comes last, after the reward.
            assertEquals(Arrays.asList("shown good", "started good", "completed good",
                    "rewarded good 10 coin", "closed good"), listener.events);
            // A shown ad is used up, so nothing is ready until the next load.
            assertFalse(mediator.hasReadyAd());
            listener.events.clear();
        }
    }

    @Test
    public void rewardFailsWhenTheConfigNamesNoRewardAndTheCloseIsToldOnce() throws Exception {
        // The config "x": 0 names no reward, so the finished video must report a reward failure
        // instead of a reward.
        AdMediator<BaseRewardedVideoAd> mediator = load("rewarded", StandInRewardedVideoAd.class, "\"x\": 0");
        mediator.getReadyAd().innerShow(activity);
        idle();

        // At 90000 ms the base closes the still open ad, the same limit the full-screen test
        // checks, so "closed" comes before the video's completion.
        idleFor(90000);
        // Dismissing the dialog afterwards still reports completion and the reward failure, but no
        // second close.
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        assertEquals(Arrays.asList("shown good", "started good", "closed good", "completed good",
                "reward failed good"), listener.events);
    }

    @Test
    public void fullScreenAdShowsWithOrWithoutAnActivityClosesAndIsUsedUp() throws Exception {
        for (Activity on : new Activity[]{activity, null}) {
            AdMediator<BaseShowAd> mediator = load("interstitial", StandInInterstitialAd.class, "\"x\": 0");
            BaseShowAd ad = mediator.getReadyAd();

            ad.innerShow(on);
            idle();
            assertTrue(ad.isShown());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            idle();
            // A second show of the used-up ad must add no events, as the final list proves.
            ad.innerShow(on);
            idle();

            assertEquals(Arrays.asList("shown good", "closed good"), listener.events);
            assertFalse(mediator.hasReadyAd());
            listener.events.clear();
        }
    }

    @Test
    public void fullScreenAdIsClosedAfterTheMaxShowTime() throws Exception {
        AdMediator<BaseShowAd> mediator = load("interstitial", StandInInterstitialAd.class, "\"x\": 0");
        mediator.getReadyAd().innerShow(activity);
        idle();

        // One millisecond before 90000 ms only "shown" has happened; at exactly 90000 ms the base
        // closes the ad itself.
        idleFor(89000);
        assertEquals(Arrays.asList("shown good"), listener.events);
        idleFor(1000);
        assertEquals(Arrays.asList("shown good", "closed good"), listener.events);
    }

    @Test
    public void bannerGivesItsViewWhichIsShownOncePerLoadAndClicked() throws Exception {
        AdMediator<BaseViewAd> mediator = load("banner", StandInBannerAd.class, "\"x\": 0");

        // The banner's view shows the line item's title, as the text assertion below checks.
        TextView view = (TextView) mediator.getReadyAd().innerGetAdView();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Attaching, detaching and attaching again must report "shown" only once per load, while
        // each of the two clicks is reported.
        container.addView(view);
        container.removeView(view);
        container.addView(view);
        view.performClick();
        view.performClick();

        assertEquals("Sword sale", view.getText().toString());
        assertEquals(Arrays.asList("shown good", "clicked good", "clicked good"), listener.events);
    }

    @Test
    public void nativeAdFillsTheGivenLayout() throws Exception {
        AdMediator<BaseNetworkAd> mediator = load("native", StandInNativeAd.class, "\"x\": 0");
        BaseNetworkAd ad = mediator.getReadyAd();

        // The layout is set before the view is asked for; the view is never attached to a window,
        // so only the click is expected, not "shown".
        ad.setNativeAdLayout(listItemLayout);
        View view = ad.innerGetAdView();
        view.performClick();

        assertEquals("Sword sale", ((TextView) view).getText().toString());
        assertEquals(Arrays.asList("clicked good"), listener.events);
        // Taking the view uses the ad up.
        assertFalse(mediator.hasReadyAd());
    }

    @Test
    public void nativeAdWithoutAViewIsUsedUp() throws Exception {
        AdMediator<BaseNetworkAd> mediator = load("native", StandInNativeAd.class, "\"x\": 0");

        // simple_list_item_1 has no text2 view; the test expects a null view, and the ad is used
        // up even so.
        View view = mediator.getReadyAd().innerGetAdView(
                new NativeAdLayout(android.R.layout.simple_list_item_1, android.R.id.text2));

        assertNull(view);
        assertFalse(mediator.hasReadyAd());
    }

    @Test
    public void nativeAdShowsAToastAskedForOnAThreadWithoutALooper() throws Exception {
        AdMediator<BaseNetworkAd> mediator = load("native", StandInNativeAd.class, "\"x\": 0");
        BaseNetworkAd ad = mediator.getReadyAd();

        // showToast runs on a plain thread with no looper; the toast must reach the main looper,
        // which idleFor(20) then runs.
        Thread thread = new Thread(() -> ad.showToast("Sword sale"));
        thread.start();
        thread.join();
        idleFor(20);

        assertEquals("Sword sale", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedGivesItsFeedsAndAViewPerFeed() throws Exception {
        // "count": 2 asks for two feeds.
        AdMediator<BaseFeedAd<String>> mediator = load("feed", StandInFeedAd.class, "\"count\": 2");
        BaseFeedAd<String> ad = mediator.getReadyAd();

        // Taking the feed list uses the ad up before any feed view exists.
        List<Feed<String>> feeds = ad.innerGetFeedList();
        assertFalse(mediator.hasReadyAd());
        ad.setNativeAdLayout(listItemLayout);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        for (Feed<String> feed : feeds) {
            // Each feed's view is looked up by its data; attaching it reports "shown" and clicking
            // reports "clicked", one pair per feed.
            View view = ad.innerGetView(feed.getData());
            container.addView(view);
            view.performClick();
            assertEquals(feed.getData(), ((TextView) view).getText().toString());
        }

        assertEquals(Arrays.asList("Sword sale #1", "Sword sale #2"),
                Arrays.asList(feeds.get(0).getData(), feeds.get(1).getData()));
        assertEquals(Arrays.asList("shown good", "clicked good", "shown good", "clicked good"),
                listener.events);
    }

    @Test
    public void eachBaseFailsALoadThatGetsNoAnswerAfterItsMaxLoadTime() throws Exception {
        // Each silent base paired with the time after which the test expects its load to fail:
        // 60000 ms for rewarded and full-screen, 10000 for banner, 30000 for native and feed.
        Object[][] bases = {{SilentAds.Rewarded.class, 60000}, {SilentAds.FullScreen.class, 60000},
                {SilentAds.Banner.class, 10000}, {SilentAds.Native.class, 30000}, {SilentAds.Feeds.class, 30000}};
        for (Object[] base : bases) {
            AdMediator<AdAdapter> mediator = new AdMediator<>(unit("silent", "TIME", "SORT", 1,
                    item("mute", (Class<?>) base[0], 1, "\"requestTimeOut\": 300000")), new AdapterFactory());
            mediator.setAppListener(listener);
            mediator.start();
            idle();

            // One millisecond before the limit nothing is reported; at the limit the round fails
            // and is told with an empty id.
            idleFor((Integer) base[1] - 1);
            assertEquals(base[0].toString(), 0, listener.events.size());
            idleFor(1);
            assertEquals(base[0].toString(), Arrays.asList("failed "), listener.events);
            listener.events.clear();
        }
    }
}
