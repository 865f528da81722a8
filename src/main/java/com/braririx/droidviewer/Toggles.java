package com.braririx.droidviewer;

/**
 * Feature toggles
 */
public final class Toggles {
	/**
	 * Toggle flag
	 */
	public static boolean enabled = false;

	/**
	 * Does nothing
	 */
	public static void init() {
	}
}
