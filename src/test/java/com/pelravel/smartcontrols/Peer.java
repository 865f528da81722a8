/*
 * Runs a test server for a GUI's systems. Each subclass supplies serve(), which the constructor
 * starts once on a daemon thread, and close(). tcp() accepts clients in a loop and gives each one
 * a reader thread that appends every byte as a char to one shared buffer. The newest client is the
 * one send() writes to. got() and connected() return Callables for polling.
 */
package com.pelravel.smartcontrols;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * One end a test GUI's systems talk to: a server on 127.0.0.1 serving on a thread of its own. It
 * keeps what it receives and sends to its latest client.
 */
public abstract class Peer implements AutoCloseable {
	public final int port;
	protected volatile Socket client;
	/**
	 * StringBuffer is synchronized, since reader threads append while the test thread reads.
	 */
	private final StringBuffer received = new StringBuffer();

	protected Peer(int port) {
		this.port = port;
		Thread thread = new Thread() { public void run() {
			// Any exception ends serving silently; this is how close() stops tcp()'s accept loop.
			try {
				serve();
			} catch (Exception e) {
			}
		}};
		// Daemon, so a thread blocked in accept or read does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/** A TCP server on 127.0.0.1 (port 0: a free one) that keeps what its clients send. */
	public static Peer tcp(int port) throws Exception {
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		return new Peer(socket.getLocalPort()) {
			protected void serve() throws Exception {
				while (true) {
					final Socket client = socket.accept();
					this.client = client;
					new Thread() { public void run() {
						try {
							InputStream in = client.getInputStream();
							int c;
							while ((c = in.read()) != -1) append(String.valueOf((char)c));
						} catch (Exception e) {
						}
					}}.start();
				}
			}
			public void close() throws Exception { socket.close(); }
		};
	}

	protected abstract void serve() throws Exception;

	public abstract void close() throws Exception;

	protected void append(String text) {
		received.append(text);
	}

	public String received() {
		return received.toString();
	}

	/**
	 * client is null until a connection has been accepted.
	 */
	public void send(String text) throws Exception {
		OutputStream out = client.getOutputStream();
		// ISO-8859-1 maps each char from 0 to 255 to one byte, matching the reader's byte-to-char
		// cast.
		out.write(text.getBytes("ISO-8859-1"));
		out.flush();
	}

	public Callable<Boolean> got(final String text) {
		return new Callable<Boolean>() { public Boolean call() { return received().contains(text); }};
	}

	public Callable<Boolean> connected() {
		return new Callable<Boolean>() { public Boolean call() { return client != null; }};
	}
}
