/*
 * Checks UnityApplication: that Robolectric starts it from the manifest, and that its lifecycle
 * calls reach an IApplicationListener named by the config's applicationName. runApp drives a fresh
 * instance through attach, create, configuration change and terminate, with a base context that
 * serves TestAssets. The static events list, cleared before each test, records what the listener
 * saw.
 */
package idle.swordscat.chs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Looper;

import com.we.game.sdk.core.TestAssets;
import com.we.game.sdk.core.WeGameSdk;
import com.we.game.sdk.core.callback.LoginCallback;
import com.we.game.sdk.core.iinterface.IApplicationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Static because the application builds the listener from its class name, so the test cannot
     * hand it a list.
     */
    static final List<String> events = new ArrayList<>();

    public static class RecordingApplication implements IApplicationListener {
        @Override
        public void onProxyCreate(Application app) {
            events.add("create");
        }

        @Override
        public void onProxyAttachBaseContext(Context base) {
            events.add("attach");
        }

        @Override
        public void onProxyConfigurationChanged(Configuration newConfig) {
            events.add("configuration");
        }

        @Override
        public void onProxyTerminate() {
            events.add("terminate");
        }
    }

    @Before
    public void clearEvents() {
        events.clear();
    }

    private static void runApp(String config) throws Exception {
        final AssetManager assets = TestAssets.withConfig(config);
        UnityApplication app = new UnityApplication();
        // The listener must already exist when attach runs, since "attach" is the first event
        // expected, so the config is read from this context's assets by then.
        app.attachBaseContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        app.onCreate();
        app.onConfigurationChanged(new Configuration());
        app.onTerminate();
    }

    @Test
    public void appStartsFromTheManifestAndShowsItsOwnToastText() {
        // The test manifest names UnityApplication, so Robolectric made it the application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof UnityApplication);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No test assets are given here. With binding on and no plugin found, login must show a
        // toast whose text is this app's own plugin_not_found string.
        WeGameSdk.getInstance().init(activity, true);
        WeGameSdk.getInstance().login(new LoginCallback() {
            @Override
            public void onLogin(int code, String result) {
            }

            @Override
            public void onLogout() {
            }
        });
        // Lets the posted toast be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.plugin_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicationEventsReachTheConfiguredListener() throws Exception {
        runApp("{\"applicationName\": \"" + RecordingApplication.class.getName() + "\"}");

        assertEquals(Arrays.asList("attach", "create", "configuration", "terminate"), events);
    }

    @Test
    public void noUsableListenerMeansNothingIsForwarded() throws Exception {
        // A missing file, unparsable text, an empty name, no key and an unknown class each leave
        // no listener, and runApp must not throw for any of them.
        for (String config : new String[]{null, "not json", "{\"applicationName\": \"\"}", "{}",
                "{\"applicationName\": \"no.such.Listener\"}"}) {
            runApp(config);
        }

        assertEquals(Collections.emptyList(), events);
    }
}
