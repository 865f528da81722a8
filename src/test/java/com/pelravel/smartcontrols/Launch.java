/*
 * Runs the app under Robolectric with native graphics, lets it settle for a second, then saves and
 * prints a screenshot.
 */
package com.pelravel.smartcontrols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: runs the app in Robolectric and writes target/screen.png. The optional
 * system property gui.url is the GUI URL that the Settings screen stores as gui_url.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void run() throws Exception {
		String url = System.getProperty("gui.url", "");
		// An empty or absent gui.url passes null rather than an empty string.
		AppHost host = AppHost.start(url.isEmpty() ? null : url);
		host.settle(1000);
		System.out.println("Screen: " + host.screenshot(new File("target/screen.png")).getAbsolutePath());
	}
}
