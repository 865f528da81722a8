/*
 * Tests the app loading its GUI over HTTP from a LocalMedia server started in-process, with the
 * app driven through AppHost and the shown GUI read back through shownLabel. The media and host
 * fields come from AppTestBase and are shared across each test. Each test builds media first,
 * because its URL is what gets passed to AppHost. A test calls host.stop() before a second
 * AppHost.start, so the later start has to rely on what the first one stored in preferences or the
 * cache. The label and image helpers build the XML fragments the served GUIs are made from.
 * basicAuth builds the handler used for the password checks.
 */
package com.pelravel.smartcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braririx.droidviewer.InfoHUDView;
import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.element.Label;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.prefs.ViewerPrefsActivity;
import com.braririx.droidviewer.view.BitmapView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GUIs from a URL: the gui_url that the Settings screen stores, HTTP Basic credentials, a zipped
 * GUI, the GUI and its images kept in the cache, Reload GUI, and the failure alert's Retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiFromUrlTest extends AppTestBase {
	@Test
	public void settingsStoreTheGuiUrlThatTheNextStartLoads() throws Exception {
		media = new LocalMedia();
		String url = media.gui("", label("Served"));
		host = AppHost.start(null);
		host.select(R.string.settings_menu_item);
		// Takes the intent that the Settings menu item started, so the settings activity can be
		// built from that same intent.
		Intent intent = shadowOf(host.activity.get()).getNextStartedActivity();
		assertEquals(ViewerPrefsActivity.class.getName(), intent.getComponent().getClassName());

		// The GUI header shows its fragment, whose EditTextPreference stores the URL.
		ActivityController<ViewerPrefsActivity> settings = Robolectric.buildActivity(ViewerPrefsActivity.class, intent).setup();
		// The headers list is filled by hand, and the first header is taken to be the GUI one that
		// holds the gui_url preference.
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		settings.get().onBuildHeaders(headers);
		settings.get().onHeaderClick(headers.get(0), 0);
		// Idling the main looper lets the fragment transaction from the header click commit, so
		// getFragments() has the preference fragment.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment fragment = (PreferenceFragment)settings.get().getFragmentManager().getFragments().get(0);
		((EditTextPreference)fragment.findPreference("gui_url")).setText(url);
		// The settings activity is torn down before the restart, so the stored gui_url is the only
		// thing carried into the next start.
		settings.pause().stop().destroy();

		// A fresh start with a null URL has to take the GUI URL from the preferences that were
		// just written.
		host.stop();
		host = AppHost.start(null);
		assertEquals(url, host.gui().getGuiUrl());
		assertEquals("Served", shownLabel());
	}

	/** The server asks for Basic credentials: the URL's user info gives them, else gui_password. */
	@Test
	public void passwordProtectedGuiLoadsWithUserInfoOrGuiPassword() throws Exception {
		media = new LocalMedia();
		String url = media.url("/gui.xml");
		media.handle("/gui.xml", basicAuth("ann", "pw1"));
		host = AppHost.start(url.replace("http://", "http://ann:pw1@"));
		assertEquals("Secret", shownLabel());

		host.stop();
		// The server now expects an empty user name, so the expected header encodes ":pw2" and
		// only the stored password can satisfy it.
		media.handle("/gui.xml", basicAuth("", "pw2"));
		// commit() writes the preference before the next start reads it.
		AppHost.prefs().edit().putString("gui_password", "pw2").commit();
		host = AppHost.start(url);
		assertEquals("Secret", shownLabel());
	}

	/** A zip is unpacked into the cache; the GUI file in its folder and the image beside it are used. */
	@Test
	public void zippedGuiIsUnpackedAndItsImagesResolveInside() throws Exception {
		media = new LocalMedia();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The GUI file sits inside a folder in the archive, so the loader has to find it below the
		// zip's root.
		zip.putNextEntry(new ZipEntry("project/main.gui"));
		zip.write(LocalMedia.xml("", image() + label("Zipped")).getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("project/red.png"));
		// The 40 by 40 red PNG sits next to main.gui, so the image element's relative "red.png"
		// has to resolve inside the unpacked folder.
		zip.write(LocalMedia.image(Color.RED, 40, 40, Bitmap.CompressFormat.PNG));
		zip.close();
		media.put("/gui.zip", "application/zip", bytes.toByteArray());
		host = AppHost.start(media.url("/gui.zip"));
		assertEquals("Zipped", shownLabel());
		assertTrue(host.gui().isZipped());
		final BitmapView view = host.find(BitmapView.class);
		// Image decoding may finish after the label shows, so the check polls the view's center
		// pixel for up to 10000 ms.
		assertTrue("red image drawn", host.waitFor(() -> LocalMedia.centerPixel(view) == Color.RED, 10000));
	}

	/** The next start takes the GUI and its image from the cache: the server sees each once. */
	@Test
	public void nextStartTakesGuiAndImageFromTheCache() throws Exception {
		media = new LocalMedia();
		media.put("/red.png", "image/png", LocalMedia.image(Color.RED, 40, 40, Bitmap.CompressFormat.PNG));
		String url = media.gui("", image());
		host = AppHost.start(url);
		assertTrue(host.waitFor(() -> LocalMedia.centerPixel(host.find(BitmapView.class)) == Color.RED, 10000));
		// The asset cache writes its index 10 s after a download.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		// The restart comes only after the cache index has been written, so the second start can
		// find both files in the cache.
		host.stop();
		host = AppHost.start(url);
		assertTrue(host.waitFor(() -> LocalMedia.centerPixel(host.find(BitmapView.class)) == Color.RED, 10000));
		// One request for each path means the second start read neither file from the server.
		assertEquals(1, media.requests.get("/gui.xml").size());
		assertEquals(1, media.requests.get("/red.png").size());
	}

	@Test
	public void reloadGuiFetchesTheChangedGui() throws Exception {
		media = new LocalMedia();
		String url = media.gui("", label("One"));
		host = AppHost.start(url);
		assertEquals("One", shownLabel());
		// The served GUI is replaced, so only a fresh fetch on Reload can show "Two" instead of
		// the loaded "One".
		media.gui("", label("Two"));
		host.select(R.string.reload_gui_menu_item);
		assertTrue(host.waitFor(() -> "Two".equals(shownLabel()), 10000));
	}

	/** A GUI server that can't be reached gives the failure alert; Retry loads the GUI once it is up. */
	@Test
	public void unreachableGuiShowsTheAlertWhoseRetryLoadsAgain() throws Exception {
		// Binding to port 0 gets a free local port. Closing the socket right away leaves a port
		// that refuses connections.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		// Loading from the closed port fails, and the test waits for the alert titled with
		// gui_loading_failed_title.
		host = AppHost.launch("http://127.0.0.1:" + port + "/gui.xml");
		assertTrue(host.waitFor(host.alert(host.activity.get().getString(R.string.gui_loading_failed_title)), 10000));

		// The server now comes up on the same port the failed URL named, so Retry reaches it
		// without a change of URL.
		media = new LocalMedia(port);
		media.gui("", label("Back"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button has to be the one labelled with the gui_loading_retry string before
		// it is clicked.
		assertEquals(host.activity.get().getString(R.string.gui_loading_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> "Back".equals(shownLabel()), 10000));
	}

	/** With preload on, an image of a page not yet shown is cached at the start, with progress in the HUD. */
	@Test
	public void preloadCachesTheImagesOfAllPagesWithProgressInTheHud() throws Exception {
		media = new LocalMedia();
		// The latch holds back the image response until the GUI is shown. The await is capped at
		// 10 s and an interrupt just ends the wait.
		final CountDownLatch shown = new CountDownLatch(1);
		final byte[] png = LocalMedia.image(Color.RED, 40, 40, Bitmap.CompressFormat.PNG);
		// The image comes once the GUI is shown, so that the HUD on screen sees the progress.
		media.handle("/red.png", exchange -> {
			try { shown.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		// The image is only on the page "Other", which is not the start page, so it can only be
		// fetched at start by the preload.
		media.put("/gui.xml", "text/xml", ("<gui>" + LocalMedia.SIZE + "<page name=\"Main\" start=\"1\"><portrait>" + label("Main")
				+ "</portrait></page><page name=\"Other\"><portrait>" + image() + "</portrait></page></gui>").getBytes("UTF-8"));
		// showCacheLoad makes the HUD show the preload progress.
		AppHost.prefs().edit().putBoolean("preload", true).putBoolean("showCacheLoad", true).commit();
		host = AppHost.start(media.url("/gui.xml"));
		// Releasing the latch lets the image response go out now that the GUI is up.
		shown.countDown();
		// The HUD is found before it shows
		final View hud = host.all(InfoHUDView.class).get(0);
		final ProgressBar bar = (ProgressBar)hud.findViewById(R.id.gui_hud_progress);
		final TextView label = (TextView)hud.findViewById(R.id.gui_hud_label);
		// The progress message and count (the bar's style shows no progress) of the one image.
		assertTrue(host.waitFor(() -> "Caching assets...".equals(label.getText().toString()), 10000));
		// The bar's maximum is the number of assets preloaded, one image here.
		assertEquals(1, bar.getMax());
		assertTrue(host.gui().getResourceLoader().getCachedFile("red.png").exists());
	}

	/** An activity started with a GUI's URI (and no type) loads that GUI, not the bundled one. */
	@Test
	public void launchIntentsUriIsTheGuiLoaded() throws Exception {
		media = new LocalMedia();
		// The URI comes from the ACTION_VIEW intent with no type, and the first argument gives no
		// GUI URL.
		host = AppHost.launch(null, new Intent(Intent.ACTION_VIEW, Uri.parse(media.gui("", label("Linked")))));
		assertTrue(host.waitFor(() -> "Linked".equals(shownLabel()), 10000));
	}

	/** With preload on and its progress not shown, the preload still comes to its end. */
	@Test
	public void preloadWithoutProgressEnds() throws Exception {
		media = new LocalMedia();
		media.put("/red.png", "image/png", LocalMedia.image(Color.RED, 40, 40, Bitmap.CompressFormat.PNG));
		final CountDownLatch ended = new CountDownLatch(1);
		// The latch counts down when the event bus posts "assetsEndPreload", which marks the end
		// of the preload.
		EventBus.register("assetsEndPreload", null, this, new EventTask() { public void run() { ended.countDown(); }});
		// Only preload is set here, so progress display stays off, unlike the HUD test.
		AppHost.prefs().edit().putBoolean("preload", true).commit();
		host = AppHost.start(media.gui("", image()));
		assertTrue(host.waitFor(() -> ended.getCount() == 0, 10000));
	}

	/**
	 * While a GUI that failed to load leaves none shown, touches still reach the window's views;
	 * Reload GUI fetches the fixed GUI from the server instead of the cache.
	 */
	@Test
	public void afterAFailedLoadTouchesWorkAndReloadFetchesTheGuiAnew() throws Exception {
		media = new LocalMedia();
		// This truncated XML cannot parse, so the load fails and leaves no GUI shown.
		media.put("/gui.xml", "text/xml", "<gui><page".getBytes("UTF-8"));
		host = AppHost.launch(media.url("/gui.xml"));
		assertTrue(host.waitFor(host.alert(host.activity.get().getString(R.string.gui_loading_failed_title)), 10000));
		final List<MotionEvent> touches = new ArrayList<MotionEvent>();
		View content = host.activity.get().findViewById(android.R.id.content);
		// The listener returns the result of add, which is always true, so it consumes every event
		// and records each one.
		content.setOnTouchListener((view, event) -> touches.add(event));
		host.tap(content);
		// A tap is a down event and an up event, so both must have reached the content view.
		assertEquals(2, touches.size());

		// The fixed GUI goes to the same URL, so Reload shows "Fixed" only if it fetches again
		// instead of using a cached copy.
		media.gui("", label("Fixed"));
		host.select(R.string.reload_gui_menu_item);
		assertTrue(host.waitFor(() -> "Fixed".equals(shownLabel()), 10000));
	}

	private static String label(String text) {
		// Join 1 on a text element gives it the id "s1", which is what shownLabel looks up.
		return "<txt j=\"1\" x=\"0\" y=\"0\" w=\"100\" h=\"20\">" + text + "</txt>";
	}

	private static String image() {
		// The 200 by 200 image at (100, 100) puts its center where LocalMedia.centerPixel samples
		// the BitmapView.
		return "<img x=\"100\" y=\"100\" w=\"200\" h=\"200\">red.png</img>";
	}

	/** The label of the shown GUI, once it is shown. */
	private String shownLabel() {
		// The wait's result is ignored. If no GUI appears within 10000 ms, null comes back instead
		// of a label.
		host.waitFor(() -> host.gui() != null && host.gui().getPageViewController() != null, 10000);
		if (host.gui() == null) return null;
		return ((Label)host.gui().findElement("s1")).getValue();
	}

	/** Serves the "Secret" GUI only with those Basic credentials, else asks for them. */
	private HttpHandler basicAuth(final String user, final String password) {
		// The expected header is "Basic " plus the Base64 of user:password. With an empty user
		// that is the encoding of ":pw2".
		final String expected = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		return new HttpHandler() { public void handle(HttpExchange exchange) throws IOException {
			// A missing Authorization header gives null from getFirst, which fails the comparison
			// and gets the 401 challenge.
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gui\"");
				// A length of -1 sends the 401 with no body.
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			byte[] body = LocalMedia.xml("", label("Secret")).getBytes("UTF-8");
			// The length is set from the encoded bytes, so the response is sent with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}};
	}
}
