package com.braririx.droidviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.view.ButtonElementView;
import com.pelravel.smartcontrols.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Math in text: a command's text and its value for a label hold a token and a formula; the label
 * shows the computed value and the system gets the computed text. A malformed formula stays as
 * written and the commands after it still run.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaTest {
	private AppHost host;
	private LocalMedia media;
	private ServerSocket system;

	@After
	public void stop() throws Exception {
		if (host != null) host.stop();
		if (media != null) media.stop();
		if (system != null) system.close();
	}

	@Test
	public void labelShowsTheComputedValue() throws Exception {
		system = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final AtomicReference<Socket> client = new AtomicReference<Socket>();
		new Thread(() -> {
			try {
				client.set(system.accept());
				InputStream in = client.get().getInputStream();
				for (int c; (c = in.read()) != -1; ) synchronized (received) { received.write(c); }
			} catch (Exception e) { }
		}).start();
		media = new LocalMedia();
		host = AppHost.start(media.gui("<systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + system.getLocalPort() + "\" protocol=\"tcp\" datatype=\"iviewer\">"
				+ "<cmd name=\"Bad\" target=\"s6\" value=\"{{2*(3}}\">BAD\\x0D</cmd>"
				+ "<cmd name=\"Calc\" target=\"s5\" value=\"{{[@s1]*2+1}} W\">SET {{[@s1]/8:2}}\\x0D</cmd>"
				+ "</system></systems>",
				"<txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"50\">20</txt><txt j=\"5\" x=\"0\" y=\"100\" w=\"300\" h=\"50\">-</txt>"
				+ "<txt j=\"6\" x=\"0\" y=\"200\" w=\"300\" h=\"50\">-</txt>"
				+ "<btn x=\"0\" y=\"300\" w=\"300\" h=\"100\"><inactive s=\"0\">Go</inactive>"
				+ "<actions><action><press command=\"Bad\"/><press command=\"Calc\"/></action></actions></btn>"));
		assertTrue("connected", host.waitFor(() -> client.get() != null, 10000));
		press(LocalMedia.find(host, ButtonElementView.class));
		assertTrue(host.waitFor(() -> "41 W".equals(host.gui().findElement("s5").getValue()), 5000));
		assertEquals("{{2*(3}}", host.gui().findElement("s6").getValue());
		// Each command's text goes out (then its target's change, as "s6=..."), in order
		assertTrue(host.waitFor(() -> { synchronized (received) {
			String text = received.toString();
			return text.indexOf("BAD\r") != -1 && text.indexOf("SET 2.50\r") > text.indexOf("BAD\r");
		}}, 5000));
	}

	/** Presses and releases the view as a finger would, through the activity. */
	private void press(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		host.activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		host.activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
