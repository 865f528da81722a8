// Script page runtime: the CF object through which the GUI's scripts reach the GUI.
// Commands go to the GUI as JSON text frames {cmd, args, callback} over the /rpc websocket;
// the GUI queues scripts and events for the page, which waits for them on /sig/<gui id> and
// fetches them with the command "pull".
var CF = (function () {
	var socket = null, origin = null, guiId = null;
	var outbox = [], callbacks = {}, watchers = {}, nextCallback = 1, nextFunction = 1;

	function send(cmd, args, fn) {
		var msg = { cmd: cmd, args: args || [] };
		if (fn) {
			msg.callback = "c" + nextCallback++;
			callbacks[msg.callback] = fn;
		}
		var text = JSON.stringify(msg);
		if (socket && socket.readyState == 1) socket.send(text);
		else outbox.push(text);
	}

	function receive(event) {
		var reply = JSON.parse(event.data);
		if (reply.error) console.log(reply.error);
		var fn = reply.callback && callbacks[reply.callback];
		if (fn) {
			delete callbacks[reply.callback];
			fn(reply.result, reply.error);
		}
	}

	function run(scripts) {
		for (var i = 0; i < scripts.length; i++) {
			try {
				(0, eval)(scripts[i]);
			} catch (e) {
				CF.log("Script error: " + e);
			}
		}
	}

	// Waits for queued scripts: 200 when some wait, 408 on timeout, anything else ends waiting
	function wait() {
		var xhr = new XMLHttpRequest();
		xhr.open("GET", origin + "/sig/" + encodeURIComponent(guiId));
		xhr.onload = function () {
			if (xhr.status == 200) send("pull", [], function (scripts) { run(scripts || []); wait(); });
			else if (xhr.status == 408) wait();
		};
		xhr.onerror = function () { if (socket) setTimeout(wait, 1000); };
		xhr.send();
	}

	// Keeps a function that the GUI calls later by its name
	function keep(fn) {
		var name = "f" + nextFunction++;
		CF.fn[name] = fn;
		return "CF.fn." + name;
	}

	var CF = {
		systems: {},
		currentPage: null,
		currentOrientation: null,
		fn: {},

		connect: function (serverOrigin, id) {
			origin = serverOrigin;
			guiId = id;
			socket = new WebSocket(origin.replace(/^http/, "ws") + "/rpc");
			socket.onmessage = receive;
			socket.onopen = function () {
				while (outbox.length) socket.send(outbox.shift());
				socket.send(JSON.stringify({ cmd: "ready", args: [] }));
				wait();
			};
			socket.onclose = function () { socket = null; };
		},

		log: function (text) { console.log(text); send("log", [String(text)]); },
		setJoin: function (join, value) { send("setJoin", [join, String(value)]); },
		getJoin: function (join, fn) { send("getJoin", [join], fn); },
		setToken: function (join, token, value) { send("setToken", [join || "", token, String(value)]); },
		listAdd: function (list, items, index) { send("listAdd", index == null ? [list, items] : [list, items, index]); },
		listUpdate: function (list, updates) { send("listUpdate", [list, updates]); },
		listCommand: function (list, command) { send("listCommand", [list, command]); },
		listGet: function (list, index, join, fn) { send("listGet", [list, index, join], fn); },
		listSet: function (list, index, join, value) { send("listSet", [list, index, join, String(value)]); },
		send: function (system, data) { send("send", [system, String(data)]); },
		// settings: {address, port, localPort, enabled, connect, disconnect}, each optional
		setSystemSettings: function (system, settings) { send("setSystemSettings", [system, settings || {}]); },
		// property: the code that DevicePropertyChangedEvent passes (1 brightness, 2 music volume, 3 battery level, 4 battery status)
		getDeviceProperty: function (property, fn) { send("getDeviceProperty", [property], fn); },
		setScreenBrightness: function (level) { send("setScreenBrightness", [Number(level)]); },
		runCommand: function (name, tokens) { send("runCommand", tokens ? [name, tokens] : [name]); },
		runMacro: function (name) { send("runMacro", [name]); },
		// transition: {transition, subtype, ease, time (s), fade, direction}, as a page's attributes
		flipToPage: function (page, transition) { send("flip", transition ? [page, transition] : [page]); },
		// fn(props): x, y, w, h, scale, opacity, xrotation, yrotation, zrotation and theme
		getProperties: function (join, fn) { send("getProperties", [join], fn); },
		// Animated over duration ms after delay ms with easing 0 to 3 (ease in-out, in, out, linear); fn(join) at the end
		setProperties: function (join, props, delay, duration, easing, fn) {
			var name = fn ? keep(function () { delete CF.fn[name.substring(6)]; fn.apply(null, arguments); }) : null;
			send("setProperties", [join, props, delay || 0, duration || 0, easing == null ? -1 : easing, name]);
		},
		startBrowsing: function (type, domain, fn) { send("browse", [type, domain || "", keep(fn)]); },
		stopBrowsing: function (type, domain) { send("stopBrowse", [type, domain || ""]); },
		startPublishing: function (type, domain, port, attributes, fn) { send("publish", [type, domain || "", port, attributes || {}, keep(fn)]); },
		stopPublishing: function (type, domain) { send("stopPublish", [type, domain || ""]); },

		// watch(event, fn) for every target, or watch(event, target, fn)
		watch: function (event, target, fn) {
			if (typeof target == "function") { fn = target; target = ""; }
			var key = event + "|" + (target || "");
			if (!watchers[key]) {
				watchers[key] = [];
				send("listen", [event, target || ""]);
			}
			watchers[key].push(fn);
		},

		unwatch: function (event, target, fn) {
			if (typeof target == "function") { fn = target; target = ""; }
			var key = event + "|" + (target || "");
			var list = watchers[key];
			if (!list) return;
			for (var i = list.length - 1; i >= 0; i--) if (!fn || list[i] === fn) list.splice(i, 1);
			if (!list.length) {
				delete watchers[key];
				send("unlisten", [event, target || ""]);
			}
		},

		// Called by the scripts that the GUI queues for its events
		fire: function (event, target, args, exact) {
			var list = (watchers[event + "|" + (target == null ? "" : target)] || []).slice();
			if (!exact && target != null) list = list.concat(watchers[event + "|"] || []);
			for (var i = 0; i < list.length; i++) {
				try {
					list[i].apply(null, args);
				} catch (e) {
					CF.log("Error in " + event + " handler: " + e);
				}
			}
		}
	};

	var events = ["PageFlipEvent", "OrientationChangeEvent", "JoinChangeEvent", "PreloadingCompleteEvent",
		"ObjectPressedEvent", "ObjectDraggedEvent", "ObjectReleasedEvent", "InputFieldEditedEvent",
		"KeyboardUpEvent", "KeyboardDownEvent", "ListWillStartScrollingEvent", "ListDidScrollEvent",
		"ListDidEndScrollingEvent", "GUISuspendedEvent", "GUIResumedEvent", "NetworkStatusChangeEvent",
		"ConnectionStatusChangeEvent", "FeedbackMatchedEvent", "MovieInfoReceived", "MoviePlaybackStateChanged",
		"MovieLoadStateChanged", "DevicePropertyChangedEvent"];
	for (var i = 0; i < events.length; i++) CF[events[i]] = events[i];

	return CF;
})();
