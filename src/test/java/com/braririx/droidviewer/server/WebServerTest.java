/*
 * Starts the script server on the test's temporary folder through ScriptPage and talks to it over
 * loopback. It checks three things: a plain GET of a script and of the root page, a refused path
 * that climbs out of the script folder, and the debugger channel at /rtm. That channel sends
 * device info first and then answers an init command with three messages in a fixed order. Each
 * test keeps the started app in host so that AppTestBase stops it afterwards.
 */
package com.braririx.droidviewer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririx.droidviewer.ScriptPage;
import com.braririx.droidviewer.util.SystemUtils;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local server that the program starts for a GUI with scripts, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest extends AppTestBase {
	@Test
	public void servesTheGuiScriptsAndTheirPageOnLoopback() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		// A port of zero or below fails at once with the message, before any request is made to a
		// server that is not there.
		int port = ScriptPage.port(host);
		assertTrue("no script server", port > 0);

		// The whole response is compared: status line, empty line, then the script body. Any extra
		// header or a different body fails the test.
		assertEquals("HTTP/1.1 200 OK\n\n" + ScriptPage.SCRIPT, ScriptPage.get(port, "/scripts/x.js"));
		String page = ScriptPage.get(port, "/");
		assertTrue(page, page.startsWith("HTTP/1.1 200 OK\n\n") && page.contains("x.js"));
		// Paths leaving the GUI's script folder are refused
		assertTrue(ScriptPage.get(port, "/scripts/../../gui.xml").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void debuggerChannelSendsTheDeviceIdAndAnswersInitWithSystemsJoinsAndCaches() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		// closeAfter has AppTestBase close this channel before the app is stopped.
		ScriptPage debugger = closeAfter(new ScriptPage(ScriptPage.port(host), "/rtm"));
		String info = debugger.receive(host);
		assertTrue(info, info.startsWith("{\"msg\":\"deviceInfo\"") && info.contains("\"uuid\":\"" + SystemUtils.getDeviceId(RuntimeEnvironment.getApplication()) + "\""));
		// receive returns messages in arrival order, so after init the systems, joins and caches
		// messages must come in exactly this sequence.
		debugger.send("{\"cmd\":\"init\"}");
		assertEquals("{\"msg\":\"systems\",\"d\":[]}", debugger.receive(host));
		String joins = debugger.receive(host);
		assertTrue(joins, joins.startsWith("{\"msg\":\"joins\"") && joins.contains("{\"j\":\"d1\""));
		assertTrue(debugger.receive(host).startsWith("{\"msg\":\"caches\""));
	}
}
