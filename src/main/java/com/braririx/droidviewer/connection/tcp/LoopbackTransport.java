package com.braririx.droidviewer.connection.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.util.PropertyMap;

/**
 * Test transport that echoes every send back to the data channel.
 */
public final class LoopbackTransport extends Transport implements Handler.Callback {
	private static final int MSG_DATA = 1;

	private final Handler handler = new Handler(Looper.getMainLooper(), this);

	public LoopbackTransport(RemoteSystem system, PropertyMap params) {
		super(system, params);
	}

	@Override
	public final String getType() {
		return "loopback";
	}

	@Override
	public final void describe(PropertyMap params) {
		// Always reports itself as connected and has no host.
		params.put("type", "loopback");
		params.put("connected", true);
		params.put("received", bytesReceived);
		params.remove("host");
	}

	@Override
	public final void connect() {
		state = ConnectionState.CONNECTED;
		system.connect();
	}

	@Override
	public final void disconnect() {
		if (state == ConnectionState.CONNECTED) {
			state = ConnectionState.NOT_INITIALIZED;
			system.onTransportClosed();
		}
	}

	@Override
	public final void send(byte[] data) {
		// Both counters grow because every byte sent comes back as received.
		bytesSent += data.length;
		bytesReceived += data.length;
		// Echo the data back asynchronously as if it had been received
		handler.sendMessage(handler.obtainMessage(MSG_DATA, data));
	}

	@Override
	public final boolean handleMessage(Message m) {
		// Echoed data is dropped when there is no system or channel, but the message still counts
		// as handled.
		if (m.what == MSG_DATA) {
			if (system != null) {
				final ControlMessage channel = system.getDataChannel();
				if (channel != null) {
					channel.onBytes((byte[]) m.obj);
				}
			}

			return true;
		} else {
			return false;
		}
	}
}
