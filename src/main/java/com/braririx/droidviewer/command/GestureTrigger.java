/*
 * Turns a gesture element, declared by XML attributes with "action" children, into Android gesture
 * recognizers and scripted reactions. The "type" attribute picks the gesture kind, and
 * createRecognizer builds the matching recognizer for a view, listening to it and tagging it with
 * a fresh token map. On each state change, onStateChanged fills that map with unscaled position,
 * delta, velocity and rotation or scale tokens and copies them into the root element's merged
 * props. dispatchActions then posts a DelayedAction on the host handler for each action whose
 * phase matches. Each DelayedAction later runs a join change, command, macro, page flip or script
 * on the host.
 */
package com.braririx.droidviewer.command;

import android.graphics.Point;
import android.os.Handler;
import android.view.VelocityTracker;
import android.view.View;

import com.braririx.droidviewer.element.BaseElement;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.gesture.Gesture;
import com.braririx.droidviewer.gesture.LongPressGesture;
import com.braririx.droidviewer.gesture.PanGesture;
import com.braririx.droidviewer.gesture.RotateRecognizer;
import com.braririx.droidviewer.gesture.ScaleRecognizer;
import com.braririx.droidviewer.gesture.SwipeRecognizer;
import com.braririx.droidviewer.gesture.TapRecognizer;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.view.ComponentView;
import com.braririx.droidviewer.view.ElementView;
import com.braririx.droidviewer.view.GroupView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.xml.sax.Attributes;

public final class GestureTrigger extends BaseElement implements Gesture.GestureListener {
	/**
	 * Filled by attachChild in document order; each map may carry a phase plus any of "j",
	 * "token", "command", "macro", "js" and "flip", and all of these are read in dispatchActions.
	 */
	private final List<PropertyMap> actions = new ArrayList<PropertyMap>(1);
	/**
	 * Read again when recognizers are built and when a script scope gets the type and direction.
	 */
	private final PropertyMap config;
	private final GestureType type;

	private final GuiEngine host;

	public GestureTrigger(Attributes attrs, GuiEngine host, boolean trackMerge) {
		super();
		this.host = host;

		config = ParseUtils.toPropertyMap(attrs);
		@SuppressWarnings("UnusedDeclaration") int touches = Math.max(1, ParseUtils.getInt(attrs, "touches", 1));
		@SuppressWarnings("UnusedDeclaration") int taps = Math.max(1, ParseUtils.getInt(attrs, "taps", 1));
		@SuppressWarnings("UnusedDeclaration") int duration = ParseUtils.getInt(attrs, "duration", 50);

		// Matching is exact and case-sensitive, so "Tap" or a missing type gives Unsupported, for
		// which createRecognizer builds nothing.
		String typeName = config.getString("type", "");
		if (typeName.equals("swipe")) {
			type = GestureType.Swipe;
		} else if (typeName.equals("tap")) {
			type = GestureType.Tap;
		} else if (typeName.equals("press")) {
			type = GestureType.LongPress;
		} else if (typeName.equals("rotate")) {
			type = GestureType.Rotate;
		} else if (typeName.equals("pan")) {
			type = GestureType.Pan;
		} else if (typeName.equals("pinch")) {
			type = GestureType.Pinch;
		} else {
			type = GestureType.Unsupported;
		}
	}

	@Override
	public final void attachChild(String typeName, Object obj) {
		// Children of any other type are ignored.
		if (typeName.equals("action")) {
			actions.add((PropertyMap) obj);
		}
	}

	/**
	 * Appends each action's non-empty "j" value to the caller's list, in action order.
	 */
	public final void collectScripts(List<String> scripts) {
		for (PropertyMap actionConfig : actions) {
			String js = actionConfig.getString("j", null);
			if (js != null && !js.isEmpty()) {
				scripts.add(js);
			}
		}
	}

