/*
 * Keeps the queue of scripts that the GUI's script page has yet to pull, and carries out the
 * commands that the page sends back. Native events from the EventBus and from elements are turned
 * into CF.fire calls, but only for the event types and targets that the page has registered with
 * listen. Scripts are added under the pendingScripts lock and taken all at once by pull. The
 * listener map is guarded by its own lock. Commands run either on the channel's thread or on the
 * GUI's handler. Every command ends in answer, which replies at most once over the websocket the
 * command came from.
 */
package com.braririx.droidviewer.element;

import android.util.Log;

import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.nativecode.Bonjour;
import com.braririx.droidviewer.transition.Transition;
import com.braririx.droidviewer.util.DevicePropertiesMonitor;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.websocket.DebugListener;
import com.braririx.droidviewer.websocket.WebSocketSession;
import com.braririx.droidviewer.websocket.RemoteDebugger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The GUI's side of its script page: scripts and script events queued for the page, and the
 * commands that the page sends back.
 * <p>
 * The page waits on /sig/&lt;gui id&gt; until scripts are queued, then sends the command "pull"
 * over its /rpc websocket and evaluates the scripts of the answer. Events reach the page as
 * queued calls of CF.fire(eventName, target, args, exact); the page registers the events it
 * watches with "listen" and "unlisten". Each command is a JSON text frame
 * {"cmd": name, "args": [...], "callback": id}; a command with a callback, or one that failed, is
 * answered with {"callback": id, "result": value, "error": text}.
 */
public final class ScriptBridge {
	/**
	 * Inverse of Events.eventsByName, used to write the event name into CF.fire; if two names
	 * share a type, the one iterated last wins.
	 */
	private static final Map<Events.EventType, String> namesByType = new EnumMap<Events.EventType, String>(Events.EventType.class);
	static {
		for (Map.Entry<String, Events.EventType> e : Events.eventsByName.entrySet()) namesByType.put(e.getValue(), e.getKey());
	}

	private final GuiEngine gui;
	/**
	 * Also serves as the monitor that waitForScripts waits on and that enqueueScript and release
	 * notify.
	 */
	private final List<String> pendingScripts = new ArrayList<String>();
	/** Watched events: the targets of each type, "" standing for any target. */
	private final Map<Events.EventType, Set<String>> listeners = new EnumMap<Events.EventType, Set<String>>(Events.EventType.class);
	/**
	 * Written when a session opens and read from both the channel thread and the GUI thread
	 * without a lock, so volatile makes the latest session visible to both.
	 */
	private volatile DebugListener debugListener;
	/**
	 * Guarded by this object's monitor through the synchronized startSystems.
	 */
	private boolean systemsStarted;

	/**
	 * Every EventBus task is registered with this bridge as its target, so release can drop them
	 * all with one unregisterTarget call.
	 */
	public ScriptBridge(GuiEngine gui) {
		this.gui = gui;
		EventBus.register("keyboardVisibilityChanged", null, this, new KeyboardVisibilityTask(this));
		EventBus.register("applicationPause", null, this, new EventTask() { public final void run() {
			fireEvent(Events.EventType.GUISuspended, null);
		}});
		EventBus.register("applicationResume", null, this, new EventTask() { public final void run() {
			Map<String, Object> extras = getEvent().getExtras();
			// Extras may be missing, in which case the page gets a single null argument instead of
			// the suspend time.
			fireEvent(Events.EventType.GUIResumed, null, extras == null ? null : extras.get("suspendMillis"));
		}});
		EventBus.register("localIPAddressUpdated", null, this, new EventTask() { public final void run() {
			// The whole extras map becomes one argument; toJsonValue keeps maps as they are, so it
			// reaches the page as a JSON object.
			fireEvent(Events.EventType.NetworkStatusChanged, null, getEvent().getExtras());
		}});
		EventBus.register("devicePropertyChanged", null, this, new EventTask() { public final void run() {
			Map<String, Object> extras = getEvent().getExtras();
			fireEvent(Events.EventType.DevicePropertyChanged, null, extras == null ? null : extras.get("property"));
		}});
	}

