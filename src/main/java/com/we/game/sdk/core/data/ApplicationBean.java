/*
 * Immutable pair of class names read from the asset config: the user plugin's class and the proxy
 * application's class.
 */
package com.we.game.sdk.core.data;

/**
 * assets/coalacofing.json 的内容：用户插件类名（sdkName）和代理 application 类名（applicationName）
 */
public class ApplicationBean {
	private final String sdkClassName;
	private final String applicationClassName;

	public ApplicationBean(String sdkClassName, String applicationClassName) {
		this.sdkClassName = sdkClassName;
		this.applicationClassName = applicationClassName;
	}

	public String getSdkClassName() {
		return sdkClassName;
	}

	public String getApplicationClassName() {
		return applicationClassName;
	}

	@Override
	public String toString() {
		// Labels use the config's key names rather than the field names, so a logged bean reads
		// like its JSON.
		return "ApplicationBean{sdkName=" + sdkClassName + ", applicationName="
				+ applicationClassName + "}";
	}
}
