/*
 * Exercises Bonjour's enqueued publish and browse operations, each of which reports back by
 * queuing a script for the GUI's page: "name.apply(null,[...])" with its arguments, and "delete
 * name;" when one ends. start() sets up host, gui and page before each test, end() stops the types
 * the tests share, and await() pulls scripts until one with the expected prefix turns up. Scripts
 * pulled but not yet matched stay in scripts, so the order in which operations report need not
 * match the order in which they are awaited.
 */
package com.braririx.droidviewer.nativecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.ScriptPage;
import com.pelravel.smartcontrols.AppTestBase;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Browse and publish of the program's GUI through libcfnative and its mDNS stand-in. The callback
 * scripts are read as the GUI's page reads them: with "pull" over its /rpc channel.
 */
@RunWith(RobolectricTestRunner.class)
public class BonjourTest extends AppTestBase {
	private final ObjectMapper mapper = new ObjectMapper();
	private final List<String> scripts = new ArrayList<String>();
	private GuiEngine gui;
	private ScriptPage page;

	@Before
	public void start() throws Exception {
		host = ScriptPage.start(folder.getRoot());
		gui = host.gui();
		page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
	}

	@After
	public void end() throws Exception {
		// Stopping both operations for each type keeps one test's services and browses out of the
		// next test.
		for (String type : Arrays.asList("_bjfound._tcp", "_bjstop._tcp")) {
			Bonjour.enqueueStopBrowseOperation(type, "");
			Bonjour.enqueueStopPublishingOperation(type, "");
		}
	}

	@Test
	public void browseReportsPublishedServiceResolved() throws Exception {
		// A TXT entry holds at most 255 bytes of key, '=' and value.
		char[] note = new char[300];
		Arrays.fill(note, 'n');
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("note", new String(note));
		attributes.put("room", "lobby");
		Bonjour.enqueueStartPublishingOperation("_bjfound._tcp", "", 4711, attributes, "published", gui);
		// Without a domain the service is named after the device and the GUI's title.
		String name = Build.MANUFACTURER + " " + Build.MODEL + " - " + gui.getTitle();
		// The publish callback gets type, name, port, true and a null error.
		assertEquals(Arrays.asList("_bjfound._tcp", name, 4711, true, null), callbackArgs(await("published.apply(null,")));

		Bonjour.enqueueStartBrowseOperation("_bjfound._tcp", "", "found", gui);
		List<?> args = callbackArgs(await("found.apply(null,"));
		Map<?, ?> record = (Map<?, ?>) ((List<?>) args.get(0)).get(0);
		assertEquals(name, record.get("name"));
		// Type and domain come back with a trailing dot.
		assertEquals("_bjfound._tcp.", record.get("type"));
		assertEquals("local.", record.get("domain"));
		assertTrue(((String) record.get("hostname")).endsWith(".local."));
		assertEquals(4711, record.get("port"));
		assertEquals(Collections.singletonList("127.0.0.1"), record.get("addresses"));
		// The key note and '=' take 5 of the 255 bytes, so the 300-character value is cut to 250.
		attributes.put("note", new String(note, 0, 250));
		assertEquals(attributes, record.get("data"));
		assertEquals(Arrays.asList(Collections.emptyList(), 0), args.subList(1, 3));
	}

	@Test
	public void stoppingPublishAndBrowseEndsBoth() throws Exception {
		Bonjour.enqueueStartPublishingOperation("_bjstop._tcp", "", 4712, Collections.<String, Object>emptyMap(), "published", gui);
		String name = (String) callbackArgs(await("published.apply(null,")).get(1);
		Bonjour.enqueueStartBrowseOperation("_bjstop._tcp", "", "found", gui);
		await("found.apply(null,");

		// The service leaves the running browse.
		Bonjour.enqueueStopPublishingOperation("_bjstop._tcp", "");
		await("delete published;");
		// The browse reports the loss with an empty first list and the removed service in the
		// second.
		List<?> removed = callbackArgs(await("found.apply(null,[[],"));
		assertEquals(name, ((Map<?, ?>) ((List<?>) removed.get(1)).get(0)).get("name"));

		Bonjour.enqueueStopBrowseOperation("_bjstop._tcp", "");
		await("delete found;");

		// Both have ended, so both start again.
		Bonjour.enqueueStartPublishingOperation("_bjstop._tcp", "", 4712, Collections.<String, Object>emptyMap(), "republished", gui);
		Bonjour.enqueueStartBrowseOperation("_bjstop._tcp", "", "refound", gui);
		await("republished.apply(null,");
		await("refound.apply(null,[[{");
	}

	/** Once the program's service is destroyed, a service it published is no longer found. */
	@Test
	public void destroyingTheServiceEndsItsPublishing() throws Exception {
		Bonjour.enqueueStartPublishingOperation("_bjgone._tcp", "", 4714, Collections.<String, Object>emptyMap(), "published", gui);
		await("published.apply(null,");
		host.stop();
		// A new host, gui and page are set up as before the test.
		start();
		Bonjour.enqueueStartBrowseOperation("_bjgone._tcp", "", "found", gui);
		// Published after the browse started, so the browse must report this service first rather
		// than the one published before the stop.
		Bonjour.enqueueStartPublishingOperation("_bjgone._tcp", "Other", 4715, Collections.<String, Object>emptyMap(), "republished", gui);
		List<?> args = callbackArgs(await("found.apply(null,[[{"));
		assertEquals("Other", ((Map<?, ?>) ((List<?>) args.get(0)).get(0)).get("name"));
	}

	@Test
	public void failingPublishReportsBonjourExceptionMessage() throws Exception {
		Bonjour.enqueueStartPublishingOperation("bjbad", "", 4713, Collections.<String, Object>emptyMap(), "failed", gui);
		// bjbad is not a valid service type, so the callback gets false and the error message, and
		// is deleted afterwards.
		assertEquals(Arrays.asList("bjbad", "", 4713, false, "Bad parameter"), callbackArgs(await("failed.apply(null,")));
		await("delete failed;");
	}

	/** Pulls the queued scripts until one starts with prefix, and returns it. */
	private String await(final String prefix) throws Exception {
		// A one-element array lets the anonymous class store its match.
		final String[] found = new String[1];
		host.waitFor(new Callable<Boolean>() { public Boolean call() throws Exception {
			scripts.addAll(pull());
			for (String script : scripts) {
				if (script.startsWith(prefix)) {
					found[0] = script;
					// The loop returns right after the removal, so the iterator is not used again,
					// which would throw ConcurrentModificationException.
					scripts.remove(script);
					return true;
				}
			}
			return false;
		}}, 5000);
		// waitFor's result is not checked; a null here fails the test and lists the scripts still
		// unmatched.
		assertNotNull("no script " + prefix + " in " + scripts, found[0]);
		return found[0];
	}

	/** The argument list of a script "name.apply(null,[...])". */
	private List<?> callbackArgs(String script) throws IOException {
		// For "f.apply(null,[1,2])" the ",[" sits at index 12, so the substring runs from 13 up to
		// the final ")" and yields "[1,2]".
		return mapper.readValue(script.substring(script.indexOf(",[") + 1, script.length() - 1), List.class);
	}

	@SuppressWarnings("unchecked")
	private List<String> pull() throws IOException {
		page.send("{\"cmd\":\"pull\",\"args\":[],\"callback\":\"1\"}");
		// The reply's result field is the list of queued scripts.
		return (List<String>) mapper.readValue(page.receive(host), Map.class).get("result");
	}
}
