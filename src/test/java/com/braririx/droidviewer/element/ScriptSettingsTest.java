/*
 * Sets device values through Robolectric's settings and a sticky battery broadcast, then checks
 * that getDeviceProperty answers them as fractions. setScreenBrightness must write the setting and
 * fire DevicePropertyChangedEvent to a page that listens. setSystemSettings must move a system's
 * connection to a new port. Replies are read in the order the commands were sent.
 */
package com.braririx.droidviewer.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.braririx.droidviewer.ScriptPage;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;
import com.pelravel.smartcontrols.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Script commands that reach the device's properties and the GUI's systems. */
@RunWith(RobolectricTestRunner.class)
public class ScriptSettingsTest extends AppTestBase {
	@Test
	public void devicePropertiesAreAnsweredAndBrightnessSet() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 51);
		Settings.System.putInt(resolver, "volume_music", 9);
		// A sticky broadcast stays available to receivers registered later, so the host, started
		// after it, can still read the battery state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		host = ScriptPage.start(folder.getRoot());
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));

		// Codes 1 to 4 in order; 0.2 is 51 of 255, 0.45 is 45 of 100, and the others follow from
		// volume 9 and the charging status.
		String[] values = { "0.2", "0.6", "0.45", "2" };
		for (int code = 1; code <= 4; code++) {
			page.send("{\"cmd\":\"getDeviceProperty\",\"args\":[" + code + "],\"callback\":\"c" + code + "\"}");
			assertEquals("{\"callback\":\"c" + code + "\",\"result\":" + values[code - 1] + ",\"error\":null}", page.receive(host));
		}

		// The set brightness reaches the monitor through the settings observer, which tells the page with its code
		page.send("{\"cmd\":\"listen\",\"args\":[\"DevicePropertyChangedEvent\",\"\"]}");
		// No reply is read for the listen above, which names no callback, so the next reply read
		// is c5's.
		page.send("{\"cmd\":\"setScreenBrightness\",\"args\":[0.5],\"callback\":\"c5\"}");
		assertEquals("{\"callback\":\"c5\",\"result\":null,\"error\":null}", page.receive(host));
		// 0.5 of 255 is 127.5, stored as 127.
		assertEquals(127, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(host.waitFor(() -> {
			page.send("{\"cmd\":\"pull\",\"args\":[],\"callback\":\"p\"}");
			// The event carries a null join and brightness's code 1.
			return page.receive(host).contains("CF.fire(\\\"DevicePropertyChangedEvent\\\",null,[1],");
		}, 5000));
		page.send("{\"cmd\":\"getDeviceProperty\",\"args\":[1],\"callback\":\"c6\"}");
		// Reading back gives 127/255, about 0.498, not the 0.5 set; the expected text comes from
		// the same float division, so it matches exactly.
		assertEquals("{\"callback\":\"c6\",\"result\":" + 127 / 255f + ",\"error\":null}", page.receive(host));
	}

	@Test
	public void reconfiguredSystemConnectsToItsNewPort() throws Exception {
		Peer first = closeAfter(Peer.tcp(0)), second = closeAfter(Peer.tcp(0));
		// The GUI names x.js, so the script is written into the folder before the host starts.
		Files.write(new File(folder.getRoot(), "x.js").toPath(), ScriptPage.SCRIPT.getBytes(StandardCharsets.UTF_8));
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"480\" height=\"800\"/></size></properties><script name=\"x.js\"/><systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + first.port
				+ "\" protocol=\"tcp\" datatype=\"iviewer\"/></systems><page name=\"P\" start=\"1\"><portrait/></page></gui>"));
		ScriptPage.awaitServer(host);
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		assertTrue(host.waitFor(first.connected(), 5000));

		// Only the port is sent; the app must then connect to the second peer.
		page.send("{\"cmd\":\"setSystemSettings\",\"args\":[\"S\",{\"port\":" + second.port + "}],\"callback\":\"c1\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		assertTrue(host.waitFor(second.connected(), 5000));
	}
}
