package com.pelravel.smartcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.braririx.droidviewer.InfoHUDView;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.PageElement;
import com.braririx.droidviewer.transition.AlertManager;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.view.ButtonElementView;
import com.braririx.droidviewer.view.LabelView;
import com.braririx.droidviewer.view.PageView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * The start path: the activity binds ProjectService, which loads the bundled GUI and shows its
 * start page; flips, the options menu, the unregistered-device rule and ACRA's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void launchShowsTheStartPage() {
		host = AppHost.start(null);
		PageView page = pageView("Start");
		assertNotNull("start page on screen", page);
		assertEquals("Start page", AppHost.find(page, LabelView.class).getElement().getValue());
		View button = AppHost.find(page, ButtonElementView.class);
		assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
	}

	/** The button flips to its page; the menu's Start page, Previous page and Reload GUI do their part. */
	@Test
	public void buttonAndOptionsMenuChangePages() {
		host = AppHost.start(null);
		final PageViewController controller = host.gui().getPageViewController();
		host.tap(AppHost.find(pageView("Start"), ButtonElementView.class));
		assertTrue(host.waitFor(pageIs(controller, "Second"), 5000));
		assertNotNull(pageView("Second"));

		host.select(R.string.start_page_menu_item);
		assertTrue(host.waitFor(pageIs(controller, "Start"), 5000));
		host.select(R.string.previous_page_menu_item);
		assertTrue(host.waitFor(pageIs(controller, "Second"), 5000));

		final GuiEngine old = host.gui();
		host.select(R.string.reload_gui_menu_item);
		assertTrue(host.waitFor(new Callable<Boolean>() { public Boolean call() {
			return host.gui() != old && host.gui().getPageViewController() != null && "Start".equals(host.gui().getPageViewController().getCurrentPageName());
		}}, 10000));
		assertNotNull(pageView("Start"));
	}

	/** A GUI from a URL whose systems are all on loopback is not first run: flips change the page. */
	@Test
	public void loopbackGuiFlips() throws Exception {
		ServerSocket peer = closeAfter(new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")));
		host = AppHost.start(guiWithSystemAt("127.0.0.1", peer.getLocalPort(), "tcp"));
		PageViewController controller = host.gui().getPageViewController();
		controller.navigateTo("Second");
		assertTrue(host.waitFor(pageIs(controller, "Second"), 5000));
	}

	/**
	 * A GUI from a URL with a system off loopback stays first run: a flip only shows the alert. The
	 * system is UDP on a documentation address (no name lookup) and is never sent anything.
	 */
	@Test
	public void unregisteredDeviceOnlyGetsTheAlert() throws Exception {
		host = AppHost.start(guiWithSystemAt("192.0.2.1", 1, "udp"));
		PageViewController controller = host.gui().getPageViewController();
		assertEquals("Start", controller.getCurrentPageName());
		controller.navigateTo("Second");
		assertTrue(host.waitFor(host.alert(host.activity.get().getString(R.string.unregistered_device_title)), 5000));
		assertEquals("Start", controller.getCurrentPageName());
	}

	/**
	 * An encrypted GUI (content that isn't XML) has no key: loading fails with the alert; the HUD in
	 * the layout shows the loader's progress.
	 */
	@Test
	public void encryptedGuiFailsToLoad() throws Exception {
		host = AppHost.launch(guiFile("\u0001\u0002encrypted content, not XML"));
		assertTrue(host.waitFor(host.alert(host.activity.get().getString(R.string.gui_loading_failed_title)), 10000));
		View hud = host.find(InfoHUDView.class);
		assertEquals("Preparing GUI...", ((TextView)hud.findViewById(R.id.hud_label)).getText().toString());
	}

	@Test
	public void acraStartsInDialogMode() {
		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() == ACRA.getErrorReporter());
	}

	/** An alert queued from another thread and taken back before its dialog is built shows none. */
	@Test
	public void alertTakenBackBeforeItsDialogShowsNone() throws Exception {
		host = AppHost.start(guiFile("<gui><properties><size><portrait width=\"100\" height=\"100\"/></size></properties><page name=\"Start\" start=\"1\"><portrait><txt x=\"0\" y=\"0\" w=\"10\" h=\"10\">A</txt></portrait></page></gui>"));
		final AlertManager alerts = ReflectionHelpers.getField(host.service.get(), "alertManager");
		final int[] id = new int[1];
		Thread thread = new Thread() { public void run() { id[0] = alerts.enqueue(PropertyMap.of("Late", "title", "text", "msg")); }};
		thread.start();
		thread.join();
		alerts.removeById(id[0]);
		host.settle(200);
		assertFalse(host.alert("Late").call());
	}

	private String guiWithSystemAt(String ip, int port, String protocol) throws Exception {
		return guiFile("<gui><properties><size><portrait width=\"100\" height=\"100\"/></size></properties>"
				+ "<systems><system name=\"S\" ip=\"" + ip + "\" port=\"" + port + "\" protocol=\"" + protocol + "\"/></systems>"
				+ "<page name=\"Start\" start=\"1\"><portrait><txt x=\"0\" y=\"0\" w=\"10\" h=\"10\">A</txt></portrait></page>"
				+ "<page name=\"Second\"><portrait><txt x=\"0\" y=\"0\" w=\"10\" h=\"10\">B</txt></portrait></page></gui>");
	}

	private PageView pageView(String name) {
		for (PageView v : host.all(PageView.class)) {
			if (((PageElement)v.getElement()).getName().equals(name) && v.isShown()) return v;
		}
		return null;
	}

	private static Callable<Boolean> pageIs(final PageViewController controller, final String name) {
		return new Callable<Boolean>() { public Boolean call() { return name.equals(controller.getCurrentPageName()); }};
	}
}
