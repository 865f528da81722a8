package com.braririx.droidviewer.connection.tcp;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Owns a socket served by a reader thread and a writer thread. closed, ready, closeRequested and
 * peerClosed decide when the final shutdown runs.
 */
public class SocketConnection {
	// Message codes sent to the owner's handler and the writer's handler
	private static final int MSG_CLOSED = 2;
	private static final int MSG_WRITE = 7;
	private static final int MSG_CLOSE_OUTPUT = 9;
	private static final int MSG_INIT = 13;

	public final Socket socket;
	public volatile boolean closed;
	public InputStream input;
	public OutputStream output;
	public final Handler handler;
	boolean peerClosed;
	public final String label;
	private String remoteAddress;
	private boolean closeRequested;
	private volatile boolean ready;

	private TcpSystem.ReaderThread reader;
	private TcpSystem.WriterThread writer;

	public SocketConnection(Handler handler, String label, Socket socket) {
		this.socket = socket;
		this.label = label;
		this.handler = handler;

		try {
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			// If the streams cannot be opened, the connection starts out closed, so start() spawns
			// no threads.
			closed = true;
			input = null;
			output = null;
		}
	}

	public String getRemoteAddress() {
		if (remoteAddress == null) {
			synchronized (this) {
				if (this.socket != null) {
					final InetAddress address = this.socket.getInetAddress();

					String host = address.getHostAddress();
					if (host == null) {
						host = "<unknown>";
					}

					final int port = this.socket.getPort();
					remoteAddress = String.format("%s:%d", host, port);
				}
			}
		}
		return remoteAddress;
	}

	public void start() {
		if (!closed) {
			reader = new TcpSystem.ReaderThread(this);
			reader.start();
			writer = new TcpSystem.WriterThread(this);
			writer.start();
		}
	}

	/**
	 * Each step is guarded and its errors ignored. The owner gets MSG_CLOSED only after the socket
	 * is closed and both workers are released.
	 */
	private void shutdown() {
		if (!socket.isInputShutdown()) {
			try {
				socket.shutdownInput();
			} catch (IOException e) {
			}
		}
		if (!socket.isOutputShutdown()) {
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
			}
		}
		if (!socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		if (writer != null) {
			writer.release();
		}
		if (reader != null) {
			reader.release();
		}
		
		handler.sendMessage(handler.obtainMessage(MSG_CLOSED, this));
	}

	public void requestClose() {
		closeRequested = true;
		// Queued writes are discarded when a close is requested.
		if (!closed && ready) {
			writer.writeHandler.removeCallbacksAndMessages(null);
		}
		// An open connection is closed at once. A closing one is finished here once its writer has
		// drained, unless a forced close has finished it already.
		if (!closed) {
			close(true);
		} else if (peerClosed && !socket.isClosed()) {
			shutdown();
		}
	}

	public void activate() {
		ready = true;
		if (!closed) {
			handler.sendMessage(handler.obtainMessage(MSG_INIT, this));
		}
	}

	public void onPeerClosed() {
		peerClosed = true;
		// Finishes teardown only if a close was both requested and already started locally.
		if (closeRequested && closed) {
			shutdown();
		}
	}

	public boolean write(byte[] data) {
		// Writes queue only between activate() and close(). It returns true even if the writer has
		// no handler yet, in which case the data is dropped.
		if (!closed && ready) {
			final Handler writeHandler = writer.writeHandler;
			if (writeHandler != null) {
				writeHandler.sendMessage(writeHandler.obtainMessage(MSG_WRITE, data));
			}

			return true;
		}
		return false;
	}

	public void close(boolean force) {
		// A repeated non-forced close does nothing.
		if (closed && !force) {
			return;
		} else {
			closed = true;
		}

		input = null;

		try {
			socket.shutdownInput();
		} catch (IOException e) {
		}

		if (!ready || force) {

			if (ready) {
				writer.writeHandler.removeCallbacksAndMessages(null);
			}

			output = null;
			shutdown();
		} else {
			// Output closes only after the writes already queued ahead of this message.
			writer.writeHandler.sendEmptyMessage(MSG_CLOSE_OUTPUT);
		}
	}
}
