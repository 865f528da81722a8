package com.braririx.droidviewer.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.braririx.droidviewer.connection.tcp.LoopbackTransport;
import com.braririx.droidviewer.element.Events;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.command.FeedbackRule;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.map.ObjectMapper;

/** Base class for connection protocols. */
public class ControlMessage implements PropertyChangeListener {
	// Heartbeat configuration and state
	protected RemoteSystem system;

    private String heartbeatRx;
    private String heartbeatTx;
    private ChannelState heartbeatMode;
	/** Timestamp when the last heartbeat was sent. */
	private long heartbeatSentAt;
	/** Timestamp when the last heartbeat was received. */
	private long heartbeatRecvAt;
	private HeartbeatHandler heartbeatHandler = new HeartbeatHandler();

    /** Message delimiter (matches data to onMessage). */
    protected String delimiter;

	/** Callback executed with calculated system and data fields. */
	private String jsCallback;
	/** Total feedback count from all matched fb elements. */
	private int feedbackCount;
	/** Server response buffer. */
	private final StringBuilder buffer;

	/** Timestamp of last warning about server timeout. */
	private long lastWarningAt;

    /**
     * The timer ticks every HEARTBEAT_INTERVAL (3000 ms). A send gap over 6000 ms resets the
     * receive clock, a receive gap over 7000 ms raises a warning, and a receive gap over 15000 ms
     * forces a disconnect.
     */
    private static final long TIMEOUT_HEARTBEAT_MAX_AGE = 6000; // in msec
    private static final long TIMEOUT_HEARTBEAT_MAYBE = 7000; // in msec
    private static final long TIMEOUT_HEARTBEAT = 15000; // in msec
    private static final long WARNING_INTERVAL = 120000; // in msec
    private static final String DEFAULT_DELIMETER = "\3"; //etx

    public ControlMessage(RemoteSystem system, PropertyMap params) {
		// Parent
		this.system = system;

        // Setup Heartbeat
        heartbeatRx = TextUtils.unescapeHexSequences(params.getString("HEARTBEATRX", ""));
        heartbeatTx = TextUtils.unescapeHexSequences(params.getString("HEARTBEATTX", ""));
        // Mode 0 waits for HEARTBEATRX and replies. Mode 1 sends HEARTBEATTX and expects a reply.
        // Any other value, or an empty string for the chosen mode, disables heartbeats.
        switch (params.getInt("HEARTBEATMODE", -1)) {
            case 0:
                heartbeatMode = heartbeatRx.isEmpty() ? ChannelState.None : ChannelState.WaitAndReply;
                break;
            case 1:
                heartbeatMode = heartbeatTx.isEmpty() ? ChannelState.None : ChannelState.SendAndExpectReply;
                break;
            default:
                heartbeatMode = ChannelState.None;
                break;
        }

        // Delimiter defaults to ETX (0x03, \3).
        String delimiter = params.getString("EOM", null);
        if (delimiter != null)
            setDelimiter(TextUtils.unescapeHexSequences(delimiter));
        else
            setDelimiter(DEFAULT_DELIMETER);

        // Set the socket data-received JavaScript callback.
        this.jsCallback = params.getString("JS", null);
        // An empty JS value counts as no callback, so sendRaw writes to the transport instead of
        // queueing a script.
        if (jsCallback != null && jsCallback.isEmpty())
            this.jsCallback = null;

		// Create the server message buffer.
		buffer = new StringBuilder(512);

        // Listen for connection state changes when heartbeats are enabled.
		if (heartbeatMode != ChannelState.None)
			system.getEvents().addListener(this);
	}

	public String getType() {
        return "generic";
    }

