/*
 * Sets the Wi-Fi and Bluetooth addresses through Robolectric shadows and compares the device ids
 * that SystemUtils derives from them. The id computed with an empty Bluetooth address is the
 * reference, and the placeholder Bluetooth address must give the very same id.
 */
package com.braririx.droidviewer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The device id that the GUI's [deviceUID] holds. */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
	/** Android 6 and later report 02:00:00:00:00:00 for the Bluetooth address: the Wi-Fi address is used instead. */
	@Test
	public void deviceIdPassesOverThePlaceholderAddress() {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("12:34:56:78:9A:BC");
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The id read next is the reference that the placeholder case below has to match.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("");
		String fromWifi = deviceId(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
		assertEquals(fromWifi, deviceId(app));
	}

	private static String deviceId(Context context) {
		// Clears SystemUtils's static cachedDeviceId before each call, so each id is worked out
		// from the addresses set at that moment rather than answered from a stored earlier value.
		ReflectionHelpers.setStaticField(SystemUtils.class, "cachedDeviceId", null);
		return SystemUtils.getDeviceId(context);
	}
}