	/**
	 * Clearing and then notifying wakes any thread in waitForScripts, which then finds the queue
	 * empty and returns false.
	 */
	public void release() {
		EventBus.unregisterTarget(this);
		synchronized (pendingScripts) {
			pendingScripts.clear();
			pendingScripts.notifyAll();
		}
	}

	/** Called by a websocket session when it opens: the page's /rpc channel or the debugger's /rtm. */
	public void attachRemoteDebugger(WebSocketSession channel) {
		// The DebugListener test comes first, so a session that is both kinds only becomes the
		// debug listener.
		if (channel instanceof DebugListener) {
			debugListener = (DebugListener) channel;
		} else if (channel instanceof RemoteDebugger) {
			EventBus.post("remoteDebuggerConnected", gui, null);
		}
	}

	public DebugListener getDebugListener() {
		return debugListener;
	}

	/** Starts the GUI's systems once: at once for the GUI's own page, when the page is ready for a remote one. */
	synchronized void startSystems() {
		// A second call, such as from a repeated "ready", returns here and changes nothing.
		if (systemsStarted) return;
		systemsStarted = true;
		gui.enableBatchMode(true);
		gui.initializeSystems();
		EventBus.post("reanimateGUI", gui, null);
	}

	/**
	 * notifyAll wakes every waiter, not only one, so each waiting request sees the new script.
	 */
	public void enqueueScript(String script) {
		synchronized (pendingScripts) {
			pendingScripts.add(script);
			pendingScripts.notifyAll();
		}
	}

	/** Waits up to timeout milliseconds for queued scripts; true when some are waiting. */
	public boolean waitForScripts(long timeout) {
		synchronized (pendingScripts) {
			// Waits only when the queue is empty; as with Object.wait, a timeout of 0 waits until
			// notified. An interrupt is swallowed, and the result is always read from the queue
			// itself.
			if (pendingScripts.isEmpty()) {
				try { pendingScripts.wait(timeout); } catch (InterruptedException e) { }
			}
			return !pendingScripts.isEmpty();
		}
	}

	public boolean hasListeners(Events.EventType type, String target) {
		synchronized (listeners) {
			Set<String> targets = listeners.get(type);
			// "" in the set matches any target, while a null target matches only that wildcard;
			// with {"", "d5"} registered, targets "d5", "d9" and null all match.
			return targets != null && (targets.contains("") || (target != null && targets.contains(target)));
		}
	}

	public boolean hasListenersFor(Events.EventType type, Slider slider) {
		// An element with no join names never has listeners.
		for (String name : slider.getJoinNames()) {
			if (hasListeners(type, name)) return true;
		}
		return false;
	}

	public void fireEvent(Events.EventType type, String target, Object... args) {
		if (hasListeners(type, target)) queueEvent(type, target, args, false);
	}

	/** Fires on the target, and on each of the tags that the page watches by name. */
	public void fireJoinEvent(Events.EventType type, String target, String join, int value, Map<String, String> tokens, String[] tags) {
		// The same argument array is sent for the target and for every tag.
		Object[] args = new Object[] { join, value, tokens, tags };
		fireEvent(type, target, args);
		if (tags != null) {
			for (String tag : tags) {
				// Skips a tag equal to the target, which fireEvent has already covered, so the
				// page does not get the same event twice.
				if (tag.equals(target)) continue;
				// The listener lock is held only for this check and is released before queueEvent
				// takes the queue lock, so the two locks are never held together. Only exact tag
				// names count here, because wildcard listeners were already served by fireEvent.
				synchronized (listeners) {
					Set<String> targets = listeners.get(type);
					if (targets == null || !targets.contains(tag)) continue;
				}
				queueEvent(type, tag, args, true);
			}
		}
	}

	public void fireListEvent(Events.EventType type, ListElement list, int index, String join) {
		String listJoin = list.getJoinName();
		// The page gets the list's join, the item index, the item join and that item's current
		// value.
		fireEvent(type, listJoin, listJoin, index, join, list.getItemValue(join, index));
	}

	public void fireObjectEvent(InputField field, Events.EventType type) {
		String join = field.getJoinName();
		fireEvent(type, join, join, field.getInputText(), field.getJoinProps(), field.getTags());
	}

	/** Drops a callback function that the page handed over for a native operation. */
	public void releaseFunction(String name) {
		enqueueScript("delete " + name + ";");
	}

