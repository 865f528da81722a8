/*
 * Gives app tests a temporary folder, host and media fields that subclasses set, and a list of
 * resources to close. The @After method closes those resources first, then stops the app, then the
 * media server, and finally clears the animation library's animations. guiFile writes a GUI into
 * the folder for tests that start from a file URL.
 */
package com.pelravel.smartcontrols;

import com.braririx.droidviewer.LocalMedia;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests that start the app: after each test it closes what the test opened, then stops
 * the app and the server its GUI came from.
 */
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected AppHost host;
	protected LocalMedia media;
	private final List<AutoCloseable> opened = new ArrayList<AutoCloseable>();

	@After
	public void stopApp() throws Exception {
		// Channels and other resources close while the app and its server are still running.
		for (AutoCloseable resource : opened) resource.close();
		if (host != null) host.stop();
		if (media != null) media.stop();
		// Robolectric empties the main looper between tests, and with it the animation library's
		// next frame; animations left in its lists would keep the next test's from being framed.
		ValueAnimator.clearAllAnimations();
	}

	/** Has the resource closed after the test, before the app stops; answers it. */
	protected <T extends AutoCloseable> T closeAfter(T resource) {
		opened.add(resource);
		return resource;
	}

	/** Writes a test GUI into the test's folder and answers its file URL, for gui_url. */
	protected String guiFile(String xml) throws IOException {
		// newFile throws if gui.xml already exists, so guiFile can be used only once per test.
		File file = folder.newFile("gui.xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		// The file's URI as text, the form in which gui_url is stored.
		return file.toURI().toString();
	}
}
