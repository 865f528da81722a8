/*
 * Starts a GUI with a webview on join 7 whose title goes to join 8, then calls the WebViewClient's
 * callbacks itself. It checks the first URL loaded, the title copied into s8 when a load finishes,
 * an address without a scheme given through s7, and the HTML error page that replaces a failed
 * load.
 */
package com.braririx.droidviewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.braririx.droidviewer.LocalMedia;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web element: it loads its page and the page its join is given, reports a finished load's
 * title on its title join, and shows a failed load.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserViewTest extends AppTestBase {
	@Test
	public void webElementLoadsItsPageAndReportsTheLoad() throws Exception {
		media = new LocalMedia();
		final String page = media.url("/page.html"), other = media.url("/other.html");
		host = AppHost.start(media.gui("", "<webview j=\"7\" x=\"0\" y=\"0\" w=\"600\" h=\"400\" url=\"" + page + "\" title=\"8\"/>"
				+ "<txt j=\"8\" x=\"0\" y=\"500\" w=\"600\" h=\"80\">none</txt>"));
		final BrowserWebView view = host.find(BrowserWebView.class);
		final ShadowWebView web = shadowOf(view);
		// getLastLoadedUrl holds the address last handed to loadUrl, so this waits until the
		// element has asked for its page.
		assertTrue(host.waitFor(() -> page.equals(web.getLastLoadedUrl()), 5000));

		// The web view's callbacks as the engine makes them
		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(view, page, null);
		client.onPageFinished(view, page);
		// Whatever title the web view reports must be the value of the text element s8 once the
		// load has finished.
		assertEquals(view.getTitle(), host.gui().findElement("s8").getValue());

		// A value without a scheme is an http address
		host.gui().setValue("s7", other.substring("http://".length()));
		assertTrue(host.waitFor(() -> other.equals(web.getLastLoadedUrl()), 5000));
		client.onPageStarted(view, other, null);
		client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", other);
		// The failed load is replaced through loadData with an HTML page naming the URL that
		// failed.
		assertEquals("<html><body><h1>Loading " + other + " failed</h1></body></html>", web.getLastLoadData().data);
	}
}
