/*
 * Drives the script page's /rpc channel with JSON commands that carry cmd, args and an optional
 * callback, and checks each reply of callback, result and error against the GUI it changed.
 * Commands set joins and add to lists. The GUI's events are queued for the page only after a
 * "listen", and are read back as CF.fire scripts by a "pull". Most tests start the host on the
 * folder through ScriptPage.start; the connection test builds its own GUI with a script and a
 * system, so the server runs and a join follows the link.
 */
package com.braririx.droidviewer.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.ScriptPage;
import com.braririx.droidviewer.view.ButtonElementView;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** The script page's channel: its commands reach the GUI, and the GUI's events reach the page. */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest extends AppTestBase {
	@Test
	public void commandsChangeTheGuiAndAreAnswered() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));

		page.send("{\"cmd\":\"setJoin\",\"args\":[\"s2\",\"Hello\"],\"callback\":\"c1\"}");
		// The reply repeats the callback id, with null result and error when the command succeeds
		// and returns nothing.
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		assertEquals("Hello", host.gui().findElement("s2").getValue());

		page.send("{\"cmd\":\"listAdd\",\"args\":[\"l1\",[{\"s3\":\"A\"},{\"s3\":\"B\"}]],\"callback\":\"c2\"}");
		assertEquals("{\"callback\":\"c2\",\"result\":null,\"error\":null}", page.receive(host));
		ListElement list = (ListElement) host.gui().findElement("l1");
		assertEquals(2, list.getItems().size());
		// Item indexes count from zero, so index 1 is the second item added, B.
		assertEquals("B", list.getItemValue("s3", 1));

		// A failing command is answered with its error even without a callback
		page.send("{\"cmd\":\"listUpdate\",\"args\":[\"l1\",[{\"index\":5,\"s3\":\"X\"}]]}");
		// Index 5 is past the two items, so the update fails; the reply carries a null callback
		// since the command sent none.
		assertEquals("{\"callback\":null,\"result\":null,\"error\":\"listUpdate(): Warning: one of the updates of list l1"
				+ " targets item 5 which does not exist (list contains 2 items)\"}", page.receive(host));
	}

	@Test
	public void buttonPressReachesThePageOnlyWhenItListens() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		int port = ScriptPage.port(host);
		ScriptPage page = closeAfter(new ScriptPage(port, "/rpc"));
		View button = button("d1");

		host.tap(button);
		page.send("{\"cmd\":\"pull\",\"args\":[],\"callback\":\"c1\"}");
		// No listen has been sent yet, so the tap is not queued for the page.
		assertFalse(page.receive(host).contains("ObjectPressedEvent"));

		page.send("{\"cmd\":\"listen\",\"args\":[\"ObjectPressedEvent\",\"d1\"],\"callback\":\"c2\"}");
		assertEquals("{\"callback\":\"c2\",\"result\":null,\"error\":null}", page.receive(host));
		host.tap(button);
		assertEquals("HTTP/1.1 200 OK\n\n", ScriptPage.get(port, "/sig/" + host.gui().getGuiId()));
		page.send("{\"cmd\":\"pull\",\"args\":[],\"callback\":\"c3\"}");
		String scripts = page.receive(host);
		// Only the prefix is checked: the event name, the join d1, then arguments beginning with
		// d1 and 1; the rest of the script is not compared.
		assertTrue(scripts, scripts.startsWith("{\"callback\":\"c3\",\"result\":[\"CF.fire(\\\"ObjectPressedEvent\\\",\\\"d1\\\",[\\\"d1\\\",1,"));
	}

	/** A system's connection join (connectionstatus) reaches the page as a JoinChangeEvent when the connection drops. */
	@Test
	public void connectionJoinReachesThePage() throws Exception {
		// Port 0 takes any free port and the backlog is 5; this socket plays the system the GUI
		// connects to.
		ServerSocket server = closeAfter(new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")));
		// The script entry makes the host run the script server, which awaitServer waits for, and
		// connectionstatus ties the system's link to join 5, seen by the page as d5.
		host = AppHost.start(guiFile("<gui>" + LocalMedia.SIZE + "<script name=\"x.js\"/><systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + server.getLocalPort()
				+ "\" protocol=\"tcp\" datatype=\"iviewer\" connectionstatus=\"5\"/></systems><page name=\"P\" start=\"1\"><portrait/></page></gui>"));
		ScriptPage.awaitServer(host);
		final ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		page.send("{\"cmd\":\"listen\",\"args\":[\"JoinChangeEvent\",\"d5\"],\"callback\":\"c1\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		// accept gives up after 10 seconds, so the test fails rather than hangs if the app never
		// connects.
		server.setSoTimeout(10000);
		// Closing the accepted socket at once drops the link, the change the page listens for.
		server.accept().close();
		final StringBuilder scripts = new StringBuilder();
		boolean fired = host.waitFor(() -> {
			page.send("{\"cmd\":\"pull\",\"args\":[],\"callback\":\"p\"}");
			String answer = page.receive(host);
			// Empty pulls answer result [] and are skipped; the others are kept, since the event
			// may come in any pull before the check matches.
			if (!answer.contains("\"result\":[]")) scripts.append(answer);
			// The fired script must carry d5 with value 0, the join's value after the link has
			// dropped.
			return scripts.indexOf("CF.fire(\\\"JoinChangeEvent\\\",\\\"d5\\\",[\\\"d5\\\",0,") != -1;
		}, 10000);
		assertTrue(scripts.toString(), fired);
	}

	private View button(String join) {
		for (ButtonElementView view : host.all(ButtonElementView.class)) {
			if (join.equals(view.getElement().getJoinName())) return view;
		}
		// No button has that join.
		return null;
	}

	/** An item whose field carries a token with no value is still added, with its value. */
	@Test
	public void listAddKeepsAnItemWithANullToken() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		// The s3 field is an object with its value and a tokens map whose only token, t, is null.
		page.send("{\"cmd\":\"listAdd\",\"args\":[\"l1\",[{\"s3\":{\"value\":\"A\",\"tokens\":{\"t\":null}}}]],\"callback\":\"c1\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		ListElement list = (ListElement) host.gui().findElement("l1");
		assertEquals(1, list.getItems().size());
		assertEquals("A", list.getItemValue("s3", 0));
	}

	/** A frame longer than one read of the channel, with another behind it, is read whole, and both are answered; so is a lone "*", with an empty frame. */
	@Test
	public void frameLongerThanOneReadAndALoneAsteriskAreAnswered() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		char[] text = new char[5000];
		Arrays.fill(text, 'x');
		// The long frame and a short one go out in one send, so the reader must join the long
		// one's reads and still split off the second frame.
		page.send("{\"cmd\":\"setJoin\",\"args\":[\"s2\",\"" + new String(text) + "\"],\"callback\":\"c1\"}", "{\"cmd\":\"setJoin\",\"args\":[\"s2\",\"y\"],\"callback\":\"c2\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		assertEquals("{\"callback\":\"c2\",\"result\":null,\"error\":null}", page.receive(host));
		assertEquals("y", host.gui().findElement("s2").getValue());
		page.send("*");
		// A lone asterisk is answered with an empty frame, not a JSON reply.
		assertEquals("", page.receive(host));
	}
}
