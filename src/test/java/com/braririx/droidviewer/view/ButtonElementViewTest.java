/*
 * Builds a 30 by 10 border image in three 10-pixel bands, serves it as a PNG and starts a 400 by
 * 100 button themed with it as a webkit border image with 10px padding left and right. After
 * waiting for the green middle to show at the centre, it redraws the button into its own bitmap
 * and samples the row halfway down.
 */
package com.braririx.droidviewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.braririx.droidviewer.LocalMedia;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** Button drawing on a scaled page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonElementViewTest extends AppTestBase {
	/** A border image of a red left cap, a green middle and a blue right cap: the middle stretches between the caps. */
	@Test
	public void borderImageMiddleStretchesBetweenItsCaps() throws Exception {
		Bitmap border = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
		// Columns 0 to 9 are red, 10 to 19 green and 20 to 29 blue, every row alike.
		for (int x = 0; x < 30; x++) for (int y = 0; y < 10; y++) border.setPixel(x, y, x < 10 ? Color.RED : x < 20 ? Color.GREEN : Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		border.compress(Bitmap.CompressFormat.PNG, 100, png);
		media = new LocalMedia();
		media.put("/border.png", "image/png", png.toByteArray());
		host = AppHost.start(media.gui("<themes><theme name=\".btn\"><![CDATA[-webkit-border-image:border.png; padding:0px 10px 0px 10px;]]></theme></themes>",
				"<btn x=\"0\" y=\"0\" w=\"400\" h=\"100\" t=\"btn\"><inactive s=\"0\"></inactive></btn>"));
		final ButtonElementView view = host.find(ButtonElementView.class);
		assertTrue("border drawn", host.waitFor(() -> LocalMedia.centerPixel(view) == Color.GREEN, 10000));
		// The view is drawn again into a bitmap of its own size, so the pixels are read in the
		// view's own coordinates wherever the window places it.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// Samples at x=1, width/5 and width-2. The first and last fall inside the red and blue
		// caps. On an unscaled 400-wide view width/5 is 80, well past the left cap, so green there
		// means the middle band was stretched.
		int y = drawn.getHeight() / 2;
		assertEquals(Color.RED, drawn.getPixel(1, y));
		assertEquals(Color.GREEN, drawn.getPixel(drawn.getWidth() / 5, y));
		assertEquals(Color.BLUE, drawn.getPixel(drawn.getWidth() - 2, y));
	}
}