    /**
     * Drop the pending timer and the listener before switching, so a mode change never registers
     * twice or stacks timer messages. Message 1 is HeartbeatHandler.HEARTBEAT.
     */
    public final void setMode(ChannelState mode) {
		if (heartbeatMode != ChannelState.None) {
			if (heartbeatHandler != null) heartbeatHandler.removeMessages(HeartbeatHandler.HEARTBEAT);
			system.getEvents().removeListener(this);
		}

		heartbeatMode = mode;
		// The timer starts here only when already connected; otherwise the "connected" property
		// change starts it.
		if (heartbeatMode != ChannelState.None) {
			system.getEvents().addListener(this);

			// Start the heartbeat poll timer?
			if (system.isConnected() && heartbeatHandler != null)
				heartbeatHandler.sendMessageDelayed(heartbeatHandler.obtainMessage(HeartbeatHandler.HEARTBEAT), HeartbeatHandler.HEARTBEAT_INTERVAL);
		}
	}

	private void setDelimiter(String value) {
		// Null is stored as an empty string. That turns off splitting, so each chunk goes out as
		// one message, and sendRaw appends nothing.
		delimiter = value != null? value : "";

	}

	/**
	 * Only takes effect when a mode is already set, so call it after setMode.
	 */
	public final void ensureDefaultHeartbeat() {
		// Assign a default if no heartbeats are configured.
		if (heartbeatRx.isEmpty() && heartbeatMode != ChannelState.None)
			heartbeatRx = "h=1\3";
	}

	public final int getFeedbackCount() {
		return feedbackCount;
	}

	public final String getJsCallback() {
		return jsCallback;
	}

    private void sendHeartbeat() {
		if (!system.isConnected())
			return;

		// With no HEARTBEATTX this falls back to sendKeyValue("h", "0"), which sends nothing in
		// this base class.
		if (!heartbeatTx.isEmpty())
			sendRaw(heartbeatTx);
		else
			sendKeyValue("h", "0");
		heartbeatSentAt = System.currentTimeMillis();
	}

	/** Receives data from a variety of sources. */
	public final void onText(String data) {
		buffer.append(data);

		// Parse up buffer into messages.
        final int length = buffer.length();
        final int delimiterLength = delimiter.length();
        int bytesConsumed = 0;

		// Text with no trailing delimiter is dispatched as its own message rather than held, so
		// the buffer is always emptied after this loop.
		for (int index = 0; index < length; ) {
			final int remaining = length - index;
			int messageLength = remaining; // Assume no delimiter will be found.

			if (delimiterLength != 0) {
				// If we find a delimiter, limit message length to that.
				final int foundAt = buffer.indexOf(delimiter, index);
				// Example: buffer "a=1\3b", delimiter "\3", index 0. The delimiter is found at 3,
				// so the length is 4 and the message is "a=1\3", delimiter included.
				if (foundAt != -1)
					messageLength = (foundAt - index) + delimiterLength;
			}

			if (messageLength > 0)
				dispatchSegment(index, messageLength);

			index += messageLength;
			bytesConsumed = index; // Mark buffer available for reuse.
		}

		if (bytesConsumed != 0)
			buffer.delete(0, bytesConsumed);
	}

