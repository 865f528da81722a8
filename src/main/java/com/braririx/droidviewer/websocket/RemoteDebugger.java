/*
 * Accepts script commands from a WebSocket client connected to a GuiEngine. Each JSON message
 * supplies cmd, args and callback. These are wrapped in a ParsedCommand tagged with this session
 * and queued on the engine's ScriptBridge.
 */
package com.braririx.droidviewer.websocket;

import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ParsedCommand;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public final class RemoteDebugger extends WebSocketSession {
	/**
	 * Weak reference; messages that arrive after the engine is gone are ignored.
	 */
	private final WeakReference<GuiEngine> sessionRef;

	private final ObjectMapper mapper = new ObjectMapper();
	private final byte[] emptyPayload = new byte[0];

	public RemoteDebugger(final GuiEngine session, final Socket socket, final int version) {
		super(socket, version);
		sessionRef = new WeakReference<GuiEngine>(session);
		// Registered with the dispatcher, the same hook DebugListener uses.
		session.getEventDispatcher().attachRemoteDebugger(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.braririx.droidviewer.websocket.WebSocketSession#onMessage(byte[])
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected final void onMessage(final byte[] data) {
		// Decode the message and dispatch
		final String s = new String(data, TextUtils.UTF8_CHARSET);
		if (s.equals("*"))
			// A lone '*' is answered with an empty frame
			sendTextBytes(emptyPayload);
		else
			try {
				PropertyMap msg;
				synchronized (mapper) {
					msg = mapper.readValue(s, PropertyMap.class);
				}
				if (msg != null) {
					final String cmd = msg.getString("cmd");
					// Unchecked cast: args must be a JSON array or absent; any other shape throws,
					// and the catch drops the message.
					final List<Object> args = (List<Object>) msg.get("args");
					final String callback = msg.getString("callback");

					final GuiEngine session = sessionRef.get();
					if (session != null) {
						final ScriptBridge eventDispatcher = session.getEventDispatcher();
						// Passes this session as the command's origin along with the optional
						// callback name.
						if (eventDispatcher != null)
							eventDispatcher.enqueueCommand(new ParsedCommand(this, cmd, args, callback));
					}
				}
			} catch (final Exception e) { }
	}
}
