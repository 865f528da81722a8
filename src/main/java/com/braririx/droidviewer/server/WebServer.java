/*
 * The constructor binds the socket and starts an acceptor thread. That thread gives each
 * connection its own daemon thread, which reads the request head and then either hands the socket
 * to a websocket session or writes one fully buffered HTTP response before the socket is closed.
 * Open sockets are kept in a set under its own lock, so stop can close every one of them. The
 * resolver and request factory are volatile and are read once per request, so they can be swapped
 * while connections are running.
 */
package com.braririx.droidviewer.server;

import com.braririx.droidviewer.cache.CacheManager;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.websocket.WebSocketSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Small HTTP server for the script page and the remote debugger: GET requests are answered with
 * the resolver's signature responses or with files of the served directory, and websocket
 * upgrades are handed to the request factory. Without a directory, the resolver's paths are
 * relative to the cache directory. One thread per connection.
 */
public final class WebServer {
	/**
	 * Both methods run on connection threads, and several requests may call them at once.
	 */
	public interface Resolver {
		/** A response for the uri, or null when the uri is not a signature. */
		WebSocketSession.HttpResponse resolveSignature(String uri);

		/** The file for the uri, relative to the served directory, or null. */
		String resolvePath(String uri);
	}

	public interface RequestFactory {
		/** The websocket session for an upgrade request on the uri, or null to refuse it. */
		WebSocketSession createRequestHandler(Socket clientSocket, String uri, Properties httpHeaders);
	}

	private final ServerSocket serverSocket;
	private final File directory;
	/**
	 * volatile so that a setter called on one thread is seen by the connection threads that read
	 * these fields.
	 */
	private volatile Resolver resolver;
	private volatile RequestFactory requestFactory;
	private volatile boolean stopped;
	/**
	 * Guarded by its own monitor: connection threads add and remove sockets while stop iterates
	 * and clears the set.
	 */
	private final Set<Socket> clients = new HashSet<Socket>();