	public final void onBytes(byte[] data) {
		// Null or empty input, or a missing system, is ignored.
		if (data == null || system == null || data.length == 0)
			return;

		int length = data.length;
		if (length > 0) {
			// Adjust end point pointer to be byte-based.
			if (!system.isEncodingSpecified()) {
				int index = buffer.length();
				buffer.setLength(index + length); // Expand the buffer.

				// Low-byte only. Find another faster way?
				int dataIndex = 0;
				while (length-- > 0) {
					buffer.setCharAt(index++, (char) (data[dataIndex++] & 0xFF));
				}
			} else {
				// A null result appends nothing, but data already buffered is still parsed below.
				final String text = TextUtils.bytesToString(data, system.getEncoding());
				if (text != null)
					buffer.append(text);
			}
		}

		// Check the whole buffer, not just the last received chunk, since a heartbeat may be
		// spread over multiple packets.
		final int heartbeatLength = heartbeatRx.length();
		if (heartbeatLength != 0 && buffer.length() >= heartbeatLength) {
            // The heartbeat is stripped before splitting so it never reaches onMessage. Only the
            // first occurrence is removed per call.
            final int startAt = buffer.indexOf(heartbeatRx);
            if (startAt != -1) {
                // Strip the heartbeat so it is not passed to onMessage.
                buffer.replace(startAt, startAt+heartbeatLength, "");
                heartbeatRecvAt = System.currentTimeMillis();
                // Any received heartbeat clears a flagged error such as the intermittent-loss
                // warning.
                if (!system.getErrorMessage().isEmpty() && system.hasError()) {
                    system.setError("", false);
                }

                // Heartbeat reply received, send back?
                if (heartbeatMode == ChannelState.WaitAndReply) {
                    // In SendAndExpectReply mode the timer sends instead, so nothing is echoed
                    // here.
                    sendHeartbeat();
                }
            }
		}


		// Parse up buffer into messages.
        length = buffer.length();
        int delimiterLength = delimiter.length();
        int bytesConsumed = 0;

		for (int index = 0; index < length; ) {
			final int remaining = length - index;
			int messageLength = remaining; // Assume no delimiter will be found.

			if (delimiterLength != 0) {
				// If we find a delimiter, limit message length to that.
				final int foundAt = buffer.indexOf(delimiter, index);
				// The incomplete tail stays in the buffer, and bytesConsumed covers only complete
				// messages.
				if (foundAt == -1) {
					// Incomplete message; wait for more data.
					break;
				}

				messageLength = (foundAt - index) + delimiterLength;
			}

			if (messageLength > 0)
				dispatchSegment(index, messageLength);

			index += messageLength;
			bytesConsumed = index; // Mark buffer available for reuse.
		}

		if (bytesConsumed != 0)
			buffer.delete(0, bytesConsumed);
	}


	/** Creates a string from the buffer and passes it into the message event. */
	private void dispatchSegment(int offset, int length) {
		// The substring includes the trailing delimiter.
		onMessage(buffer.substring(offset, offset + length));
	}

	/** Executes matching feedback elements that may affect the gui, and fires feedback-match
     * JavaScript events. */
	protected void onMessage(String message) {
		// Check for matches against all feedback elements in this control system.
		final List<FeedbackRule> feedback = system.getFeedbackElements();
		if (feedback != null && !feedback.isEmpty()) {
			final ScriptBridge eventDispatcher = system.getDispatcher().getEventDispatcher();
			List<PropertyMap> matches = null;
			List<Pair<String, Object[]>> callbacks = null;

			// A null result means no match: the rule is skipped and fires no event. An empty
			// result still fires the callback.
			for (final FeedbackRule rule : feedback) {
				final List<PropertyMap> result = rule.match(message);
				if (result == null)
					continue;

				if (!result.isEmpty()) {
					// Count matched feedback.
					++feedbackCount;
					// The first non-empty result list becomes the accumulator and grows with later
					// results.
					if (matches == null) // No List extraAllocation.
						matches = result;
					else
						matches.addAll(result);
				}

				PropertyMap.of(
						system.getName(),    "system",
						rule.getName(),      "fb");

				// Collect the JavaScript callbacks if required.
				if (eventDispatcher != null) {
					final String key = rule.getName();
					final String eventName = system.getName() + '.' + key;
					if (eventDispatcher.hasListeners(Events.EventType.FeedbackMatched, eventName)) {
						if (callbacks == null)
							callbacks = new ArrayList<Pair<String, Object[]>>(1);
						// Event arguments are the rule name and the full message, delimiter
						// included.
						callbacks.add(new Pair<String, Object[]>(eventName, new Object[]{key, message}));
					}
				}
			}

			// Apply the links after all feedback has been matched.
			if (matches != null)
				applyProperties(matches);

			// Take the list of all feedback full-message match callbacks and run it.
			if (callbacks != null) {
				// Callbacks run in rule order, only after all matched properties have been
				// applied.
				final int callbackCount = callbacks.size();
				for (int i = 0; i < callbackCount; ++i) {
					final Pair<String, Object[]> entry = callbacks.get(i);
					eventDispatcher.fireEvent(Events.EventType.FeedbackMatched, entry.first, entry.second);
				}
			}
		}
	}

