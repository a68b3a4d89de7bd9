package com.tornerel.ads.core.api.ad.lifecycle;

import android.app.Application;

/**
 * The app's activity events, as an adapter receives them while it is registered.
 */
public interface LifecycleListener extends Application.ActivityLifecycleCallbacks {
}