	/**
	 * The server with a directory is the remote debugger's, which the user opens from another
	 * machine at the device's address: it listens on every interface. Without a directory it only
	 * talks to the GUI's own script page and listens on loopback.
	 */
	public WebServer(int port, File directoryToServe, Resolver resolver, RequestFactory requestFactory) throws IOException {
		this.directory = directoryToServe;
		this.resolver = resolver;
		this.requestFactory = requestFactory;
		serverSocket = new ServerSocket();
		try {
			serverSocket.bind(directoryToServe != null ? new InetSocketAddress(port)
					: new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			// Closing before the rethrow releases the socket when the port is taken or the address
			// cannot be bound.
			serverSocket.close();
			throw e;
		}
		Thread acceptor = new Thread(new Runnable() { public final void run() {
			while (!stopped) {
				try {
					final Socket socket = serverSocket.accept();
					// The socket is tracked before its thread starts, so a stop that comes in
					// between still closes it.
					synchronized (clients) { clients.add(socket); }
					Thread t = new Thread(new Runnable() { public final void run() {
						try {
							serve(socket);
						} catch (Throwable e) {
						} finally {
							// Removal and close run on every exit, including errors and finished
							// websocket sessions; any Throwable from serve is discarded, so one
							// failing connection only ends its own thread.
							synchronized (clients) { clients.remove(socket); }
							try { socket.close(); } catch (IOException e) { }
						}
					}}, "WebServer connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// stop closes the server socket, which makes accept throw, and only then does
					// the loop end; other accept errors are retried.
					if (serverSocket.isClosed()) break;
				}
			}
		}}, "WebServer " + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops accepting and closes the open connections, websocket sessions included. */
	public void stop() {
		// The flag is set before the close so the acceptor loop and the factory check in serve
		// both see it.
		stopped = true;
		try { serverSocket.close(); } catch (IOException e) { }
		synchronized (clients) {
			for (Socket socket : clients) {
				try { socket.close(); } catch (IOException e) { }
			}
			clients.clear();
		}
	}

	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}

	public void setRequestFactory(RequestFactory requestFactory) {
		this.requestFactory = requestFactory;
	}

	private void serve(Socket socket) throws IOException {
		// Read the head byte by byte: what follows it belongs to the websocket session
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream(512);
		int c, state = 0;
		// Reading stops at the blank line, at end of stream, or once 16384 bytes are buffered.
		while (state < 4 && head.size() < 16384 && (c = in.read()) != -1) {
			head.write(c);
			// state counts how much of the closing CR LF CR LF has matched: a fitting byte
			// advances it, a stray CR restarts it at 1 and any other byte at 0, so the bytes \r \n
			// \r \n step it 0, 1, 2, 3, 4.
			state = (c == '\n' && (state == 1 || state == 3)) || (c == '\r' && (state == 0 || state == 2)) ? state + 1 : (c == '\r' ? 1 : 0);
		}
		// A head cut short by end of stream or by the size cap gets no reply, and the finally
		// block closes the socket.
		if (state < 4) return;

		// ISO-8859-1 maps every byte to one char, so no byte of the head is lost; split drops the
		// trailing empty entries, leaving the request line followed by one entry per header line.
		String[] lines = new String(head.toByteArray(), TextUtils.ISO_8859_1_CHARSET).split("\r\n");
		String[] request = lines[0].split(" ");
		// A request line without a target, such as just "GET", is dropped without a reply.
		if (request.length < 2) return;
		Properties headers = new Properties();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Names are lowercased so lookups such as "upgrade" match in any case; a line without
			// a colon, or one that starts with it, is skipped, and a repeated name keeps its last
			// value.
			if (colon > 0) headers.setProperty(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
		}
		String uri = request[1];
		try {
			// Only the decoded path is kept, so "/a%20b?x=1" becomes "/a b"; a target that URI
			// cannot parse falls back to cutting at the first question mark.
			uri = new URI(uri).getPath();
		} catch (Exception e) {
			int q = uri.indexOf('?');
			if (q != -1) uri = uri.substring(0, q);
		}
		// A target with no path, such as a bare query, is treated as the root.
		if (uri == null || uri.isEmpty()) uri = "/";

		if (headers.getProperty("upgrade", "").equalsIgnoreCase("websocket")) {
			RequestFactory factory = requestFactory;
			// The factory is read into a local once, so a concurrent setRequestFactory cannot
			// change it between the null check and the call; after stop no new session is created.
			WebSocketSession handler = factory == null || stopped ? null : factory.createRequestHandler(socket, uri, headers);
			if (handler != null) {
				// Runs the session on this thread until the connection closes
				handler.handshake(headers);
				return;
			}
			// A refused upgrade gets a plain 404 with no websocket handshake.
			send(socket, new WebSocketSession.HttpResponse("404 Not Found", "text/plain", "Not found"), request[0]);
			return;
		}

		// Upgrades were handled above whatever their method; every other method except GET and
		// HEAD gets 405.
		if (!request[0].equals("GET") && !request[0].equals("HEAD")) {
			send(socket, new WebSocketSession.HttpResponse("405 Method Not Allowed", "text/plain", "Method not allowed"), request[0]);
			return;
		}

		Resolver r = resolver;
		// A signature response takes precedence, and the uri is mapped to a file only when that
		// response is null.
		WebSocketSession.HttpResponse response = r == null ? null : r.resolveSignature(uri);
		if (response == null) {
			String path = r == null ? null : r.resolvePath(uri);
			// A path that names a directory or a missing file gives 404, and the opened stream is
			// closed in send.
			File file = path == null ? null : new File(directory != null ? directory : CacheManager.getInstance().getCacheDir(), path);
			if (file != null && file.isFile())
				response = new WebSocketSession.HttpResponse("200 OK", mimeType(file.getName()), new FileInputStream(file));
			else
				response = new WebSocketSession.HttpResponse("404 Not Found", "text/plain", "Not found");
		}
		send(socket, response, request[0]);
	}

	private static void send(Socket socket, WebSocketSession.HttpResponse response, String method) throws IOException {
		// The whole body is buffered so Content-Length is known before the head is written; the
		// response's stream is closed even when reading it fails.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (response.data != null) {
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = response.data.read(buf)) != -1) body.write(buf, 0, n);
			} finally {
				response.data.close();
			}
		}
		StringBuilder sb = new StringBuilder(256);
		sb.append("HTTP/1.1 ").append(response.status).append("\r\n");
		if (response.mimeType != null) sb.append("Content-Type: ").append(response.mimeType).append("\r\n");
		sb.append("Content-Length: ").append(body.size()).append("\r\n");
		// The page may come from a file of the GUI's folder rather than from this server
		sb.append("Access-Control-Allow-Origin: *\r\n");
		sb.append("Cache-Control: no-cache\r\n");
		for (Map.Entry<Object, Object> e : response.headers.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		// Every response closes the connection, because serve handles exactly one request before
		// its thread closes the socket.
		sb.append("Connection: close\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(sb.toString().getBytes(TextUtils.ISO_8859_1_CHARSET));
		// HEAD gets the same head as GET, Content-Length included, but no body.
		if (!method.equals("HEAD")) body.writeTo(out);
		out.flush();
	}

	private static String mimeType(String name) {
		// The extension is compared in lower case, so "INDEX.HTML" is served as HTML; any
		// extension not listed is sent as binary.
		String ext = TextUtils.fileExtension(name).toLowerCase(Locale.US);
		if (ext.equals("html") || ext.equals("htm")) return "text/html; charset=utf-8";
		if (ext.equals("js")) return "application/javascript; charset=utf-8";
		if (ext.equals("css")) return "text/css; charset=utf-8";
		if (ext.equals("json")) return "application/json";
		if (ext.equals("png")) return "image/png";
		if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
		if (ext.equals("gif")) return "image/gif";
		if (ext.equals("svg")) return "image/svg+xml";
		if (ext.equals("txt")) return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}
}
