/*
 * Serves two MJPEG streams through LocalMedia handlers: one with a plain boundary, one with a
 * quoted boundary followed by another parameter. It starts two mjpeg video elements that send the
 * Authorization header from their HTTP: tokens, waits until both MjpegViews show a strongly green
 * centre, then checks that the first shown one is playing. camera() answers a request without the
 * expected header with 401; any other request gets a stream of frames of one green JPEG.
 */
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
import java.util.List;

/** The MJPEG element: a video element of format mjpeg shows the frames of a camera's multipart stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegViewTest extends AppTestBase {
	/**
	 * The cameras answer only a request with the element's HTTP: header (its credentials); the
	 * frames are drawn, also where the boundary is quoted and followed by another parameter.
	 */
	@Test
	public void framesOfTheCameraStreamAreDrawn() throws Exception {
		media = new LocalMedia();
		media.handle("/cam.mjpg", camera("multipart/x-mixed-replace; boundary=frame"));
		media.handle("/cam2.mjpg", camera("multipart/x-mixed-replace; boundary=\"frame\"; charset=binary"));
		host = AppHost.start(media.gui("", "<video j=\"5\" x=\"50\" y=\"50\" w=\"320\" h=\"240\" url=\"cam.mjpg\" format=\"mjpeg\" autoplay=\"1\">"
				+ "<token name=\"HTTP:Authorization\" value=\"Basic dXNlcjpwdw==\"/></video>"
				+ "<video j=\"6\" x=\"50\" y=\"400\" w=\"320\" h=\"240\" url=\"cam2.mjpg\" format=\"mjpeg\" autoplay=\"1\">"
				+ "<token name=\"HTTP:Authorization\" value=\"Basic dXNlcjpwdw==\"/></video>"));
		assertTrue("the streams' frames are drawn", host.waitFor(() -> {
			List<MjpegView> views = host.all(MjpegView.class);
			// Both elements must be shown before their pixels count.
			if (views.size() != 2) return false;
			for (MjpegView view : views) {
				int pixel = LocalMedia.centerPixel(view);
				// JPEG compression shifts the colour a little, so the centre only has to be
				// strongly green: green above 200, red and blue below 60.
				if (Color.green(pixel) <= 200 || Color.red(pixel) >= 60 || Color.blue(pixel) >= 60) return false;
			}
			return true;
		}, 10000));
		assertTrue("playing", host.waitFor(() -> host.find(MjpegView.class).isPlaying(), 5000));
	}

	/** A camera that sends green frames with that Content-Type to a request with the credentials. */
	private static HttpHandler camera(final String contentType) {
		final byte[] frame = LocalMedia.image(Color.GREEN, 64, 48, Bitmap.CompressFormat.JPEG);
		return new HttpHandler() { public void handle(HttpExchange exchange) throws IOException {
			// Anything but this exact header value is refused with 401 and no body, so a frame is
			// drawn only if the element sent its token.
			if (!"Basic dXNlcjpwdw==".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of 0 sends the body chunked with no declared length, which an open-ended
			// stream needs.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			try {
				for (int i = 0; i < 200; i++) {
					// Each part is the boundary line, its own Content-Type and Content-Length, a
					// blank line, the JPEG bytes and a closing CRLF; frame matches the boundary
					// parameter in both Content-Types.
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes("US-ASCII"));
					out.write(frame);
					out.write("\r\n".getBytes("US-ASCII"));
					out.flush();
					// 200 frames at 50 ms apart keep the stream open for about ten seconds, as
					// long as the test's wait for the frames.
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
			// Reached after the last frame or after a write or sleep throws, such as when the
			// client goes away.
			exchange.close();
		}};
	}
}