	/**
	 * Returns null when there is no config or the type is Unsupported, because no switch case
	 * handles Unsupported.
	 */
	public final Gesture createRecognizer(View view) {
		Gesture recognizer = null;
		if (config == null) { return null; }

		//noinspection UnusedDeclaration,UnusedAssignment
		int touches = config.getInt("touches", 1);
		switch (type) {
			case Pan: {
				recognizer = new PanGesture(view, config.getInt("touches", 1));
				break;
			}

			case Swipe: {
				// Stays -1 for an unrecognized direction; the default "left" gives 0, and "u" or
				// "up" gives 2.
				int dir = -1;
				String s = config.getString("direction", "left");
				if (s.equals("left") || s.equals("l")) { dir = 0; }
				else if (s.equals("right") || s.equals("r")) { dir = 1; }
				else if (s.equals("up") || s.equals("u")) { dir = 2; }
				else if (s.equals("down") || s.equals("d")) { dir = 3; }
				recognizer = new SwipeRecognizer(view, config.getInt("touches", 1), dir);
				break;
			}

			case Pinch: {
				// Touches are capped at two, so "touches=3" becomes 2 while 1 stays 1; the default
				// is 2.
				recognizer = new ScaleRecognizer(view, Math.min(2, config.getInt("touches", 2)));
				break;
			}

			case Rotate: {
				recognizer = new RotateRecognizer(view);
				break;
			}

			case LongPress: {
				int timeout = config.getInt("delay", 1000);
				int taps = config.getInt("taps", 1);
				touches = config.getInt("touches", 1);
				recognizer = new LongPressGesture(view, timeout, taps, touches);
				break;
			}

			case Tap: {
				touches = config.getInt("touches", 1);
				int taps = config.getInt("taps", 1);
				recognizer = new TapRecognizer(view, touches, taps);
				break;
			}
		}
		if (recognizer != null) {
			recognizer.setListener(this);
			// A fresh map per recognizer; onStateChanged casts the tag back to Map<String, String>
			// and keeps the gesture's tokens in it between calls.
			recognizer.setTag(new HashMap<String, String>(10));
		}
		return recognizer;
	}

	/**
	 * Builds the token map for this gesture state, publishes it, then dispatches actions; a
	 * one-shot RECOGNIZED state runs the actions for START and then for END.
	 */
	@Override
	public final void onStateChanged(Gesture g, Gesture.GestureState state) {
		GuiEngine host = this.host;
		if (host == null) { return; }

		Point startPoint = g.getStartPoint();
		Point currPoint = g.getDownPoint();

		//noinspection unchecked
		Map<String, String> tokens = (Map<String, String>) g.getTag();

		// a recognized gesture is dispatched as a start followed by an end
		Gesture.GestureState phase = state;
		if (state == Gesture.GestureState.RECOGNIZED) {
			phase = Gesture.GestureState.START;
		}
		if (phase == Gesture.GestureState.START) {
			// Clearing at the start drops the previous gesture's start point and scale, so both
			// are captured again below.
			tokens.clear();
		}

		tokens.put("[x]", Integer.toString(host.unscalePixels(currPoint.x)));
		tokens.put("[y]", Integer.toString(host.unscalePixels(currPoint.y)));

		// The start position is written only once per gesture, because the map is cleared at each
		// start.
		if (tokens.get("[startx]") == null) {
			tokens.put("[startx]", Integer.toString(host.unscalePixels(startPoint.x)));
			tokens.put("[starty]", Integer.toString(host.unscalePixels(startPoint.y)));
		}

		// The delta is taken in screen pixels and then unscaled; a start x of 100 and a current x
		// of 160 give unscalePixels(60).
		tokens.put("[deltax]", Integer.toString(host.unscalePixels(currPoint.x - startPoint.x)));
		tokens.put("[deltay]", Integer.toString(host.unscalePixels(currPoint.y - startPoint.y)));

		VelocityTracker vt = g.getVelocityTracker();
		if (vt != null) {
			// A unit of 1000 makes the tracker report pixels per second.
			vt.computeCurrentVelocity(1000);
			float vx, vy, velocity;
			boolean scaledDown = false;
			// A shrinking pinch flips both velocity signs and makes the combined speed negative;
			// vx 3 and vy 4 give a speed of 5, reported as -5.
			if (g instanceof ScaleRecognizer && ((ScaleRecognizer) g).isScaledDown()) {
				scaledDown = true;
				vx = host.unscaleFloat(-vt.getXVelocity());
				vy = host.unscaleFloat(-vt.getYVelocity());
			} else {
				vx = host.unscaleFloat(vt.getXVelocity());
				vy = host.unscaleFloat(vt.getYVelocity());
			}
			tokens.put("[velocityx]", Float.toString(vx));
			tokens.put("[velocityy]", Float.toString(vy));
			velocity = (float) Math.sqrt(vx * vx + vy * vy);
			tokens.put("[velocity]", Float.toString(scaledDown ? -velocity : velocity));
		}

		// The cast relies on the recognizer having come from createRecognizer, which builds a
		// RotateRecognizer for this type; rotation always reports a velocity of "0.0".
		if (type == GestureType.Rotate) {
			RotateRecognizer rotate = (RotateRecognizer) g;
			tokens.put("[rotation]", Float.toString(rotate.getRotation()));
			tokens.put("[velocity]", "0.0");
		} else if (type == GestureType.Pinch) {
			ScaleRecognizer s = (ScaleRecognizer) g;
			// [distance] is written only before the first [scale] of a gesture, so it keeps the
			// span from the start.
			if (tokens.get("[scale]") == null) {
				tokens.put("[distance]", Float.toString(host.unscaleFloat(s.getInitialSpan())));
			}
			tokens.put("[scale]", Float.toString(s.getScale()));
		}

		// Copies the tokens into the root element's props so other elements can read the latest
		// gesture values.
		host.getRootElement().getMergedProps().putAll(tokens);

		dispatchActions(g, phase, tokens);

		if (state == Gesture.GestureState.RECOGNIZED) {
			dispatchActions(g, Gesture.GestureState.END, tokens);
		}
	}