	private void queueEvent(Events.EventType type, String target, Object[] args, boolean exact) {
		// Each argument goes through toJsonValue so the JSON mapper only sees plain values.
		List<Object> values = new ArrayList<Object>(args == null ? 0 : args.length);
		if (args != null) {
			for (Object arg : args) values.add(toJsonValue(arg));
		}
		// A null Locale turns off localized formatting, and %b writes true or false. For a target
		// "d1" and arguments 1 and "a", this yields CF.fire("<name>","d1",[1,"a"],false);
		enqueueScript(String.format((Locale) null, "CF.fire(%s,%s,%s,%b);",
				TextUtils.toJsonString(namesByType.get(type), gui.getJsonMapper()),
				target == null ? "null" : TextUtils.toJsonString(target, gui.getJsonMapper()),
				TextUtils.toJson(values, gui.getJsonMapper()), exact));
	}

	/**
	 * Anything else is sent as its toString text; a String[] counts as Object[] and stays an
	 * array, but an int[] is not one and becomes text.
	 */
	private static Object toJsonValue(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Map || value instanceof Collection || value instanceof Object[])
			return value;
		return value.toString();
	}

	/************************************************************************
	 * Commands from the page
	 */

	/**
	 * Carries out a command of the page. Queue and listener commands are handled on the channel's
	 * thread, the others on the GUI's thread.
	 */
	public void enqueueCommand(final ParsedCommand command) {
		String name = command.getName();
		// These four only touch the locked queue, the locked listener map or the volatile
		// listener, so they run at once on the caller's thread.
		if ("pull".equals(name) || "listen".equals(name) || "unlisten".equals(name) || "log".equals(name)) {
			execute(command);
		} else {
			// All other commands reach the GUI through its handler, so their answer is sent later
			// from the GUI's thread.
			gui.getHandler().post(new Runnable() { public final void run() {
				execute(command);
			}});
		}
	}

	private void execute(ParsedCommand command) {
		Object result = null;
		try {
			result = run(command);
		} catch (Throwable e) {
			// Any exception, including a bad or missing argument, becomes the error text, unless
			// the command already set an error of its own.
			if (!command.hasError()) command.setError(e.toString());
		}
		// Reached on success and on failure alike, so every command passes through answer.
		answer(command, result);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object run(ParsedCommand command) {
		// A missing name falls through every branch to "unknown command".
		String name = command.getName() == null ? "" : command.getName();
		// With no arguments, string() gives "" and integer() parses "" for each position.
		List<?> args = command.getArguments() == null ? Collections.emptyList() : command.getArguments();

		if (name.equals("pull")) {
			synchronized (pendingScripts) {
				// Copying and clearing under one lock hands each script to exactly one pull; when
				// nothing is queued, the result is an empty list.
				List<String> scripts = new ArrayList<String>(pendingScripts);
				pendingScripts.clear();
				return scripts;
			}
		} else if (name.equals("listen") || name.equals("unlisten")) {
			Events.EventType type = Events.eventsByName.get(string(args, 0));
			if (type == null) {
				command.setError("unknown event " + string(args, 0));
				return null;
			}
			// A missing target becomes "", which stands for any target.
			String target = string(args, 1);
			synchronized (listeners) {
				Set<String> targets = listeners.get(type);
				if (name.equals("listen")) {
					// The set is created on first use, and because it is a HashSet, repeated
					// listens collapse into one entry that a single unlisten removes.
					if (targets == null) listeners.put(type, targets = new HashSet<String>());
					targets.add(target);
				} else if (targets != null) {
					targets.remove(target);
				}
			}
		} else if (name.equals("log")) {
			String text = string(args, 0);
			Log.i("ScriptBridge", text);
			DebugListener debug = debugListener;
			if (debug != null) debug.sendEvent("log", text);
		} else if (name.equals("ready")) {
			// startSystems runs its work only once, but initializationComplete is posted on every
			// "ready".
			startSystems();
			EventBus.post("initializationComplete", gui, null);
		} else if (name.equals("setJoin")) {
			gui.setValue(string(args, 0), string(args, 1));
		} else if (name.equals("getJoin")) {
			Element element = gui.findElement(string(args, 0));
			if (element == null) {
				command.setError("no element on join " + string(args, 0));
				return null;
			}
			Map<String, Object> value = new LinkedHashMap<String, Object>();
			value.put("join", string(args, 0));
			value.put("value", element.getValue());
			value.put("tokens", element.getJoinProps());
			return value;
		} else if (name.equals("setToken")) {
			String join = string(args, 0);
			// An empty join sets the token on the root element instead of on joined elements.
			if (join.isEmpty()) gui.getRootElement().setProp(string(args, 1), string(args, 2));
			else for (Element element : gui.getElements(join)) element.setProp(string(args, 1), string(args, 2));
		} else if (name.equals("listAdd")) {
			ListElement list = list(command, args);
			if (list == null) return null;
			// A missing or out-of-range index appends; with 5 items, an index of 9 or -1 becomes
			// 5.
			int index = args.size() > 2 ? integer(args, 2) : -1;
			if (index < 0 || index > list.getItems().size()) index = list.getItems().size();
			// A missing second argument makes args.get throw, and execute reports that as the
			// error.
			if (!(args.get(1) instanceof List) || !list.insertItems((List) args.get(1), index))
				command.setError("the items must be objects");
		} else if (name.equals("listUpdate")) {
			ListElement list = list(command, args);
			if (list == null) return null;
			if (!(args.get(1) instanceof List)) command.setError("the updates must be a list");
			else list.updateItems((List) args.get(1), command);
		} else if (name.equals("listCommand")) {
			ListElement list = list(command, args);
			if (list != null) list.setValue(string(args, 1));
		} else if (name.equals("listGet")) {
			ListElement list = list(command, args);
			// The arguments are the list join, the item index and the item join.
			return list == null ? null : list.getItemValue(string(args, 2), integer(args, 1));
		} else if (name.equals("listSet")) {
			ListElement list = list(command, args);
			// The arguments are the list join, the item index, the item join and the new value.
			if (list != null) list.setItemValue(string(args, 2), string(args, 3), integer(args, 1));
		} else if (name.equals("send")) {
			String system = string(args, 0);
			// Only the first active system with a matching name gets the command.
			for (RemoteSystem sys : gui.getActiveSystems()) {
				if (system.equals(sys.getName())) {
					sys.sendCommand(PropertyMap.of(string(args, 1), "text"));
					return null;
				}
			}
			command.setError("unknown system " + system);
		} else if (name.equals("setSystemSettings")) {
			String system = string(args, 0);
			for (RemoteSystem sys : gui.getActiveSystems()) {
				if (system.equals(sys.getName())) {
					// When the settings are missing or not an object, the system is reconfigured
					// with PropertyMap.EMPTY.
					sys.reconfigure(new PropertyMap(args.size() > 1 && args.get(1) instanceof Map ? (Map<String, Object>) args.get(1) : PropertyMap.EMPTY));
					return null;
				}
			}
			command.setError("unknown system " + system);
		} else if (name.equals("getDeviceProperty")) {
			// The codes of DevicePropertyChangedEvent: 1 brightness, 2 music volume, 3 battery level, 4 battery status
			DevicePropertiesMonitor monitor = gui.getDevicePropertiesMonitor();
			// Any other code falls through to the error below.
			switch (integer(args, 0)) {
				case 1: return monitor.getScreenBrightness();
				case 2: return monitor.getMusicVolume();
				case 3: return monitor.getBatteryLevel();
				case 4: return monitor.getBatteryStatus();
			}
			command.setError("unknown device property " + string(args, 0));
		} else if (name.equals("setScreenBrightness")) {
			// A number is used directly; text is parsed, and unparsable text throws a
			// NumberFormatException that becomes the error.
			gui.getDevicePropertiesMonitor().setScreenBrightness(args.size() > 0 && args.get(0) instanceof Number ? ((Number) args.get(0)).floatValue() : Float.parseFloat(string(args, 0)));
		} else if (name.equals("runCommand")) {
			gui.runCommand(string(args, 0), args.size() > 1 && args.get(1) instanceof Map ? (Map<String, String>) args.get(1) : null);
		} else if (name.equals("runMacro")) {
			gui.startMacro(string(args, 0));
		} else if (name.equals("flip")) {
			PageElement page = gui.getPage(string(args, 0));
			if (page == null) {
				command.setError("unknown page " + string(args, 0));
				return null;
			}
			if (args.size() > 1 && args.get(1) instanceof Map) {
				// A one-off transition for this flip, read as the XML attributes are (strings)
				PropertyMap settings = new PropertyMap();
				// Keys and values are made strings with String.valueOf, so 300 becomes "300" and
				// null becomes "null".
				for (Map.Entry<?, ?> e : ((Map<?, ?>) args.get(1)).entrySet()) settings.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				page.setNextTransition(new Transition(settings, null));
			}
			// The flip itself happens through the EventBus, keyed by the page's name.
			EventBus.post("flipToPage", page.getName(), null);
		} else if (name.equals("getProperties")) {
			Element element = gui.findElement(string(args, 0));
			if (element == null) command.setError("no element on join " + string(args, 0));
			else return element.toProps(null);
		} else if (name.equals("setProperties")) {
			// Arguments 2 and 3 are always read as integers; argument 4 defaults to -1 and
			// argument 5 to null when missing or null.
			if (!(args.size() > 1 && args.get(1) instanceof Map)) command.setError("the properties must be an object");
			else gui.setProperties(string(args, 0), (Map<String, Object>) args.get(1), integer(args, 2), integer(args, 3),
					args.size() > 4 && args.get(4) != null ? integer(args, 4) : -1, args.size() > 5 && args.get(5) != null ? string(args, 5) : null,
					Collections.singletonList(string(args, 0)));
		} else if (name.equals("browse")) {
			Bonjour.enqueueStartBrowseOperation(string(args, 0), string(args, 1), string(args, 2), gui);
		} else if (name.equals("stopBrowse")) {
			Bonjour.enqueueStopBrowseOperation(string(args, 0), string(args, 1));
		} else if (name.equals("publish")) {
			// The record map of a published service defaults to an empty map when argument 3 is
			// not an object.
			Bonjour.enqueueStartPublishingOperation(string(args, 0), string(args, 1), integer(args, 2),
					args.size() > 3 && args.get(3) instanceof Map ? (Map<String, Object>) args.get(3) : Collections.<String, Object>emptyMap(), string(args, 4), gui);
		} else if (name.equals("stopPublish")) {
			Bonjour.enqueueStopPublishingOperation(string(args, 0), string(args, 1));
		} else {
			command.setError("unknown command");
		}
		// Commands that end here answer with a null result.
		return null;
	}

	/**
	 * Sets the error itself, so each caller only has to stop when the result is null.
	 */
	private ListElement list(ParsedCommand command, List<?> args) {
		Element element = gui.findElement(string(args, 0));
		if (element instanceof ListElement) return (ListElement) element;
		command.setError("no list on join " + string(args, 0));
		return null;
	}

	private static String string(List<?> args, int index) {
		// An index past the end, or a null value, yields "".
		Object value = index < args.size() ? args.get(index) : null;
		return value == null ? "" : value.toString();
	}

	private static int integer(List<?> args, int index) {
		Object value = index < args.size() ? args.get(index) : null;
		// Numbers are truncated by intValue, so 2.9 gives 2; other values are parsed from their
		// text.
		return value instanceof Number ? ((Number) value).intValue() : TextUtils.parseInt(string(args, index));
	}

	/** Answers a command that has a callback or an error, once, over the channel it came from. */
	private void answer(ParsedCommand command, Object result) {
		// Guards against a second reply if a command reaches answer again.
		if (command.isAnswered()) return;
		command.markAnswered(!command.hasError());
		if (command.hasError()) {
			Log.w("ScriptBridge", command.getError());
			DebugListener debug = debugListener;
			if (debug != null) debug.sendEvent("log", command.getError());
		}
		RemoteDebugger channel = command.getDebugger();
		String callback = command.getTarget();
		// A successful command with no callback gets no reply, while an error is always sent, even
		// with a null callback, as long as a channel exists.
		if (channel == null || (callback == null && !command.hasError())) return;
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("callback", callback);
		reply.put("result", result);
		reply.put("error", command.getError());
		// The reply always holds all three keys, with null for whatever is absent.
		channel.sendText(TextUtils.toJson(reply, gui.getJsonMapper()));
	}
}
