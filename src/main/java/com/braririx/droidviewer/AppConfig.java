package com.braririx.droidviewer;

import com.braririx.droidviewer.util.UiResources;

/**
 * Application configuration
 */
public final class AppConfig {
	/**
	 * Application ID
	 */
	private static String appId = "braririx-android";

	/**
	 * Return the application ID
	 * @return ID of the application
	 */
	public static String getAppId() {
		// appId is not final, so this returns its current value on every call.
		return appId;
	}

	public static final int clickSound = UiResources.clickSound;
}
