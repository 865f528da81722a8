/*
 * Wraps an optional Wi-Fi lock and an optional multicast lock and acquires or releases them
 * together, with the held flag making repeated acquire or release calls do nothing.
 */
package com.braririx.droidviewer.core;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Holds the Wi-Fi and multicast locks. */
public final class WakeLock {
	private WifiManager.WifiLock wifiLock;
	private WifiManager.MulticastLock multicastLock;
	private boolean held;

	protected WakeLock(Context context, String tag, boolean usingWifi, boolean usingMulticast) {
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager neither lock is created, so acquire and release only toggle the
        // held flag.
        if (wifi != null) {
            if (usingWifi)
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
            if (usingMulticast)
                multicastLock = wifi.createMulticastLock(tag);
        }
    }

	public final void acquire() {
		if (!held) {
			if (wifiLock != null) wifiLock.acquire();
			if (multicastLock != null) multicastLock.acquire();
			held = true;
		}
	}

	public final void release() {
		if (held) {
			// Each lock is released only after one acquire.
			held = false;
			if (wifiLock != null) wifiLock.release();
			if (multicastLock != null) multicastLock.release();
		}
	}
}
