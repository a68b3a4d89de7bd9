package com.tornerel.ads.core.api;

import android.app.Application;
import android.content.Context;

import com.tornerel.ads.core.internal.lifecycle.LifecycleManager;

/**
 * The ad SDK's entry. The app starts it once with its context; adapters are built with that
 * context, and the app's activity events reach the adapters' lifecycle listeners.
 */
public class TorneRelAds {
    /**
     * One instance for the whole process.
     */
    private static final TorneRelAds DEFAULT = new TorneRelAds();

    private Context context;

    private TorneRelAds() {
    }

    public static TorneRelAds getDefault() {
        return DEFAULT;
    }

    public void init(Context context) {
        // Throws ClassCastException when the application context is not an Application.
        Application application = (Application) context.getApplicationContext();
        // Only a new application is registered, so calling init again with the same app adds the
        // lifecycle callbacks just once.
        if (application != this.context) {
            application.registerActivityLifecycleCallbacks(LifecycleManager.getInstance());
            this.context = application;
        }
    }

    /**
     * The application context, or null before {@link #init(Context)}.
     */
    public Context getContext() {
        return context;
    }
}
