package com.braririx.droidviewer.core;

import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextRange;
import com.braririx.droidviewer.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Implements requests to a system. */
public final class ControlRequest extends ControlMessage {
	public static String TYPE_NAME="iviewer";
	private String password;

	// Parsing buffer, parameters, and assignments.
	private final TextRange nameRange = new TextRange();
	private final TextRange valueRange = new TextRange();
    /** Whether the viewer is ready to be initialized. */
    private boolean ready;
	private boolean initSent;

    public ControlRequest(RemoteSystem system, PropertyMap params) {
		super(system, params);

        // e.g '1234'
        password = params.getString("PASSWORD", "");

        // Request mode always uses heartbeats.
        setMode(ChannelState.SendAndExpectReply);
        // Must follow setMode: the default receive heartbeat is set only when a mode is active.
        ensureDefaultHeartbeat();
	}

    @Override
	public final String getType() {
		return TYPE_NAME;
	}


    @Override
    public final boolean isRequestMode() {
        return true;
    }
    /** Set the viewer's launch capabilities as ready to be sent. */
    public final void markReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public final boolean isReady() {
        return ready;
    }

    @Override
	public final void onHandshake() {
		// Send the init once, when ready.
		if (ready && !initSent) {
			// Init the stream.
			sendKeyValue("i", "1");
			initSent = true;
		}
	}

	@Override
	public final void onStartedChanged(boolean started) {
        // Allow re-init on session restart.
		initSent = false;
	}

	@Override
	public final void onConnectedChanged(boolean connected) {
		if (!connected) {
			// Reset the viewer init flag when the connection drops.
			ready = false;
			initSent = false;
		} else {
			// Sent on every connect; an empty password still goes out as "p=".
			sendKeyValue("p", password);
		}
	}

	@Override
	protected final void onMessage(String line) {
		super.onMessage(line);

		int index = 0;
		// end excludes the trailing delimiter, so the message is assumed to end with one.
		final int end = line.length() - delimiter.length();

		// Remove start characters.
		while (index < end && !TextUtils.isAlphanumeric(line.charAt(index))) ++index;
		if (index == end)
			return;
		nameRange.position = index;

		boolean rssi = false;

		// Is the name valid?
		for (; index < end; ++index) {
			final char next = line.charAt(index);

			if (next != ':' && !TextUtils.isAlphanumeric(next))
				break;

			// Check for rssi.
			if (next == 's')
				if (nameRange.position == index || line.charAt(index - 1) == ':')
					rssi = true;
		}
		if (index == end)
			return;
		nameRange.remaining = index - nameRange.position;

		// Is assignment here, allowing for spaces?
		while (index < end && TextUtils.isSpaceOrTab(line.charAt(index))) ++index;
		if (index==end) return;
		// An '=' is required after the name and optional spaces or tabs.
		if (line.charAt(index++) != '=') return;
		valueRange.position = index;
		valueRange.remaining = end - index;

		if (rssi)
			while (valueRange.remaining != 0 && TextUtils.isSpaceOrTab(line.charAt(valueRange.position))) {
				// Trim the value if there is signal level (RSSI) data.
				++valueRange.position;
				--valueRange.remaining;
			}

		final String name = line.substring(nameRange.position, nameRange.position + nameRange.remaining);
		final String value = line.substring(valueRange.position, valueRange.position + valueRange.remaining);

        // Build a list of properties to apply to the gui.
        final List<PropertyMap> list = new ArrayList<PropertyMap>(1);
        list.add(PropertyMap.of(
                name,      "key",
                value,     "value",
                system,    "system"));

        applyProperties(list);
	}

	@Override
	public final void sendKeyValue(String key, String value) {
		// Produces "key=value"; sendRaw then appends the delimiter.
		final String command = String.format((Locale) null, "%s=%s", key, value);
		sendRaw(command);
	}
}
