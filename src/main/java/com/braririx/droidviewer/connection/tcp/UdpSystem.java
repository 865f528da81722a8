/*
 * Connection state moves to CONNECTED in connect() and back to NOT_INITIALIZED in close().
 * Received data and reader failures reach handleMessage on the main looper, while sends run on a
 * per-connection HandlerThread. The reader and each queued send keep the socket instance they were
 * given. That lets a MSG_CLOSED from an earlier socket be recognised and ignored. While offline,
 * send() queues data and starts the system, and connect() drains that queue before reporting the
 * connection.
 */
package com.braririx.droidviewer.connection.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.HostResolver;
import com.braririx.droidviewer.core.NetworkMonitor;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.core.WakeLock;
import com.braririx.droidviewer.util.PropertyMap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

/**
 * UDP transport. connect() opens a datagram socket on the local port (ORIGIN, any free port when
 * 0) and reports the system connected at once. Each send is one datagram to the resolver's address
 * and port, written on a writer thread; every datagram received on the socket goes to the data
 * channel. A multicast address is joined, and a broadcast address turns on broadcast.
 */
public final class UdpSystem extends Transport implements Handler.Callback {
	private static final int MSG_DATA = 1;
	private static final int MSG_CLOSED = 2;

	/**
	 * Bound to the main looper, so handleMessage, and every state change that received data
	 * triggers, runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	private DatagramSocket socket;
	private InetSocketAddress target;
	private HandlerThread writer;
	private Handler writeHandler;
	private WakeLock multicastLock;

	public UdpSystem(RemoteSystem system, PropertyMap params) {
		super(system, params);
	}

	@Override
	public final String getType() {
		return "udp";
	}

	@Override
	public final void describe(PropertyMap props) {
		super.describe(props);
		props.put("type", "UDP");
	}

	@Override
	public final void connect() {
		// A second connect while connected does nothing, so the socket and threads are never
		// opened twice.
		if (state == ConnectionState.CONNECTED) {
			return;
		}
		// Without an address nothing is opened; the resolver connects again once it has one.
		HostResolver resolver = system.getHostResolver();
		InetAddress address = resolver.nextAddress();
		if (address == null) {
			return;
		}
		int localPort = resolver.getLocalPort();
		checkLocalPort(localPort);
		DatagramSocket sock = null;
		try {
			if (resolver.isMulticast()) {
				// The multicast socket binds localPort itself, and 0 lets the system pick any free
				// port.
				MulticastSocket multicast = new MulticastSocket(localPort);
				sock = multicast;
				multicast.joinGroup(address);
			} else {
				// Created unbound so that SO_REUSEADDR can be set before bind. Binding in the
				// constructor would be too late for the option to take effect.
				sock = new DatagramSocket(null);
				sock.setReuseAddress(true);
				sock.bind(new InetSocketAddress(localPort));
			}
			// Applies to both kinds of socket, and is false unless the resolver names a broadcast
			// address.
			sock.setBroadcast(resolver.isBroadcast());
		} catch (IOException e) {
			if (sock != null) {
				sock.close();
			}
			// Counts as a failed attempt, which the system retries with its growing delay.
			system.disconnect();
			return;
		}
		socket = sock;
		if (resolver.isMulticast()) {
			// Acquired only for multicast and released in close(), which checks it for null.
			multicastLock = NetworkMonitor.getInstance().createWakeLock("UDP-" + getSystemName(), true);
			multicastLock.acquire();
		}
		// The target is fixed for the life of the connection. A new address from the resolver
		// takes effect only after close() and another connect().
		target = new InetSocketAddress(address, resolver.getPort());
		writer = new HandlerThread("UDPST-" + getSystemName());
		writer.start();
		// One looper thread per connection sends datagrams in the order write() posts them, never
		// on the main thread.
		writeHandler = new Handler(writer.getLooper());
		// The reader gets this socket rather than the field. It can later tell whether its own
		// socket was closed, even after a reconnect has replaced the field.
		new ReaderThread(sock).start();
		// Set before the drain and before system.connect(), so any send made from there goes
		// straight to write() instead of back into the queue.
		state = ConnectionState.CONNECTED;
		// Data queued while offline goes out first, in order.
		while (!offlineQueue.isEmpty()) {
			// remove(0) takes from the head. Queued datagrams A, B and C are therefore posted to
			// the writer as A, B, C.
			write(offlineQueue.remove(0));
		}
		system.connect();
	}

	@Override
	public final void disconnect() {
		// Only a connected transport has a socket and writer to close, so a repeated call returns
		// without touching null fields.
		if (state != ConnectionState.CONNECTED) {
			return;
		}
		close();
		system.onTransportClosed();
	}

	private void close() {
		// The state drops first. Any MSG_DATA still queued, and a MSG_CLOSED from this socket,
		// then fail the state checks in handleMessage.
		state = ConnectionState.NOT_INITIALIZED;
		// Closing the socket ends the reader thread; sends still queued on the writer fail and
		// are dropped.
		socket.close();
		socket = null;
		writer.quit();
		writer = null;
		writeHandler = null;
		// Received data from the old socket that is still queued on the main looper is discarded
		// here. MSG_CLOSED messages stay queued but fail the state check.
		handler.removeMessages(MSG_DATA);
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
	}

	@Override
	public final void send(byte[] data) {
		// Without a system there is nothing to start or report to, so the data is dropped.
		if (system == null) {
			return;
		}
		if (state != ConnectionState.CONNECTED) {
			// With the offline queue off, data sent while disconnected is lost. The system is
			// still started so that later sends can go out.
			if (offlineQueueEnabled) {
				offlineQueue.add(data);
			}
			system.start();
			return;
		}
		write(data);
	}

	private void write(final byte[] data) {
		// The counters grow when a datagram is queued, not when it is sent. A send that later
		// fails still counts.
		messageCount++;
		bytesSent += data.length;
		// The socket and target are captured now. A send that runs after close() uses the closed
		// socket and fails inside the catch rather than reading a null field.
		final DatagramSocket sock = socket;
		final InetSocketAddress address = target;
		writeHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					sock.send(new DatagramPacket(data, data.length, address));
				} catch (IOException e) {
					// A datagram that cannot be sent is lost, as UDP loses it.
				}
			}
		});
	}

	@Override
	public final boolean handleMessage(Message m) {
		switch (m.what) {
			case MSG_DATA:
				// Received data is forwarded only while still connected.
				if (state == ConnectionState.CONNECTED) {
					// Each message carries its own copy made by the reader, so the reader can
					// reuse its receive buffer straight away.
					byte[] data = (byte[]) m.obj;
					bytesReceived += data.length;
					ControlMessage channel = system.getDataChannel();
					if (channel != null) {
						channel.onBytes(data);
					}
				}
				return true;
			case MSG_CLOSED:
				// Only the current socket failing closes the link.
				if (m.obj == socket && state == ConnectionState.CONNECTED) {
					close();
					system.onTransportClosed();
				}
				return true;
			default:
				// Other codes return false so the Handler falls back to its own handling.
				return false;
		}
	}

	/**
	 * Receives datagrams and posts each one as MSG_DATA. A socket closed by close() ends it
	 * quietly; any other failure is posted as MSG_CLOSED.
	 */
	final class ReaderThread extends Thread {
		private final DatagramSocket socket;

		ReaderThread(DatagramSocket socket) {
			setName("UDPRT-" + getSystemName());
			this.socket = socket;
		}

		@Override
		public final void run() {
			// 65536 bytes is more than any UDP datagram can carry, so no datagram is cut short.
			byte[] buffer = new byte[65536];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			while (true) {
				try {
					// receive shrinks the packet length to the size of the datagram just read, so
					// the length must be reset each time. Without the reset, a 100-byte datagram
					// after a 10-byte one would arrive as 10 bytes.
					packet.setLength(buffer.length);
					socket.receive(packet);
				} catch (IOException e) {
					// Closing the socket makes receive throw, which is how close() stops this
					// loop.
					break;
				}
				byte[] data = Arrays.copyOfRange(buffer, packet.getOffset(), packet.getOffset() + packet.getLength());
				handler.sendMessage(handler.obtainMessage(MSG_DATA, data));
			}
			if (!socket.isClosed()) {
				// The socket itself goes as obj so handleMessage can compare it with the current
				// socket.
				handler.sendMessage(handler.obtainMessage(MSG_CLOSED, socket));
			}
		}
	}
}
