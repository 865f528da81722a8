package com.braririx.droidviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP server on 127.0.0.1 for test GUIs and their media. It keeps the headers of each
 * request by path; a path may also have its own handler (a camera's stream).
 */
public final class LocalMedia {
	public static final String SIZE = "<properties><size autoposition=\"scale\"><portrait width=\"600\" height=\"1000\"/>"
			+ "<landscape width=\"1000\" height=\"600\"/></size></properties>";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();
	public final Map<String, List<Headers>> requests = new ConcurrentHashMap<String, List<Headers>>();

	public LocalMedia() throws IOException {
		this(0);
	}

	/** Serves on that port of 127.0.0.1 (0: any free one). */
	public LocalMedia(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() { public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			requests.computeIfAbsent(path, key -> new CopyOnWriteArrayList<Headers>()).add(exchange.getRequestHeaders());
			HttpHandler handler = handlers.get(path);
			if (handler != null) {
				handler.handle(exchange);
				return;
			}
			byte[] body = bodies.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		}});
		server.setExecutor(executor);
		server.start();
	}

	/** Serves a test GUI: one start page holding the elements, after the given leading parts (themes, systems). */
	public String gui(String head, String elements) throws IOException {
		put("/gui.xml", "text/xml", xml(head, elements).getBytes("UTF-8"));
		return url("/gui.xml");
	}

	/** A test GUI: one start page holding the elements, after the given leading parts. */
	public static String xml(String head, String elements) {
		return "<gui>" + SIZE + head + "<page name=\"Main\" start=\"1\"><portrait>" + elements + "</portrait></page></gui>";
	}

	public void put(String path, String type, byte[] body) {
		types.put(path, type);
		bodies.put(path, body);
	}

	public void handle(String path, HttpHandler handler) {
		handlers.put(path, handler);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** A PNG or JPEG of one colour. */
	public static byte[] image(int color, int width, int height, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	/** The colour at the centre of what the view draws. */
	public static int centerPixel(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}
