package idle.swordscat.chs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.we.game.sdk.core.WeGameSdk;
import com.we.game.sdk.core.callback.LoginCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromTheManifestAndShowsItsOwnToastText() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UnityApplication);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeGameSdk.getInstance().init(activity, true);
        WeGameSdk.getInstance().login(new LoginCallback() {
            @Override
            public void onLogin(int code, String result) {
            }

            @Override
            public void onLogout() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.plugin_not_found), ShadowToast.getTextOfLatestToast());
    }
}
