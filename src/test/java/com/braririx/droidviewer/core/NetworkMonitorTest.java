/*
 * Checks two behaviours of NetworkMonitor under Robolectric. A connectivity broadcast sent after
 * init, with nothing about the network changed, must leave the count of "localIPAddressUpdated"
 * events on the EventBus at zero. InterfaceInfo values must sort with the point-to-point one
 * first, whichever order they start in.
 */
package com.braririx.droidviewer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the monitor tells of the device's network, and which interface it reports. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
	/**
	 * Counts deliveries of the update event; JUnit makes a new instance for each test, so it
	 * starts at zero.
	 */
	private int updates;

	/** A connectivity broadcast that finds the network as it was posts no update. */
	@Test
	public void unchangedNetworkPostsNoUpdate() {
		Application app = RuntimeEnvironment.getApplication();
		NetworkMonitor.init(app);
		EventBus.register("localIPAddressUpdated", null, this, new EventTask() { public void run() {
			updates++;
		}});
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcasts are delivered on the main looper, so it is idled before the count is read;
		// otherwise an update posted by the broadcast could go unseen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, updates);
	}

	/** A point-to-point interface heads the list whichever order the interfaces come in. */
	@Test
	public void pointToPointInterfaceSortsFirstInEitherOrder() throws Exception {
		NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
		// Both wrap the loopback interface, so they differ only in the fields set below.
		NetworkMonitor.InterfaceInfo tunnel = new NetworkMonitor.InterfaceInfo(loopback), lan = new NetworkMonitor.InterfaceInfo(loopback);
		tunnel.pointToPoint = true;
		lan.pointToPoint = false;
		lan.ipv4address = "127.0.0.1";
		// Collections.sort is stable, so an order that ties the two would keep whichever came
		// first; trying both orders makes such a tie fail in one of them.
		for (List<NetworkMonitor.InterfaceInfo> list : Arrays.asList(Arrays.asList(tunnel, lan), Arrays.asList(lan, tunnel))) {
			List<NetworkMonitor.InterfaceInfo> sorted = new ArrayList<NetworkMonitor.InterfaceInfo>(list);
			Collections.sort(sorted);
			assertSame(tunnel, sorted.get(0));
		}
	}
}
