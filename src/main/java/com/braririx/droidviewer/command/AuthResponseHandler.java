/*
 * Handles the result of logging in to a remote system, using the event name. On "ok" with a
 * broadcaster whose data channel is a ControlRequest, it marks the request ready, runs its
 * handshake, then sends the app version, the Android ID and the current orientation. "bad" and
 * "fail" each post a deferred alert that names the host, or a generic system name when no
 * broadcaster is given. Any other name does nothing.
 */
package com.braririx.droidviewer.command;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.util.PropertyMap;

public final class AuthResponseHandler extends SystemInfoFeature {
	public AuthResponseHandler(GuiEngine page) {
		// The join name "p" is handed to SystemInfoFeature, which stores it and attaches the
		// element.
		super(page, "p");
	}

	@Override
	public final void handleEvent(String name, RemoteSystem broadcaster) {
		if (name.equalsIgnoreCase("ok")) {
			// Without a broadcaster there is no data channel to set up, so success is ignored.
			if (broadcaster == null) { return; }
			ControlMessage message = broadcaster.getDataChannel();
			if (message instanceof ControlRequest) {
				((ControlRequest) message).markReady(true);
				((ControlRequest) message).onHandshake();
				sendVersionInfo(broadcaster);
				sendAndroidId(broadcaster);
				PageViewController pvc = page.getPageViewController();
				((ControlRequest) message).sendKeyValue("m", pvc != null && !pvc.isPortrait()
						? "landscape" : "portrait");
			}
		} else {
			String systemName = broadcaster == null
					? "main control system" : broadcaster.getHost();
			if (name.equalsIgnoreCase("bad")) {
				// The name variable is reused to hold the alert message text.
				name = String.format("The password used when connecting to %s was rejected.", systemName);
				EventBus.postDeferred("PUSH_ALERT", page, PropertyMap.of(1, "type", "Invalid Password", "title", name, "msg"));
			} else if (name.equalsIgnoreCase("fail")) {
				name = String.format("Connecting to %s failed (too many attempts).", systemName);
				EventBus.postDeferred("PUSH_ALERT", page, PropertyMap.of(1, "type", "Failed Connecting", "title", name, "msg"));
			}
		}
	}
}