	/**
	 * Does nothing without a handler. The target element comes from the view: a group view's
	 * model, an element view's element, and any other view is treated as a ComponentView.
	 */
	private void dispatchActions(Gesture g, Gesture.GestureState state, Map<String, String> values) {

		Handler handler = host.getHandler();
		if (handler == null) {
			return;
		}

		View view = g.getView();
		Element element;
		if (view instanceof GroupView) {
			element = ((GroupView) view).getModel();
		} else if (view instanceof ElementView) {
			element = ((ElementView) view).getElement();
		} else {
			element = ((ComponentView) view).getElement();
		}
		ListElement list = element.getList();
		Map<String, String> tokens = null;

		for (PropertyMap act : actions) {
			// "begin" fires on START or RECOGNIZED, "change" on TRACK, and any other phase,
			// including none, on END or RECOGNIZED.
			String phase = act.getString("phase", "");

			if (phase.equals("begin")) {
				if (state != Gesture.GestureState.START &&
						state != Gesture.GestureState.RECOGNIZED) {
					continue;
				}
			} else if (phase.equals("change")) {
				if (state != Gesture.GestureState.TRACK) {
					continue;
				}
			} else {
				if (state != Gesture.GestureState.END &&
						state != Gesture.GestureState.RECOGNIZED) {
					continue;
				}
			}

			// The element's join props are fetched once, only after some action matches, and the
			// gesture values are merged in; every action posted in this pass shares this map.
			if (tokens == null) {
				tokens = element.getJoinProps();
				tokens.putAll(values);
			}

			int delay = act.getInt("delay", 0);
			String token = act.getString("token", "");
			String join = act.getString("j", "");
			String target = act.getString("target");
			boolean hasTransition = !act.getString("transition", "").isEmpty();

			if (!(join.isEmpty() && token.isEmpty())) {
				String value = act.getString("value", "");
				// With no explicit value, the end phase sends "0" and every other phase sends "1".
				if (value.isEmpty()) {
					value = state == Gesture.GestureState.END ? "0" : "1";
				}

				if (!join.isEmpty()) {
					// The join change is keyed by the "j" name; the whole action map is attached
					// when it names a transition.
					PropertyMap msg = PropertyMap.of(join, "key", value, "value",
							tokens, "tokensAndValues", true, "sendupdate");
					if (hasTransition) {
						msg.put("transition", act);
					}
					handler.postDelayed(new DelayedAction(0, msg, null), delay);
				}
				if (!token.isEmpty()) {
					// The token update targets "target" when set, otherwise the join name.
					handler.postDelayed(new DelayedAction(0, PropertyMap.of(
							target == null ? join : target, "key", token, "token",
							tokens, "tokensAndValues", 1, "settoken", true, "sendupdate"), null), delay);
				}
			}

			String command = act.getString("command", "");
			if (!command.isEmpty()) {
				// A "command" runs through host.runCommand with the tokens. A "macro" goes through
				// startMacro without them.
				handler.postDelayed(new DelayedAction(1, tokens, command), delay);
			}

			String macro = act.getString("macro", "");
			if (!macro.isEmpty()) {
				handler.postDelayed(new DelayedAction(2, tokens, macro), delay);
			}

			String js = act.getString("js", "");
			if (!js.isEmpty() && host.getEventDispatcher() != null) {
				// if js action, build a string scope map
				Map<String, Object> scope = new HashMap<String, Object>(values.size());
				String mapKey;
				for (Map.Entry<String, String> aValue : values.entrySet()) {
					/*
					 * Strip brackets from key so that the user is able to
					 * access the gesture "position" value with 
					 * gesture.position instead of gesture["[position]"].
					 */ 
					mapKey = aValue.getKey();
					// "[x]" becomes the key "x", and each value is parsed to a float so it
					// serializes as a number.
					scope.put(mapKey.substring(1, mapKey.length() - 1),
							ParseUtils.toFloat(aValue.getValue()));
				}
				// additionally include the type and direction
				scope.put("type", config.get("type"));
				String direction = config.getString("direction");
				if (direction != null) {
					// expand short direction names to full names
					if (direction.equals("l")) {
						direction = "left";
					} else if (direction.equals("r")) {
						direction = "right";
					} else if (direction.equals("u")) {
						direction = "up";
					} else if (direction.equals("d")) {
						direction = "down";
					}
					scope.put("direction", direction);
				}
				ObjectMapper mapper = host.getJsonMapper();
				// Prefixes the user script with variables; for an element with type char 'd', join
				// number 12, list join 3 and list index 2, this yields join="d12", list="l3" and
				// listIndex=2, followed by the script. A null Locale means no locale-specific
				// formatting.
				js = String.format((Locale) null, "var gesture=%s,join=\"%c%d\",tokens=%s,list=%s,listIndex=%d;%s",
						TextUtils.toJson(scope, mapper), element.getTypeChar(), element.getJoinNumber(),
						TextUtils.toJson(tokens, mapper),
						list == null ? "null" : String.format((Locale) null, "\"l%d\"", list.getJoinNumber()),
						element.getListIndex(), js);
				handler.postDelayed(new DelayedAction(4, null, js), delay);
			}

			String paramStr = act.getString("flip", "");
			if (!paramStr.isEmpty()) {
				// The flip value becomes the page argument of the "flipToPage" event, and the
				// action map is passed along with it.
				handler.postDelayed(new DelayedAction(3, act, paramStr), delay);
			}
		}
	}

