package com.braririx.droidviewer.element;

import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.PropertyMap;

final class KeyboardVisibilityTask extends EventTask {

	private ScriptBridge bridge;
	
	KeyboardVisibilityTask(ScriptBridge bridge) {
		this.bridge = bridge;
	}

    @Override
	public void run() {
    	// Event extras must be a PropertyMap. "visible" true fires KeyboardUp, otherwise
    	// KeyboardDown, with no payload.
    	final PropertyMap data = (PropertyMap) getEvent().getExtras();
    	bridge.fireEvent(data.getBoolean("visible") ? Events.EventType.KeyboardUp : Events.EventType.KeyboardDown, null);
    }
}
