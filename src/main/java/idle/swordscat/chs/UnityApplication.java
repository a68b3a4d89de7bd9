/*
 * Forwards each Android application lifecycle callback to the matching static WeGameApplication
 * hook, always after the framework's own super call, and installs MultiDex while the base context
 * is attached.
 */
package idle.swordscat.chs;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.we.game.sdk.core.WeGameApplication;

/**
 * APP 集成时，必须实现的 Application 类，将生命周期事件转发给 WeGameApplication
 */
public class UnityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WeGameApplication.onCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        WeGameApplication.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before the SDK hook runs, so classes in secondary dex
        // files can load.
        MultiDex.install(this);
        // Receives the raw base context rather than this application.
        WeGameApplication.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WeGameApplication.onConfigurationChanged(newConfig);
    }
}
