package com.pelravel.smartcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.braririx.droidviewer.view.ButtonElementView;
import com.braririx.droidviewer.view.LabelView;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the window shows from the app's start: pages fit the content area and follow rotation, the
 * screen switch reaches the window's fullscreen flag, and a reported exception opens ACRA's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppTestBase {
	/** A 400x800 page on the 320x470 screen: its bottom button lies inside the area below the action bar. */
	@Test
	public void tallPageFitsBelowTheActionBar() throws Exception {
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"400\" height=\"800\"/></size></properties>"
				+ "<page name=\"P\" start=\"1\"><portrait><btn x=\"0\" y=\"740\" w=\"400\" h=\"60\"><inactive s=\"0\">B</inactive></btn></portrait></page></gui>"));
		View button = host.find(ButtonElementView.class), content = host.activity.get().findViewById(android.R.id.content);
		int[] at = new int[2], area = new int[2];
		button.getLocationInWindow(at);
		content.getLocationInWindow(area);
		assertTrue(at[1] >= area[1] && at[1] + button.getHeight() <= area[1] + content.getHeight());
	}

	/** Turning to landscape (the configuration change the manifest takes) shows the landscape layout, and back. */
	@Test
	public void turningShowsTheLayoutForTheNewOrientation() throws Exception {
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"400\" height=\"600\"/><landscape width=\"600\" height=\"400\"/></size></properties>"
				+ "<page name=\"P\" start=\"1\"><portrait><txt x=\"0\" y=\"500\" w=\"100\" h=\"40\">Tall</txt></portrait>"
				+ "<landscape><txt x=\"0\" y=\"300\" w=\"100\" h=\"40\">Wide</txt></landscape></page></gui>"));
		assertTrue(host.waitFor(shows("Tall"), 5000));
		RuntimeEnvironment.setQualifiers("+land");
		host.activity.configurationChange();
		assertTrue(host.waitFor(shows("Wide"), 5000));
		RuntimeEnvironment.setQualifiers("+port");
		host.activity.configurationChange();
		assertTrue(host.waitFor(shows("Tall"), 5000));
	}

	/** A system sending d17932 (screen off) sets the window's fullscreen flag; d17931 (screen on) clears it. */
	@Test
	public void screenSwitchSetsAndClearsFullscreen() throws Exception {
		Peer server = closeAfter(Peer.tcp(0));
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"400\" height=\"600\"/></size></properties>"
				+ "<systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + server.port + "\" protocol=\"tcp\" datatype=\"iviewer\"/></systems>"
				+ "<page name=\"P\" start=\"1\"><portrait><txt x=\"0\" y=\"0\" w=\"100\" h=\"40\">A</txt></portrait></page></gui>"));
		assertTrue(host.waitFor(server.connected(), 5000));
		server.send("d17932=1\u0003");
		assertTrue(host.waitFor(fullscreen(true), 5000));
		server.send("d17931=1\u0003");
		assertTrue(host.waitFor(fullscreen(false), 5000));
	}

	/** In DIALOG mode a reported exception starts ACRA's dialog activity, which the manifest declares. */
	@Test
	public void reportedExceptionStartsTheCrashDialog() {
		host = AppHost.launch(null);
		final Application app = RuntimeEnvironment.getApplication();
		// ACRA inits once a process, with the first test's Application: it starts activities from this one
		ReflectionHelpers.setField(ACRA.getErrorReporter(), "mContext", app);
		ACRA.getErrorReporter().handleException(new RuntimeException("reported"));
		assertTrue(host.waitFor(new Callable<Boolean>() { public Boolean call() {
			// ACRA waits out its toast by the clock, which runs with the main looper's
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(app).peekNextStartedActivity() != null;
		}}, 10000));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
	}

	/** A page centred on the screen has its own size as its frame, without the offset that centres it. */
	@Test
	public void centredPageFrameIsThePageSize() throws Exception {
		host = AppHost.start(guiFile("<gui><properties><size autoposition=\"center\"><portrait width=\"200\" height=\"200\"/></size></properties>"
				+ "<page name=\"P\" start=\"1\"><portrait><txt x=\"0\" y=\"0\" w=\"100\" h=\"40\">A</txt></portrait></page></gui>"));
		int side = host.gui().scalePixels(200);
		assertEquals(new Rect(0, 0, side, side), host.gui().getPage("P").getState().frame);
	}

	private Callable<Boolean> shows(final String text) {
		return new Callable<Boolean>() { public Boolean call() {
			LabelView label = host.find(LabelView.class);
			int[] at = new int[2];
			if (label != null) label.getLocationInWindow(at);
			return label != null && text.equals(label.getElement().getValue()) && at[1] >= 0
					&& at[1] + label.getHeight() <= host.activity.get().getWindow().getDecorView().getHeight();
		}};
	}

	private Callable<Boolean> fullscreen(final boolean set) {
		return new Callable<Boolean>() { public Boolean call() {
			return ((host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) == set;
		}};
	}
}
