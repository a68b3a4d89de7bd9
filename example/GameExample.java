/*
 * Plays the game's calls in one Robolectric test: it builds an activity with an empty FrameLayout
 * as its screen and runs the game SDK's calls. It then initialises the ad SDK and loads a
 * rewarded, interstitial, banner, native and feed ad through loadAd. loadAd builds a two-item
 * unit, starts a mediator, drains the main looper and returns the ready adapter, and every
 * callback and result is printed with a "[game]" prefix. Each step that posts work is followed by
 * idle, so its callbacks fire before the next step reads state.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.nativead.layout.NativeAdLayout;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.internal.adbase.AdAdapter;
import com.tornerel.ads.core.internal.adbase.BaseFeedAd;
import com.tornerel.ads.core.internal.adbase.BaseNetworkAd;
import com.tornerel.ads.core.internal.adbase.BaseRewardedVideoAd;
import com.tornerel.ads.core.internal.adbase.BaseShowAd;
import com.tornerel.ads.core.internal.adbase.BaseViewAd;
import com.tornerel.ads.core.internal.config.model.AdUnit;
import com.tornerel.ads.core.internal.listener.RewardListener;
import com.tornerel.ads.core.internal.mediation.AdMediator;
import com.tornerel.ads.core.internal.mediation.AdapterFactory;
import com.we.game.sdk.core.WeGameSdk;
import com.we.game.sdk.core.callback.ExitCallback;
import com.we.game.sdk.core.callback.LoginCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's part, which the Unity engine plays in the real app: Robolectric starts the app from
 * its manifest, then this calls both SDKs as the game does and prints what each call gave back.
 * Run it with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Shared by the native and feed ads: a platform list layout whose text1 view serves as the
     * title.
     */
    private final NativeAdLayout layout =
            new NativeAdLayout(android.R.layout.simple_list_item_1, android.R.id.text1);
    private Activity activity;

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Runs every task queued on the paused main looper, so posted callbacks fire now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        print("app started: " + RuntimeEnvironment.getApplication().getClass().getName());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);

        playGameSdk();

        // Registers lifecycle forwarding with the application before any load; repeating it with
        // the same application does nothing.
        TorneRelAds.getDefault().init(activity);
        BaseRewardedVideoAd rewarded = loadAd("rewarded", "StandInRewardedVideoAd",
                "\"rewardName\": \"gems\", \"rewardAmount\": 50");
        // Relies on the show opening a dialog, since getLatestDialog returns null otherwise; the
        // idle after dismiss runs what the dismissal posts.
        rewarded.innerShow(activity);
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        BaseShowAd interstitial = loadAd("interstitial", "StandInInterstitialAd", "");
        interstitial.innerShow(activity);
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        BaseViewAd banner = loadAd("banner", "StandInBannerAd", "");
        View bannerView = banner.innerGetAdView();
        // The cast assumes the adapter's view is a TextView; the view is then attached to the
        // screen.
        print("banner view: " + ((TextView) bannerView).getText());
        screen.addView(bannerView);

        BaseNetworkAd nativeAd = loadAd("native", "StandInNativeAd", "");
        nativeAd.setNativeAdLayout(layout);
        print("native view: " + ((TextView) nativeAd.innerGetAdView()).getText());

        // The "count": 3 pair goes only into the loaded item's JSON for the adapter to read; the
        // loop prints the title of the view built from each feed's data.
        BaseFeedAd<String> feedAd = loadAd("feed", "StandInFeedAd", "\"count\": 3");
        feedAd.setNativeAdLayout(layout);
        for (Feed<String> feed : feedAd.innerGetFeedList()) {
            print("feed view: " + ((TextView) feedAd.innerGetView(feed.getData())).getText());
        }
    }

    private void playGameSdk() throws Exception {
        LoginCallback login = new LoginCallback() {
            @Override
            public void onLogin(int code, String result) {
                print("onLogin: code " + code + ", result " + result);
            }

            @Override
            public void onLogout() {
                print("onLogout");
            }
        };
        WeGameSdk sdk = WeGameSdk.getInstance();
        // First pass with the flag false; only login and exit report through printed callbacks.
        sdk.init(activity, false);
        sdk.login(login);
        sdk.submitUserInfo(new JSONObject("{\"role\": \"knight\", \"level\": 12}"));
        print("submitUserInfo: done");
        sdk.logout();
        sdk.exitGame(new ExitCallback() {
            @Override
            public void onExit(int code) {
                print("onExit: code " + code);
            }
        });

        // Second pass with the flag true; the idle runs posted work before the latest toast text
        // is read.
        sdk.init(activity, true);
        sdk.login(login);
        idle();
        print("login with bindPlugin, toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Loads a unit of two line items of the stand-in network: the first, of higher eCPM, has no
     * placement and fails; the second loads. Prints the failure and the item that loaded.
     */
    @SuppressWarnings("unchecked")
    private <T extends AdAdapter> T loadAd(String type, String adapter, String config) throws Exception {
        String className = "standin.adnetwork." + adapter;
        // For type "banner" and empty config this gives unit "banner-1", with item
        // "banner-no-placement" at eCPM 9 and "banner-ok" at eCPM 2 with placement "banner-slot".
        // A non-empty config is appended after a comma to the second item only, and the unit keeps
        // its defaults of load order SORT and load limit 1.
        AdUnit unit = new AdUnit("{\"id\": \"" + type + "-1\", \"name\": \"" + type + "\", "
                + "\"adType\": \"" + type + "\", \"lineItems\": ["
                + "{\"id\": \"" + type + "-no-placement\", \"className\": \"" + className + "\", \"ecpm\": 9}, "
                + "{\"id\": \"" + type + "-ok\", \"className\": \"" + className + "\", \"ecpm\": 2, "
                + "\"placement\": \"" + type + "-slot\", \"title\": \"Swords for sale (" + type + ")\""
                + (config.isEmpty() ? "" : ", " + config) + "}]}");
        final AdMediator<T> mediator = new AdMediator<>(unit, new AdapterFactory());
        mediator.setAppListener(new RewardListener() {
            @Override
            public void onAdLoaded(String id) {
                // Prints the JSON of the line item named by the callback, showing which item
                // loaded.
                print("onAdLoaded: " + mediator.getLineItem(id).getParams());
            }

            @Override
            public void onAdShown(String id) {
                print("onAdShown: " + id);
            }

            @Override
            public void onAdClicked(String id) {
                print("onAdClicked: " + id);
            }

            @Override
            public void onAdClosed(String id) {
                print("onAdClosed: " + id);
            }

            @Override
            public void onAdFailedToLoad(String id, AdError error) {
                print("onAdFailedToLoad: " + error);
            }

            @Override
            public void onVideoStarted(String id) {
                print("onVideoStarted: " + id);
            }

            @Override
            public void onVideoCompleted(String id) {
                print("onVideoCompleted: " + id);
            }

            @Override
            public void onRewarded(String id, RewardedVideoAd.RewardItem reward) {
                print("onRewarded: " + reward);
            }

            @Override
            public void onRewardFailed(String id) {
                print("onRewardFailed: " + id);
            }
        });
        print("== " + type + ": start()");
        mediator.start();
        idle();
        // The tag joins type and unit id, e.g. "rewarded_rewarded-1"; only error entries print,
        // with newlines flattened so each fits on one output line.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(type + "_" + unit.getId())) {
            if (log.type == Log.ERROR) {
                print("line item failed: " + log.msg.replace("\n", " "));
            }
        }
        // Erasure moves the unchecked cast to the caller's assignment, so a wrong declared type
        // fails there with ClassCastException.
        return mediator.getReadyAd();
    }
}
