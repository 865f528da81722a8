/*
 * Runs the server side of a WebSocket connection on an accepted socket, tied to the thread that
 * constructs it. The constructor prepares a looper on that thread and creates a MessageHandler, so
 * handshake must then be called on the same thread: it starts a Transport reader, writes the 101
 * upgrade reply and blocks in Looper.loop. The Transport posts each chunk it reads as message 0,
 * and the handler runs a frame state machine whose progress is kept in the session's fields across
 * chunks. Complete text or binary frames go to onMessage. Outgoing frames are posted as message 2
 * and written on the looper thread, and message 1 from a finished transport calls close, which
 * quits the looper and lets handshake return.
 */
package com.braririx.droidviewer.websocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.braririx.droidviewer.nativecode.Hash;
import com.braririx.droidviewer.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

/**
 * Server side of a web socket connection on an accepted socket. Answers the
 * upgrade handshake, reads incoming data on a transport thread and parses the
 * frames, and writes outgoing frames through a handler on the looper of the
 * thread that created this object.
 */

public class WebSocketSession {
	/**
	 * Holds an HTTP reply as a status line, MIME type, body stream and extra headers, with the
	 * status defaulting to "200 OK".
	 */
	public static class HttpResponse {

		public InputStream data;
		public Properties  headers = new Properties();

		public String mimeType;
		public String status = "200 OK";

		public HttpResponse() {
		}

