/*
 * Checks flip, getProperties, setProperties and a tap gesture's action against a two-page GUI,
 * reading the results from the views and from "pull". start() must run first: it loads the GUI,
 * pauses Choreographer frames and opens the channel, so nothing animates until idle() moves the
 * main looper clock. idle() does so in 10 ms steps, and waitFor() idles 10 ms before each check,
 * so conditions that wait on a frame can come true. command() wraps the JSON and label() finds a
 * view by its join name.
 */
package com.braririx.droidviewer.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.braririx.droidviewer.ScriptPage;
import com.braririx.droidviewer.transition.PageTransitionManager;
import com.braririx.droidviewer.view.LabelView;
import com.braririx.droidviewer.view.PageView;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The page's flip and element property commands, and a gesture action's animated change. Frames
 * run only as the tests move the clock on, so an animation can be seen midway.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptCommandsTest extends AppTestBase {
	/**
	 * Join j="2" appears as s2 and so on; s3's tap action sets s2 to Tapped and fades it to
	 * opacity 0.5 over time 1, linear. Terrace, with page join 75, holds s4.
	 */
	private static final String GUI = "<gui>\n"
			+ "<properties><project>Commands</project><size autoposition=\"scale\">"
			+ "<portrait width=\"600\" height=\"1000\"/><landscape width=\"1000\" height=\"600\"/></size></properties>\n"
			+ "<script name=\"x.js\"/>\n"
			+ "<page name=\"Main\" start=\"1\"><portrait>\n"
			+ "<txt j=\"2\" x=\"50\" y=\"50\" w=\"200\" h=\"100\">Box</txt>\n"
			+ "<txt j=\"3\" x=\"50\" y=\"300\" w=\"200\" h=\"100\">Pad<gesture type=\"tap\">"
			+ "<action j=\"s2\" value=\"Tapped\" transition=\"1\" time=\"1\" ease=\"linear\" opacity=\"0.5\"/></gesture></txt>\n"
			+ "</portrait></page>\n"
			+ "<page name=\"Terrace\" j=\"75\"><portrait><txt j=\"4\" x=\"0\" y=\"0\" w=\"200\" h=\"100\">Terrace</txt></portrait></page>\n"
			+ "</gui>\n";

	private ScriptPage page;

	@Test
	public void flipByNameAndWithATransition() throws Exception {
		start();
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", command("flip", "\"Terrace\"", "c1"));
		assertTrue(waitFor(() -> label("s4") != null && label("s4").isShown()));
		// With no transition only the new page's view is left.
		assertEquals(1, host.all(PageView.class).size());

		// A fade of a second: both pages are shown while it runs, then only the new one
		assertEquals("{\"callback\":\"c2\",\"result\":null,\"error\":null}", command("flip", "\"Main\",{\"transition\":\"fade\",\"time\":1}", "c2"));
		assertTrue(waitFor(() -> host.all(PageView.class).size() == 2));
		// 1100 ms passes the one-second fade with 100 ms to spare.
		idle(1100);
		assertEquals(1, host.all(PageView.class).size());
		assertTrue(label("s2").isShown());
	}

	@Test
	public void propertiesAreReadAndSetAtOnceOrAnimated() throws Exception {
		start();
		View box = label("s2");
		String props = command("getProperties", "\"s2\"", "c1");
		assertTrue(props, props.contains("\"x\":50") && props.contains("\"w\":200") && props.contains("\"opacity\":1.0"));

		// Over a second, linear, with a callback at its end
		assertEquals("{\"callback\":\"c2\",\"result\":null,\"error\":null}", command("setProperties", "\"s2\",{\"opacity\":0.2},0,1000,3,\"CF.fn.f1\"", "c2"));
		// Halfway through a linear fade from 1.0 to 0.2 the alpha is near 0.6; the bounds allow
		// for frames landing off the exact half.
		idle(500);
		assertTrue(String.valueOf(box.getAlpha()), box.getAlpha() > 0.3f && box.getAlpha() < 0.9f);
		// The end callback is not queued while the animation still runs.
		assertFalse(command("pull", "", "p1").contains("CF.fn.f1"));
		idle(600);
		// After 1100 ms in all the fade has ended on its target, and its callback is queued with
		// the element's join as its one argument.
		assertEquals(0.2f, box.getAlpha(), 0.001f);
		assertTrue(command("pull", "", "p2").contains("CF.fn.f1.apply(null, [\\\"s2\\\"])"));

		// With no time given the change is immediate, so alpha is exactly 1 with no tolerance.
		assertEquals("{\"callback\":\"c3\",\"result\":null,\"error\":null}", command("setProperties", "\"s2\",{\"opacity\":1}", "c3"));
		assertEquals(1f, box.getAlpha(), 0f);

		// The tap's action sets s2 and fades it to 0.5 over its time of a second
		host.tap(label("s3"));
		// The action's value is waited for before the fade is timed.
		assertTrue(waitFor(() -> "Tapped".equals(host.gui().findElement("s2").getValue())));
		idle(500);
		// Midway from 1.0 to 0.5 the alpha is near 0.75, inside the bounds of 0.55 and 0.95.
		assertTrue(String.valueOf(box.getAlpha()), box.getAlpha() > 0.55f && box.getAlpha() < 0.95f);
		idle(600);
		assertEquals(0.5f, box.getAlpha(), 0.001f);
	}

	/** A flip while another flip's transition runs leaves only the new page once its own transition ends. */
	@Test
	public void flipDuringATransitionLeavesOnlyTheNewPage() throws Exception {
		start();
		command("flip", "\"Terrace\",{\"transition\":\"fade\",\"time\":1}", "c1");
		assertTrue(waitFor(() -> host.all(PageView.class).size() == 2));
		// The second flip comes 300 ms into the first one's one-second fade.
		idle(300);
		command("flip", "\"Main\",{\"transition\":\"fade\",\"time\":1}", "c2");
		assertTrue(waitFor(() -> "Main".equals(host.gui().getPageViewController().getCurrentPageName())));
		idle(1100);
		// 1100 ms after the second flip its fade is over, and no view of the interrupted page
		// remains.
		assertEquals(1, host.all(PageView.class).size());
		assertTrue(label("s2").isShown());
	}

	/** Two transitions run before the first has started each run their own script at their end. */
	@Test
	public void transitionsRunTogetherEachRunTheirScript() throws Exception {
		start();
		PageTransitionManager tracker = host.gui().getTransitionManager();
		tracker.start(0, 200, 3, "CF.fn.f1", null);
		// Each start is run at once with no idle in between, so neither has had a frame when the
		// second is started; each keeps its own end script.
		tracker.runTransition();
		tracker.start(0, 200, 3, "CF.fn.f2", null);
		tracker.runTransition();
		idle(300);
		// After the 300 ms both end scripts must be queued, each without arguments.
		String pulled = command("pull", "", "p1");
		assertTrue(pulled, pulled.contains("CF.fn.f1.apply(null, [])") && pulled.contains("CF.fn.f2.apply(null, [])"));
	}

	/** Starts the app on the GUI, pauses its frames and opens the page's channel. */
	private void start() throws Exception {
		host = ScriptPage.start(folder.getRoot(), GUI);
		// Frames stay paused from here on, so animations move only as the looper clock is moved.
		ShadowChoreographer.setPaused(true);
		page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
	}

	/** Sends the command with its arguments (JSON, without the brackets) and answers the reply. */
	private String command(String name, String args, String callback) throws Exception {
		page.send("{\"cmd\":\"" + name + "\",\"args\":[" + args + "],\"callback\":\"" + callback + "\"}");
		return page.receive(host, 10);
	}

	private boolean waitFor(Callable<Boolean> condition) {
		// Each poll first moves the clock 10 ms, so a condition that waits on a frame can come
		// true while frames are paused.
		return host.waitFor(() -> {
			idle(10);
			return condition.call();
		}, 5000);
	}

	/** Moves the clock on in steps of 10 ms, so that each frame runs in its own time. */
	private static void idle(long millis) {
		// The step check runs before each step, so idle(5) still moves 10 ms and idle(1100) makes
		// 110 steps.
		for (long step = 0; step < millis; step += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private View label(String join) {
		for (LabelView view : host.all(LabelView.class)) {
			if (join.equals(view.getElement().getJoinName())) return view;
		}
		return null;
	}
}
