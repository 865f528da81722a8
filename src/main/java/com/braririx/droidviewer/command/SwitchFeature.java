/*
 * Turns the screen on for the join name "d17931" and off for "d17932" on any event; the event name
 * and the broadcaster are ignored.
 */
package com.braririx.droidviewer.command;

import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.element.GuiEngine;

public final class SwitchFeature extends SystemInfoFeature {
	public SwitchFeature(GuiEngine page, String joinName) {
		super(page, joinName);
	}

	@Override
	public final void handleEvent(String name, /* Nullable */ RemoteSystem broadcaster) {
		if (cachedName.equals("d17931")) {
			page.setScreenOn(true);
		} else if (cachedName.equals("d17932")) {
			page.setScreenOn(false);
		}
	}
}