	/** Run all PropertyMap results through the dispatcher */
	protected final void applyProperties(List<PropertyMap> properties) {
		// Update view one element at a time.
        final boolean isLoopback = system.getTransport() instanceof LoopbackTransport;
        final int size = properties.size();
        for (int i = 0; i < size; ++i) {
			final PropertyMap link = properties.get(i);
			// Mutates the caller's maps in place.
			link.put("system", system);

			// Allows loopback dialog to update links.
			if (isLoopback) link.put("sendupdate", true);
		}

        // Run a batch of links through the dispatcher.
		GuiEngine dispatcher = system.getDispatcher();
		// All maps go through in one batch before any page flip.
		dispatcher.applyJoinChanges(properties);

		// Flip to pages for digital keys set to 1.
		for (int i = 0; i < size; ++i) {
			final PropertyMap link = properties.get(i);

			// Only keys starting with 'd' whose value is exactly 1 flip a page, e.g. key "d12"
			// with value 1.
			final String key = link.getString("key");
			if (key.isEmpty() || key.charAt(0) != 'd')
				continue;

			if (link.getInt("value", 0) != 1)
				continue;

			dispatcher.flipToPage(key);
		}
	}

	/** Sends a single command with a suffix to the connected Transport. */
    public final void sendRaw(String data) {
        if (system == null)
            return;

		// With a JS callback the data goes to script instead of the transport, without a
		// delimiter. The system name and data are JSON-encoded.
		if (jsCallback != null) {
			// Serialize strings into JSON? Maybe there is a much simpler way...
            final ObjectMapper mapper = system.getDispatcher().getJsonMapper();
			// A null Locale applies no localization when formatting.
			final String javascript = String.format((Locale) null,"var system=%s,data=%s; %s",
					TextUtils.toJson(system.getName(), mapper), TextUtils.toJson(data, mapper),
					jsCallback);

			system.getDispatcher().getEventDispatcher().enqueueScript(javascript);

		} else if (!delimiter.isEmpty()) {
			// The delimiter is appended after every outgoing command.
			system.getTransport().send(TextUtils.toBytes((data + delimiter), system.getEncoding()));
		} else {
			system.getTransport().send(TextUtils.toBytes(data, system.getEncoding()));
		}
	}

	/** Sends a key/value pair; does nothing in the generic connection. */
	public void sendKeyValue(String key, String value) {}

	/** Called when the handshake may be sent. */
	public void onHandshake() {}

	public void onStartedChanged(boolean started) { }

	public void onConnectedChanged(boolean connected) { }

    /** Returns if the channel can take messages: a generic channel once connected. */
    public boolean isReady() {
        return system.isConnected();
    }

    /** Returns if this connection is in request mode. */
    public boolean isRequestMode() {
        return false;
    }

    // Posts the periodic heartbeat check.
	final class HeartbeatHandler extends Handler {
        private final ControlMessage owner = ControlMessage.this;

        /** Runs on the UI thread, where the system's state changes, whichever thread built it. */
        HeartbeatHandler() {
            super(Looper.getMainLooper());
        }

		private static final int HEARTBEAT = 1;
		private static final long HEARTBEAT_INTERVAL = 3000; // in msec