		public HttpResponse(final String status, final String mimeType, final InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public HttpResponse(final String status, final String mimeType, final String text) {
			this.status = status;
			this.mimeType = mimeType;
			try {
				// If the encoding throws, data is left null.
				this.data = new ByteArrayInputStream(text.getBytes("UTF-8"));
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		public final void addHeader(final String name, final String value) {
			// Properties.put replaces any earlier value, so each header name keeps only its latest
			// value.
			headers.put(name, value);
		}
	}

	/**
	 * Blocks on the socket in its own thread and hands each chunk to the session's handler.
	 */
	final class Transport extends Thread {
		private final Handler handler;
		private volatile Socket      socket;
		private volatile InputStream input;
		private volatile boolean     stopped;

		public Transport(final Socket socket, final String name, final Handler handler) {
			this.handler = handler;
			try {
				setName(name + " Transport");
				this.socket = socket;
				// If getInputStream throws, input stays null and run exits on its first pass.
				input = this.socket.getInputStream();
				this.socket.getOutputStream();
			} catch (final IOException e) { }
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Thread#run()
		 */
		@Override
		public final void run() {
			final byte[] buf = new byte[4096];
			while (!stopped) {
				try {
					int n = 0;
					if (input == null || (n = input.read(buf)) == -1)
						break;
					if (!stopped && n > 0) {
						// Each chunk is copied into a fresh array because the handler reads it
						// later on another thread, while buf is overwritten by the next read.
						final byte[] payload = new byte[n];
						System.arraycopy(buf, 0, payload, 0, n);
						handler.sendMessage(handler.obtainMessage(0, payload));
					}
				} catch (final Exception e) { break; }
			}
			// Message 1 makes the looper thread call close, so a dropped connection also ends
			// handshake's loop.
			shutdown();
			try {
				final Message msg = handler.obtainMessage(1, this);
				if (msg != null && msg.getTarget() != null)
					handler.sendMessage(msg);
			} catch (final Exception e) { }
		}

		/**
		 * The check is repeated under the lock so that only one caller closes the socket. Closing
		 * it unblocks the read in run, which then stops.
		 */
		public final void shutdown() {
			stopped = true;
			if (socket != null)
				synchronized (this) {
					if (socket != null) {
						final Socket s = socket;
						socket = null;
						input  = null;
						try {
							s.close();
						} catch (final IOException e) { }
					}
				}
		}
	}

	/**
	 * Created in the constructor, so it is bound to the constructing thread's looper and all
	 * parsing and writing happen on that one thread.
	 */
	final class MessageHandler extends Handler {
		private WebSocketSession owner;

		private MessageHandler() {
			owner = WebSocketSession.this;
		}

		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0: { // Incoming data from the transport: parse the frames
				final byte[] d = (byte[]) msg.obj;
				final int dLen = d.length;
				// Header bytes held from an earlier read, counted only while a header is still read
				int heldHeaderBytes = owner.state == FrameState.READ_FRAME_HEADER ? owner.headerLength : 0;
				for (int p = 0; p < dLen;) {
					if (owner.state == FrameState.READ_FRAME_HEADER) {
						// Up to 10 bytes are copied, the largest header size; bytes past the real
						// header are given back through p below.
						final int n = Math.min(10 - owner.headerLength, dLen - p);
						System.arraycopy(d, p, owner.header, owner.headerLength, n);
						owner.headerLength += n;
						// One byte cannot give the length, so the loop waits for the next chunk.
						if (owner.headerLength < 2)
							break;

						int len = owner.header[1] & 0x7F;
						if (len < 126)
							owner.payloadLength = len;
						else if ((len == 126 && owner.headerLength < 4) ||
								(len == 127 && owner.headerLength < 10))
							break;

						final byte opcode = (byte) (owner.header[0] & 0x0F);
						owner.fin = owner.header[0] < 0; // (header[0] & 0x80 != 0)

						final boolean masked = owner.header[1] < 0; // (header[1] & 0x80 != 0)
						switch (opcode) {
						case 1: // text
						case 2: // binary
						case 8: // close
						case 9: // ping
						case 10: // pong
							owner.opcode = opcode;
							owner.masked = masked;
							break;
						default:
							break;
						}

						if (len == 126) {
							// Example: extended bytes 0x01 0x2C give a length of 300.
							owner.payloadLength = ((owner.header[2] & 0xFF) << 8) | (owner.header[3] & 0xFF);
							p += 4;
						} else if (len == 127) {
							// The high word goes into payloadRemaining and the low word into
							// payloadLength. A nonzero high word turns payloadRemaining into the
							// full 64-bit count, and such payloads are skipped below.
							owner.payloadRemaining = ((owner.header[2] & 0xFF) << 24) | ((owner.header[3] & 0xFF) << 16)
									| ((owner.header[4] & 0xFF) << 8) | (owner.header[5] & 0xFF);

							owner.payloadLength = ((owner.header[6] & 0xFF) << 24) | ((owner.header[7] & 0xFF) << 16)
									| ((owner.header[8] & 0xFF) << 8) | (owner.header[9] & 0xFF);
							if (owner.payloadRemaining != 0)
								owner.payloadRemaining = (owner.payloadRemaining << 32) | (owner.payloadLength & 0xFFFFFFFFL);
							p += 10;
						} else {
							owner.payloadLength = len;
							p += 2;
						}
						// p first moves by the full header size from the header's start, then
						// drops the bytes already held from earlier chunks. Example: with 1 byte
						// held and a 2-byte header, p = 0 + 2 - 1 = 1.
						p -= heldHeaderBytes;
						heldHeaderBytes = 0;

						// A low word of 2^31 or more reads as negative here, which resets to
						// header reading and drops the rest of this chunk.
						if (owner.payloadLength < 0) {
							owner.state = FrameState.READ_FRAME_HEADER;
							owner.headerLength = 0;
							return;
						}
						owner.state = owner.masked ? FrameState.READ_PAYLOAD_MASK : FrameState.READ_PAYLOAD;
						owner.maskRead = 0;
						// The buffer starts at what this chunk can supply and grows below as more
						// chunks arrive.
						owner.payload = new byte[Math.min(owner.payloadLength, Math.max(0, dLen - p))];
						owner.payloadRead = 0;
					}
					if (owner.state == FrameState.READ_PAYLOAD_MASK) {
						// The mask key can span chunks, and maskRead keeps track of how much has
						// arrived.
						final int n = Math.min(d.length - p, 4 - owner.maskRead);
						if (n <= 0)
							break;
						System.arraycopy(d, p, owner.maskKey, owner.maskRead, n);
						p += n;
						owner.maskRead += n;
						if (owner.maskRead == 4)
							owner.state = FrameState.READ_PAYLOAD;
					}
					if (owner.state == FrameState.READ_PAYLOAD) {
						if (owner.payloadRemaining == 0) {
							final int n = Math.min(d.length - p, owner.payloadLength - owner.payloadRead);
							if (n > 0) {
								final int needed = owner.payloadRead + n;
								if (needed > owner.payload.length)
									owner.payload = Arrays.copyOf(owner.payload,
											Math.min(owner.payloadLength, Math.max(needed, owner.payload.length * 2)));
								System.arraycopy(d, p, owner.payload, owner.payloadRead, n);
								owner.payloadRead += n;
								p += n;
							}
							if (owner.payloadRead == owner.payloadLength) {
								if (owner.masked) {
									final int l = owner.payload.length;
									// Unmasks by XOR-ing byte k with mask key byte k mod 4.
									for (int k = 0; k < l; k++)
										owner.payload[k] ^= owner.maskKey[k & 3];
								}
								owner.state = FrameState.DISTRIBUTE_PAYLOAD;
							}
						} else {
							// Bytes of a payload with a nonzero high length word are counted off
							// without being stored, so they are never delivered.
							final long n = Math.min(d.length - p, owner.payloadRemaining);
							owner.payloadRemaining -= n;
							p += n;
							if (owner.payloadRemaining == 0) {
								owner.headerLength = 0;
								owner.state = FrameState.READ_FRAME_HEADER;
							}
						}
					}
					if (owner.state == FrameState.DISTRIBUTE_PAYLOAD) {
						// Only frames with FIN set are delivered, and a fragment's payload is
						// replaced when the next header is read.
						if (owner.fin) {
							switch (owner.opcode) {
							case 1: // text
								owner.onMessage(owner.payload);
								break;
							case 2: // binary
								owner.onMessage(owner.payload);
								break;
							case 9: // ping, answered with a pong
								// The pong has an empty payload and comes back to this handler as
								// message 2. Close frames get no reply.
								owner.sendFrame(10, null);
								break;
							default:
								break;
							}
							owner.payload = null;
						}
						owner.headerLength = 0;
						owner.state = FrameState.READ_FRAME_HEADER;
					}
				}
			} break;
			case 1: // Transport finished: close the connection
				owner.close();
				break;
			case 2: { // Outgoing frame: write it to the socket
				final byte[] payload = (byte[]) msg.obj;
				try {
					owner.getSocket();
					// Write failures are ignored, and the transport's read then ends the session.
					final OutputStream o = owner.socket.getOutputStream();
					if (o != null)
						o.write(payload, 0, payload.length);
				} catch (final IOException e) { }
			} break;
			}
		}
	}

	/**
	 * Parsing goes from header, through mask when masked, to payload, then distribution, and back
	 * to header.
	 */
	enum FrameState {
		READ_FRAME_HEADER, READ_PAYLOAD, READ_PAYLOAD_MASK, DISTRIBUTE_PAYLOAD
	}

	/**
	 * Returns -1 when the version header is missing or empty.
	 */
	public static int parseVersion(final Properties requestHeaders) {
		final String s = requestHeaders.getProperty("sec-websocket-version", "");
		return s.isEmpty() ? -1 : TextUtils.parseInt(s);
	}

	private final Thread thread = Thread.currentThread();

	private final Socket socket;
	private Handler   handler;
	private Transport transport;

	private FrameState state;
	private final byte[] header = new byte[10];
	private int headerLength;

	private boolean fin;
	private int opcode;

	private boolean masked;
	private final byte[] maskKey = new byte[4];
	private int maskRead;

	private int payloadLength;
	private long payloadRemaining;
	private int payloadRead;
	private byte[] payload;

	public WebSocketSession(final Socket socket, final int version) {
		// Looper.prepare throws if this thread already has a looper, so each thread can construct
		// only one session.
		Looper.prepare();
		handler = new MessageHandler();
		this.socket = socket;
	}

	/**
	 * Process the web socket handshake
	 *
	 * @param requestHeaders
	 *            The request headers
	 */
	public final void handshake(final Properties requestHeaders) {
		// Set before the transport starts so that the first chunk is parsed as a header.
		state = FrameState.READ_FRAME_HEADER;
		transport = new Transport(socket, getClass().getName(), handler);
		transport.start();

		try {
			// Write the web socket response headers
			final StringBuilder sb = new StringBuilder(256);

			String s = requestHeaders.getProperty("sec-websocket-key", "");
			// Builds the accept value: the client key joined with the fixed GUID, hashed with
			// SHA-1 and Base64-encoded without line breaks. A missing key is treated as empty.
			s += "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

			sb.append("HTTP/1.1 101 Switching Protocols\r\n");
			sb.append("Upgrade: WebSocket\r\n");
			sb.append("Connection: Upgrade\r\n");
			sb.append("Sec-WebSocket-Accept: ");

			s = Base64.encodeToString(Hash.digest("SHA1", s), Base64.NO_WRAP);

			sb.append(s).append("\r\n\r\n");
			final OutputStream o = socket.getOutputStream();
			o.write(sb.toString().getBytes(TextUtils.UTF8_CHARSET));
			o.flush();
		} catch (final IOException e) {
			try {
				// Closing makes the transport's read fail, so message 1 still reaches close and
				// ends the loop below.
				socket.close();
			} catch (final Throwable t) {
			}
		}
		// Blocks until close quits this thread's looper.
		Looper.loop();
	}

	public final Thread getThread() {
		return thread;
	}

	/**
	 * Can be called more than once. Once handler is null, sendFrame drops any frame.
	 */
	public final void close() {
		if (transport != null)
			transport.shutdown();
		if (handler != null) {
			handler.getLooper().quit();
			handler = null;
		}
	}

	/**
	 * Subclasses override this to receive each complete text or binary payload on the looper
	 * thread. Both types arrive as raw bytes.
	 */
	protected void onMessage(final byte[] data) { }

	/**
	 * Send raw bytes in a text frame
	 *
	 * @param data
	 *            The data to be sent
	 */
	public final void sendTextBytes(final byte[] data) {
		// Unlike sendText, an empty array here still sends an empty frame.
		if (data != null)
			sendFrame(1, data);
	}

	/**
	 * Send a frame of text
	 *
	 * @param text
	 *            The text to be sent
	 */
	public final void sendText(final String text) {
		if (text != null && !text.isEmpty())
			sendFrame(1, text.getBytes(TextUtils.UTF8_CHARSET));
	}

	private void sendFrame(final int type, final byte[] payload) {
		// Build the frame header, 2 bytes minimum, up to max 10 bytes, +
		// payload data
		final int payloadLen = payload == null ? 0 : payload.length;
		int resvBytes;
		byte lengthCode;
		// Example: 300 bytes give a 4-byte header with length code 126 and extended bytes 0x01
		// 0x2C.
		if (payloadLen < 126) {
			resvBytes = 2;
			lengthCode = (byte) payloadLen;
		} else if (payloadLen < 65536) {
			resvBytes = 4;
			lengthCode = 126;
		} else {
			resvBytes = 10;
			lengthCode = 127;
		}

		final byte[] frame = new byte[resvBytes + payloadLen];
		// Outgoing frames are never masked.
		frame[0] = (byte) (0x80 | type); // FIN + TYPE
		frame[1] = lengthCode;
		if (lengthCode == 126) {
			// Extended payload length (2 bytes unsigned)
			frame[2] = (byte) (payloadLen >> 8);
			frame[3] = (byte) payloadLen;
		} else if (lengthCode == 127) {
			// Extended payload length (8 bytes unsigned)
			frame[2] = 0;
			frame[3] = 0;
			frame[4] = 0;
			frame[5] = 0; // Only 4 bytes max
			frame[6] = (byte) (payloadLen >> 24);
			frame[7] = (byte) (payloadLen >> 16);
			frame[8] = (byte) (payloadLen >> 8);
			frame[9] = (byte) payloadLen;
		}
		if (payloadLen > 0)
			// Append the payload, following the header
			System.arraycopy(payload, 0, frame, resvBytes, payloadLen);

		// The frame is written on the looper thread as message 2.
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(2, frame));
	}

	private Socket getSocket() {
		synchronized (this) {
			return socket;
		}
	}
}