	enum GestureType {Unsupported, Tap, LongPress, Swipe, Pinch, Rotate, Pan}

	/**
	 * Runs on the host handler after the action's delay; kind 0 applies a join change, 1 runs a
	 * command with its token map, 2 starts a macro, 3 posts a page flip and 4 queues a script, and
	 * any other kind does nothing.
	 */
	final class DelayedAction implements Runnable {
		private GestureTrigger trigger = GestureTrigger.this;
		private final int kind;
		private final Object payload;
		private final String script;

		public DelayedAction(int kind, Object payload, String script) {
			this.kind = kind;
			this.payload = payload;
			this.script = script;
		}

		@Override
		public final void run() {
			switch (kind) {
				case 0: {
					trigger.host.applyJoinChange((PropertyMap) payload);
					break;
				}
				case 1: {
					trigger.host.runCommand(script, (Map<String, String>) payload);
					break;
				}
				case 2: {
					trigger.host.startMacro(script);
					break;
				}
				case 3: {
					EventBus.postDeferred("flipToPage", script, (PropertyMap) payload);
					break;
				}
				case 4: {
					// The dispatcher was checked when the action was posted, but it is fetched
					// again here when the script runs.
					trigger.host.getEventDispatcher().enqueueScript(script);
					break;
				}
			}
		}
	}
}
