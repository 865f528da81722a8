/*
 * Checks image elements by the colour of their drawn centre pixel, with native graphics. One test
 * serves a red PNG from LocalMedia, waits for the element to show it and checks it was fetched
 * only once. The other starts the bundled GUI and reads the logo's colour.
 */
package com.braririx.droidviewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.braririx.droidviewer.LocalMedia;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Image elements: a GUI-relative image from the GUI's server, and the bundled GUI's res: image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapViewTest extends AppTestBase {
	@Test
	public void imageFromTheGuiServerIsDrawnInItsElement() throws Exception {
		media = new LocalMedia();
		media.put("/red.png", "image/png", LocalMedia.image(Color.RED, 40, 40, Bitmap.CompressFormat.PNG));
		host = AppHost.start(media.gui("", "<img j=\"1\" x=\"100\" y=\"100\" w=\"200\" h=\"200\">red.png</img>"));
		final BitmapView view = host.find(BitmapView.class);
		// The image arrives asynchronously, so the main looper is run for up to ten seconds until
		// the centre turns red.
		assertTrue("red image drawn", host.waitFor(() -> LocalMedia.centerPixel(view) == Color.RED, 10000));
		// Exactly one request: any second fetch of the same path, such as on a redraw, fails the
		// test.
		assertEquals(1, media.requests.get("/red.png").size());
	}

	/** The bundled start page's res:gui_logo is drawn in the first drawing of the window. */
	@Test
	public void bundledImageIsDrawnOnTheStartPage() {
		host = AppHost.start(null);
		// No wait is made here: start returns once the page controller exists, and the pixel is
		// read straight away.
		assertEquals(0xFFFF8F00, LocalMedia.centerPixel(host.find(BitmapView.class)));
	}
}
