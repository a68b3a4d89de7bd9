/*
 * Receives an Application's create, base-context attachment, configuration change and terminate
 * events on the application's behalf.
 */
package com.we.game.sdk.core.iinterface;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * 第三方 application 代理，WeGameApplication 把 application 的生命周期转发给它
 */
public interface IApplicationListener {

	void onProxyCreate(Application app);

	void onProxyAttachBaseContext(Context base);

	void onProxyConfigurationChanged(Configuration newConfig);

	void onProxyTerminate();
}
