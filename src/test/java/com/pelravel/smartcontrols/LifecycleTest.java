/*
 * Drives the app's activity through Robolectric lifecycle calls and looper time, checking what
 * happens to remote-system connections, the screen-on window flag and a reloaded GUI's timer. Most
 * tests call start(), which opens a Peer on a free port and starts the app on a GUI whose only
 * system connects to that peer. The tests then poll with host.waitFor, because connections change
 * on other threads. The reload test reads the timer's private repeatTask by reflection.
 */
package com.pelravel.smartcontrols;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.braririx.droidviewer.connection.tcp.Transport;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.TimerElement;
import com.braririx.droidviewer.view.ButtonElementView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * Leaving the app, going idle and Reload GUI, from the program's start: a GUI with a button, a
 * timer and one "iviewer" system on 127.0.0.1 whose server is opened here.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends AppTestBase {
	/**
	 * Set by start(). Its client field changes on every accept, so the tests use it to tell a
	 * reconnect from the old connection.
	 */
	private Peer server;

	/** Leaving closes the system's connection (background networking not allowed); coming back connects again. */
	@Test
	public void leavingTheAppPausesTheSystemsUntilItComesBack() throws Exception {
		start();
		// Kept so that a reconnect can be shown by a different socket; connected() stays true once
		// any client has arrived.
		Socket first = server.client;
		// As on Android, unbinding leaves the activity's connection to the service as it is
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// Goes through the callbacks Android makes when the user leaves. The check below then
		// polls for up to 5 s for the system to drop its connection.
		host.activity.userLeaving().pause().stop();
		assertTrue(host.waitFor(() -> !host.gui().getActiveSystems().get(0).isConnected(), 5000));
		host.activity.restart().resume();
		// Peer.client is replaced on each accept, so a different socket proves a fresh connection.
		assertTrue(host.waitFor(() -> server.client != first, 5000));
	}

	/** With an auto-lock timeout of 2 s the window keeps the screen on until 2 s pass without a touch. */
	@Test
	public void autolockKeepsTheScreenOnUntilThatLongWithoutATouch() throws Exception {
		// Committed before start() so the timeout is in place when the activity starts; the value
		// is a string of seconds.
		AppHost.prefs().edit().putString("autolockTimeout", "2").commit();
		start();
		assertTrue(screenKeptOn());
		advance(1500);
		host.tap(host.find(ButtonElementView.class));
		advance(1500);
		assertTrue(screenKeptOn());
		// With 1500 ms since the tap the flag held. 600 ms more makes 2100 ms without a touch,
		// past the 2000 ms timeout.
		advance(600);
		assertFalse(screenKeptOn());
	}

	/** Reload GUI disposes the old GUI's elements: its timer has no task and no join left. */
	@Test
	public void reloadReleasesTheOldGuisTimer() throws Exception {
		start();
		GuiEngine old = host.gui();
		TimerElement timer = (TimerElement)old.findElement("a7");
		// repeatTask is private; reading it shows whether the timer has a scheduled task.
		Field task = TimerElement.class.getDeclaredField("repeatTask");
		task.setAccessible(true);
		// Waits until the task exists, so that the null after the reload shows it was released
		// rather than never set.
		assertTrue(host.waitFor(() -> task.get(timer) != null, 5000));
		host.select(R.string.reload_gui_menu_item);
		// A new GuiEngine is not enough; the wait also needs its page view controller to be set.
		assertTrue(host.waitFor(() -> host.gui() != old && host.gui().getPageViewController() != null, 10000));
		assertNull(old.findElement("a7"));
		assertNull(task.get(timer));
	}

	/**
	 * The timer has join 7 and is found as element a7; the method returns only once the peer has
	 * accepted the system's connection.
	 */
	private void start() throws Exception {
		server = closeAfter(Peer.tcp(0));
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"480\" height=\"800\"/></size></properties><systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + server.port + "\" protocol=\"tcp\" datatype=\"iviewer\"/></systems>"
				+ "<page name=\"P\" start=\"1\"><portrait><btn x=\"0\" y=\"0\" w=\"200\" h=\"100\"><inactive s=\"0\">B</inactive></btn>"
				+ "<timer j=\"7\" interval=\"200\"/></portrait></page></gui>"));
		assertTrue(host.waitFor(server.connected(), 5000));
	}

	private boolean screenKeptOn() {
		return (host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Moves the main looper's clock forward and runs whatever falls due, so timeouts pass without
	 * real waiting.
	 */
	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Leaving also closes the connections that a listening system has accepted. */
	@Test
	public void leavingTheAppClosesAListeningSystemsClients() throws Exception {
		// Binds port 0 only to learn a free port, then closes it so the listening system can bind
		// it.
		ServerSocket probe = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"480\" height=\"800\"/></size></properties><systems><system name=\"L\" ip=\"127.0.0.1\" port=\"" + port
				+ "\" protocol=\"tcp\" accept=\"1\" datatype=\"iviewer\"/></systems><page name=\"P\" start=\"1\"><portrait/></page></gui>"));
		Transport listener = host.gui().getActiveSystems().get(0).getTransport();
		Socket[] client = new Socket[1];
		// The connect is retried on each poll because the system may not be listening yet; a
		// refused attempt is ignored.
		assertTrue(host.waitFor(() -> {
			// The system listens once it has started
			if (client[0] == null) try {
				client[0] = closeAfter(new Socket("127.0.0.1", port));
			} catch (IOException e) {
			}
			return client[0] != null && listener.getClientNames().size() == 1;
		}, 5000));
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		host.activity.userLeaving().pause().stop();
		assertTrue(host.waitFor(() -> listener.getClientNames().isEmpty(), 5000));
		// readAllBytes returns at end of stream once the app closes the accepted socket. The
		// timeout makes it throw rather than hang.
		client[0].setSoTimeout(5000);
		client[0].getInputStream().readAllBytes();
	}
}