		@Override
		public final void handleMessage(Message message) {
			switch(message.what) {
				case HEARTBEAT:
					final long now = System.currentTimeMillis();
					// A zero timestamp means never, which counts as zero age.
					long timeSinceReceived = owner.heartbeatRecvAt != 0? now - owner.heartbeatRecvAt : 0;
					long timeSinceSent = owner.heartbeatSentAt != 0? now - owner.heartbeatSentAt : 0;

					// No heartbeat sent for a while; reset the receive timestamp.
					if (timeSinceSent > TIMEOUT_HEARTBEAT_MAX_AGE) {
						timeSinceReceived = 0;
						owner.heartbeatRecvAt = 0;
					}

                    // Check heartbeat and force a timeout?
					if (owner.heartbeatSentAt != 0 && owner.heartbeatRecvAt != 0) {
						// Warns only when no other error is shown, and at most once per
						// WARNING_INTERVAL (120000 ms).
						if (timeSinceReceived > TIMEOUT_HEARTBEAT_MAYBE
							&& now - owner.lastWarningAt > WARNING_INTERVAL
							&& owner.system.getErrorMessage().isEmpty())
						{
							// Warn the user, at most once every 2 minutes.
							owner.lastWarningAt = now;
							owner.system.setError("Experiencing intermittent connection loss.", true);
						}

						// Returns without rescheduling; the next "connected" change restarts the
						// timer.
						if (timeSinceReceived > TIMEOUT_HEARTBEAT && owner.system.isConnected()) {
							// No heartbeat received for too long, force a disconnect.
							owner.system.getTransport().disconnect();
							owner.heartbeatRecvAt = 0;
							return;
						}
					}

					// Send the heartbeat byte to a connected system?
					if (now - owner.heartbeatSentAt > HEARTBEAT_INTERVAL && owner.heartbeatMode == ChannelState.SendAndExpectReply) {
						// The first send seeds heartbeatRecvAt with now, so the receive timeout
						// counts from the first heartbeat.
						owner.sendHeartbeat();

						if (owner.heartbeatRecvAt == 0)
							owner.heartbeatRecvAt = now;
					}

					// Repeat the heartbeat timer.
					if (owner.heartbeatHandler != null) {
						// Each tick schedules exactly one next tick.
						final Message msg = owner.heartbeatHandler.obtainMessage(HEARTBEAT);
						owner.heartbeatHandler.sendMessageDelayed(msg, HeartbeatHandler.HEARTBEAT_INTERVAL);
					}
					break;
			}
		}
	}

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        final String name = event.getPropertyName();

        // Connection opened or closed?
        if (name.equals("connected")) {
            if (system.isConnected()) {
                // Remove before posting so a reconnect never runs two timers.
                if (heartbeatHandler != null) {
					// Reset heartbeat messages.
					heartbeatHandler.removeMessages(HeartbeatHandler.HEARTBEAT);
					if (heartbeatMode != ChannelState.None) {
						final Message msg = heartbeatHandler.obtainMessage(HeartbeatHandler.HEARTBEAT);
						heartbeatHandler.sendMessageDelayed(msg, HeartbeatHandler.HEARTBEAT_INTERVAL);
					}
				}
            }
            else {
                // Stop the heartbeat timer when reconnecting or disabled.
                if (system.isReconnecting() || !system.isEnabled())
                    heartbeatHandler.removeMessages(HeartbeatHandler.HEARTBEAT);

                // Clear the timestamps so stale values cannot time out a later connection at once.
                heartbeatSentAt = 0;
                heartbeatRecvAt = 0;
            }
        }

        // Is this connection started?
        if (name.equals("started"))
        {
            // The "started" event is expected to carry a Boolean new value.
            final boolean isStarted = (Boolean) event.getNewValue();

            // Stop the heartbeat timer when stopped while reconnecting or disabled.
            if (!isStarted && (system.isReconnecting() || !system.isEnabled()) && heartbeatHandler != null)
                heartbeatHandler.removeMessages(HeartbeatHandler.HEARTBEAT);
        }
    }

    public enum ChannelState {
        None,
        WaitAndReply,
        SendAndExpectReply
    }
}
