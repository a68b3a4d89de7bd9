/*
 * Drives the WeGameSdk singleton through user jobs and activity lifecycle calls, and records every
 * callback, from the plugin or from the game, in the shared calls list, which is cleared before
 * each test. Each user-job test rebuilds the assets and an activity and re-initialises the SDK. It
 * then plays login, user info, logout and exit in that order, and drains the main looper so posted
 * work runs before the calls and toasts are checked.
 */
package com.we.game.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.we.game.sdk.core.callback.ExitCallback;
import com.we.game.sdk.core.callback.LoginCallback;
import com.we.game.sdk.core.iinterface.IActivityListener;
import com.we.game.sdk.core.iinterface.IUserListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeGameSdkTest {
    /**
     * Static so that the nested plugin, which the SDK builds from the class name in the config,
     * records into the same list as the test's own callbacks.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * The same object may carry state from earlier tests, so each test sets the init or activity
     * callback it relies on.
     */
    private final WeGameSdk sdk = WeGameSdk.getInstance();

    /** The user plugin a test config names; it answers each call through the game's callbacks. */
    public static class RecordingUserPlugin implements IUserListener {
        @Override
        public void login(LoginCallback callback) {
            calls.add("plugin login");
            // Answers at once, so the first test expects "onLogin 200 token" right after "plugin
            // login".
            callback.onLogin(200, "token");
        }

        @Override
        public void logout() {
            calls.add("plugin logout");
        }

        @Override
        public void submitUserInfo(JSONObject json) {
            calls.add("plugin userInfo " + json.optString("role"));
        }

        @Override
        public void exitGame(ExitCallback callback) {
            calls.add("plugin exit");
            // Code 2 marks the plugin's answer, apart from the local "onExit 1" in the unbound
            // test.
            callback.onExit(2);
        }
    }

    private final LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLogin(int code, String result) {
            calls.add("onLogin " + code + " " + result);
        }

        @Override
        public void onLogout() {
            calls.add("onLogout");
        }
    };

    private final ExitCallback exitCallback = new ExitCallback() {
        @Override
        public void onExit(int code) {
            calls.add("onExit " + code);
        }
    };

    @Before
    public void clearCalls() {
        calls.clear();
    }

    private void init(String config, boolean bindPlugin) throws Exception {
        // Must be set before the activity is built, because ConfiguredActivity serves this static
        // field.
        TestAssets.ConfiguredActivity.assets = TestAssets.withConfig(config);
        Activity activity = Robolectric.buildActivity(TestAssets.ConfiguredActivity.class).create().get();
        // The flag decides how a missing plugin is handled: the tests expect true to show one
        // toast per job and false to let the jobs answer locally.
        sdk.init(activity, bindPlugin);
    }

    private void playUserJobs() throws Exception {
        sdk.login(loginCallback);
        sdk.submitUserInfo(new JSONObject("{\"role\": \"knight\"}"));
        sdk.logout();
        sdk.exitGame(exitCallback);
        // Runs the callbacks and toasts the SDK posted to the main thread before the asserts read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userJobsGoThroughTheConfiguredPlugin() throws Exception {
        init("{\"sdkName\": \"" + RecordingUserPlugin.class.getName() + "\"}", true);

        playUserJobs();

        assertEquals(Arrays.asList("plugin login", "onLogin 200 token", "plugin userInfo knight",
                "plugin logout", "plugin exit", "onExit 2"), calls);
        // A working plugin shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutPluginAndUnboundUserJobsSucceedLocally() throws Exception {
        init("{\"sdkName\": \"no.such.Plugin\"}", false);

        playUserJobs();

        // Unbound with no plugin, login answers 0 and null, logout calls onLogout, exit answers 1,
        // and submitUserInfo records nothing.
        assertEquals(Arrays.asList("onLogin 0 null", "onLogout", "onExit 1"), calls);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutPluginAndBoundEveryUserJobShowsPluginNotFound() throws Exception {
        // Both a missing config and an empty sdkName count as no plugin. Two rounds of four jobs
        // give the eight toasts below, and no callback runs.
        for (String config : new String[]{null, "{\"sdkName\": \"\"}"}) {
            init(config, true);
            playUserJobs();
        }

        assertEquals(Collections.emptyList(), calls);
        assertEquals(8, ShadowToast.shownToastCount());
        assertEquals("User plugin not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityEventsReachTheActivityCallbackOnlyWhenSet() {
        Intent intent = new Intent("next");
        // Cleared first, because the singleton may still hold another test's listener. With none
        // set, the events below record nothing.
        sdk.setActivityCallback(null);
        sdk.onPause();
        sdk.onNewIntent(intent);
        assertEquals(Collections.emptyList(), calls);

        sdk.setActivityCallback(new IActivityListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("result " + requestCode + " " + resultCode + " " + data.getAction());
            }

            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onResume() {
                calls.add("resume");
            }

            @Override
            public void onNewIntent(Intent newIntent) {
                calls.add("newIntent " + newIntent.getAction());
            }

            @Override
            public void onStop() {
                calls.add("stop");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }

            @Override
            public void onRestart() {
                calls.add("restart");
            }

            @Override
            public void onStart() {
                calls.add("start");
            }
        });
        sdk.onStart();
        sdk.onResume();
        sdk.onPause();
        sdk.onStop();
        sdk.onRestart();
        sdk.onNewIntent(intent);
        // Checking the action shows that the same intent reaches the listener.
        sdk.onActivityResult(1, 2, intent);
        sdk.onDestroy();

        assertEquals(Arrays.asList("start", "resume", "pause", "stop", "restart", "newIntent next",
                "result 1 2 next", "destroy"), calls);
    }
}
