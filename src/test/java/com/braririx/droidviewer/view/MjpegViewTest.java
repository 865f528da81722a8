package com.braririx.droidviewer.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.braririx.droidviewer.LocalMedia;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.OutputStream;

/** The MJPEG element: a video element of format mjpeg shows the frames of a camera's multipart stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegViewTest extends AppTestBase {
	/** The camera answers only a request with the element's HTTP: header (its credentials); its frames are drawn. */
	@Test
	public void framesOfTheCameraStreamAreDrawn() throws Exception {
		media = new LocalMedia();
		final byte[] frame = LocalMedia.image(Color.GREEN, 64, 48, Bitmap.CompressFormat.JPEG);
		media.handle("/cam.mjpg", new HttpHandler() { public void handle(HttpExchange exchange) throws IOException {
			if (!"Basic dXNlcjpwdw==".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			try {
				for (int i = 0; i < 200; i++) {
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes("US-ASCII"));
					out.write(frame);
					out.write("\r\n".getBytes("US-ASCII"));
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
			exchange.close();
		}});
		host = AppHost.start(media.gui("", "<video j=\"5\" x=\"50\" y=\"50\" w=\"320\" h=\"240\" url=\"cam.mjpg\" format=\"mjpeg\" autoplay=\"1\">"
				+ "<token name=\"HTTP:Authorization\" value=\"Basic dXNlcjpwdw==\"/></video>"));
		assertTrue("the stream's frames are drawn", host.waitFor(() -> {
			MjpegView view = host.find(MjpegView.class);
			if (view == null) return false;
			int pixel = LocalMedia.centerPixel(view);
			return Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60;
		}, 10000));
		assertTrue("playing", host.waitFor(() -> host.find(MjpegView.class).isPlaying(), 5000));
	}
}
