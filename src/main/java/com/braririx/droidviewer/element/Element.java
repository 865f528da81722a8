package com.braririx.droidviewer.element;

import android.graphics.Rect;
import com.braririx.droidviewer.util.ParseUtils;

import com.braririx.droidviewer.Toggles;
import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.websocket.DebugListener;
import com.braririx.droidviewer.command.GestureTrigger;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Base class for visual {@link Element}s.
 */
public class Element extends BaseElement implements PropertyChangeListener {
	protected GuiEngine page;

	protected Subpage resources;

	protected Map<String, String> props;

	private StringList tags;

	private List<GestureTrigger> gestures;

	private char typeChar;
	private String typeName;

	/**
	 * <code>j</code> attribute.
	 */
	protected int joinNumber;

	protected int digitalJoin;

	protected String value;

	/**
	 * Graphical state of this element. Copies get their own state instance.
	 */
	protected final ElementState state;

	/**
	 * Inverse of the "clickthrough" attribute, if present. <code>true</code>
	 * for elements created without attributes.
	 */
	protected boolean visible;

	/**
	 * Use {@link #getListener()}.
	 */
	private WeakPropertyChangeSupport listener;

	/**
	 * Page state this element is attached to. If this null, this element is not
	 * a list item.
	 */
	private PageState listSource;

	/**
	 * List element this element is attached to. If null, this element is not a
	 * list item.
	 */
	protected ListElement list;

	/**
	 * List index. Unused if {@link #list} is <code>null</code>.
	 */
	protected int listIndex;

	/**
	 * Used to cache the string returned by {@link #getJoinName()}.
	 */
	protected String cachedName;

	/**
	 * Whether this element is on screen (possibly covered by other elements or
	 * subpages).
	 */
	protected boolean onScreen;

	/**
	 * Constructor used by {@link #copy()}
	 */
	public Element(Element src) {
		// A copy shares page, resources, gestures and theme with the source. It gets its own props
		// map, tag list and ElementState, so property, tag and graphical changes on the copy leave
		// the source untouched.
		this.page = src.page;
		this.resources = src.resources;
		// It is crucial that we do not share the props map with the original
		// element.
		this.props = src.props == null ? null : new HashMap<String, String>(src.props);
		this.tags = src.tags == null ? null : new StringList(src.tags);
		// The gesture list itself is shared, so a gesture attached to either element after copying
		// shows up in both.
		this.gestures = src.gestures;
		this.typeChar = src.typeChar;
		this.typeName = src.typeName;
		this.joinNumber = src.joinNumber;
		this.digitalJoin = src.digitalJoin;
		this.value = src.value;
		this.state = new ElementState(src.state);
		this.visible = src.visible;
		// A copy starts outside any list with index -1, so getJoinName gives the plain form until
		// attachToList sets a list and index.
		this.listIndex = -1;
	}

	public Element(GuiEngine engine, String typeName) {
		this.page = engine;
		this.typeName = typeName;
		this.typeChar = typeName.charAt(0);
		this.state = new ElementState();
		this.visible = true;
		// Digital ('d') and analog ('a') elements start at "0", which is what setValue normalises
		// empty input to. All other types start empty.
		this.value = typeChar == 'd' || typeChar == 'a' ? "0" : "";
	}

	/**
	 * Creates an element with the given type, join and theme and attaches it
	 * immediately.
	 */
	public Element(String type, int join, TextStyle theme, GuiEngine engine) {
		this.page = engine;
		this.state = new ElementState();
		this.joinNumber = join;
		this.state.theme = theme;
		this.typeName = type;
		this.typeChar = type.charAt(0);
		this.value = typeChar == 'd' || typeChar == 'a' ? "0" : "";
		this.visible = true;
		// attach() runs last so the page registers an element whose join, theme and value are
		// already set.
		attach();
	}

	/**
	 * Creates new base element.
	 * 
	 * @param attribs
	 *            attributes
	 * @param engine
	 *            GDC file
	 * @param typeName
	 *            type name; its first character is the type character
	 * @param attach
	 *            <code>true</code> to attach immediately
	 */
	public Element(Attributes attribs, GuiEngine engine, String typeName, boolean attach) {
		this.page = engine;
		this.typeName = typeName;
		this.typeChar = typeName.charAt(0);
		this.value = typeChar == 'd' || typeChar == 'a' ? "0" : "";
		this.visible = !ParseUtils.getBoolean(attribs, "clickthrough", false);
		int x = ParseUtils.getInt(attribs, "x", 0);
		int y = ParseUtils.getInt(attribs, "y", 0);
		this.state = new ElementState();
		// The frame keeps right and bottom edges rather than sizes: x=10, w=100 gives left 10,
		// right 110.
		state.frame.set(x, y, x + ParseUtils.getInt(attribs, "w", 0), y
				+ ParseUtils.getInt(attribs, "h", 0));
		this.joinNumber = ParseUtils.getInt(attribs, "j", 0);
		state.theme = this.page.findTheme(ParseUtils.getTrimmedString(attribs, "t", null), -1);
		String tags = ParseUtils.getTrimmedString(attribs, "tags", null);
		if (tags != null && !tags.isEmpty()) {
			// Tags are split on any run of non-word characters, so "a, b;c" yields a, b and c. A
			// string of separators only, such as ",,", splits to an empty array and tags stays
			// null.
			String[] tagArray = tags.split("[^\\w]+");
			if (tagArray != null && tagArray.length != 0) {
				this.tags = new StringList(tagArray);
			}
		}

		if (attach) {
			attach();
		}
	}

	/**
	 * Grab certain child elements.
	 */
	@Override
	public void attachChild(String name, Object val) {
		// Only "gesture" children are kept, matched case-insensitively. Every other child name is
		// ignored.
		if (name.equalsIgnoreCase("gesture")) {
			if (gestures == null) {
				gestures = new ArrayList<GestureTrigger>(1);
			}
			gestures.add((GestureTrigger) val);
		}
	}

	/**
	 * Returns the straight java.lang.Object.toString() output.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	public String getType() {
		return "Element";
	}

	/**
	 * Disposes this element.
	 */
	public void dispose() {

		// This runs before page is cleared below, because it needs the page. List items are
		// skipped.
		if (list == null && joinNumber >= 0) {
			page.removeElement(this);
		}

		this.props = null;
		// With page null, setProp is ignored and getListener no longer creates a listener. state
		// stays in place because it is final; only its theme reference is dropped.
		this.page = null;
		this.listener = null;
		this.resources = null;
		this.state.theme = null;
		this.list = null;
	}

	/**
	 * Adds all relevant resource keys from this element that should be loaded.
	 * 
	 * @param images
	 *            image names
	 * @param spritesheets
	 *            sprite sheet names
	 * @param fonts
	 *            font names
	 */
	public void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
		if (state.theme != null) {
			state.theme.collectResources(images);
		}
	}

	/**
	 * Registers this element with the page.
	 */
	public void attach() {
		page.registerElementAll(this);
	}

	/**
	 * Unregisters this element from the {@link GuiEngine} if it is not a list item.
	 */
	public void detach() {
		if (list == null) {
			page.removeElement(this);
		}
	}

	/**
	 * Returns the size and origin of the receiver.
	 * 
	 * <b>This is not a copy. The returned object must not be written to.</b>
	 * To get a copy of the frame, use {@link #getFrameCopy()}.
	 */
	public final Rect getFrame() {
		return state.frame;
	}

	/**
	 * Returns a copy of the receiver's frame.
	 */
	public final Rect getFrameCopy() {
		// setFrame locks the same object, so the copy never mixes edges from two frames. getFrame
		// returns the live frame without locking.
		synchronized (state) {
			return new Rect(state.frame);
		}
	}

	/**
	 * Sets this element's frame.
	 */
	public final void setFrame(Rect val) {
		Rect change = null;
		synchronized (state) {
			if (!state.frame.equals(val)) {
				// Checking for equality prevents refreshing the element
				// when we don't want it to be refreshed.
				change = new Rect(state.frame);
				state.frame.set(val);
			}
		}
		// The event is fired after the lock is released. The old value is a snapshot, but the new
		// value is the caller's Rect itself.
		if (change != null && listener != null) {
			listener.firePropertyChange("frame", change, val);
		}
	}

	/**
	 * Returns the {@link ElementState} of this element.
	 */
	public final ElementState getState() {
		return state;
	}

	/**
	 * Returns opacity.
	 */
	public final float getOpacity() {
		return state.opacity;
	}

	protected final void setOpacity(float val) {
		// Each state setter fires only when the value actually changes. Note that a NaN never
		// compares equal, so setting NaN fires every time.
		float change = state.opacity;
		if (change != val) {
			state.opacity = val;
			if (listener != null) {
				listener.firePropertyChange("alpha", change, val);
			}
		}
	}

	/**
	 * Returns scale.
	 */
	protected final float getScale() {
		return state.scale;
	}

	protected final void setScale(float val) {
		float change = state.scale;
		if (change != val) {
			state.scale = val;
			if (listener != null) {
				listener.firePropertyChange("scale", change, val);
			}
		}
	}

	/**
	 * Returns x-axis rotation.
	 */
	protected final float getXRotation() {
		return state.xRotation;
	}

	protected final void setXRotation(float val) {
		float change = state.xRotation;
		if (change != val) {
			state.xRotation = val;
			if (listener != null) {
				listener.firePropertyChange("xrotation", change, val);
			}
		}
	}

	/**
	 * Returns y-axis rotation.
	 */
	protected final float getYRotation() {
		return state.yRotation;
	}

	protected final void setYRotation(float val) {
		float change = state.yRotation;
		if (change != val) {
			state.yRotation = val;
			if (listener != null) {
				listener.firePropertyChange("yrotation", change, val);
			}
		}
	}

	/**
	 * Returns z-axis rotation.
	 */
	protected final float getZRotation() {
		return state.zRotation;
	}

	protected final void setZRotation(float val) {
		float change = state.zRotation;
		if (change != val) {
			state.zRotation = val;
			if (listener != null) {
				listener.firePropertyChange("zrotation", change, val);
			}
		}
	}

	/**
	 * Sets the element's X translation. This is not stored in the frame.
	 */
	public final void setXTranslation(int val) {
		int change = state.xTranslation;
		if (state.xTranslation != val) {
			state.xTranslation = val;
			if (listener != null) {
				listener.firePropertyChange("xtranslation", change, val);
			}
		}
	}

	/**
	 * Sets the element's Y translation. This is not stored in the frame.
	 */
	public final void setYTranslation(int val) {
		int change = state.yTranslation;
		if (change != val) {
			state.yTranslation = val;
			if (listener != null) {
				listener.firePropertyChange("ytranslation", change, val);
			}
		}
	}

	/**
	 * Returns the property listener, creating it if the element is still
	 * attached to a page.
	 */
	public final WeakPropertyChangeSupport getListener() {
		// The setters check the listener field directly, so no change events are fired until
		// something has called this method.
		if (listener == null && page != null) {
			listener = new WeakPropertyChangeSupport(this);
		}
		return listener;
	}

	public final int getJoinNumber() {
		return joinNumber;
	}

	/**
	 * Returns <code>false</code> if the element was declared as clickthrough.
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Returns the theme of this element, which may be <code>null</code>.
	 */
	public final TextStyle getTheme() {
		return state.theme;
	}

	public final void setTheme(TextStyle val) {
		TextStyle change = state.theme;
		if (change != val) {
			state.theme = val;
			if (listener != null) {
				listener.firePropertyChange("theme", change, val);
			}
		}
	}

	public final GuiEngine getPage() {
		return page;
	}

	public final char getTypeChar() {
		return typeChar;
	}

	public final int getDigitalJoin() {
		return digitalJoin;
	}

	/**
	 * Returns the join number string. For normal elements, this is simply
	 * {@link #typeChar} followed by {@link #joinNumber}. For list items, this is
	 * the list's join number, the list index, {@link #typeName} and
	 * {@link #joinNumber}.
	 */
	public String getJoinName() {
		if (cachedName == null) {
			// An element with a list but index -1 still gets the plain form.
			if (list == null || listIndex == -1) {
				if (typeChar == 'e' && joinNumber == 0 && this != page.getRootElement()) {
					page.getRootElement();
				}
				Toggles.init();
				// The cache is reset only by attachToList. The null Locale keeps digits
				// unlocalised. For example, 'd' with join 12 gives "d12", and a list item with
				// list join 5 and index 3 gives "l5:3:d12".
				cachedName = String.format((java.util.Locale) null, "%c%d", typeChar, joinNumber);
			} else {
				cachedName = String.format((java.util.Locale) null, "l%d:%d:%s%d", list.joinNumber, listIndex,
						typeName, joinNumber);
			}
		}
		return cachedName;
	}

	public final List<GestureTrigger> getGestures() {
		return gestures;
	}

	public final boolean hasGestures() {
		return gestures != null && !gestures.isEmpty();
	}

	/**
	 * Returns the element's current value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets this element's value. Digital values are normalised to "0" or "1",
	 * empty analog values to "0".
	 */
	public void setValue(String val) {
		// Digital examples: null or "" becomes "0", "0" stays "0", and "2" or "00" becomes "1".
		// Analog keeps any non-empty text unchanged. Other types only map null to "".
		if (typeChar == 'd') {
			if (val == null || val.isEmpty()) {
				val = "0";
			} else if (!val.equals("0")) {
				val = "1";
			}
		} else if (typeChar == 'a') {
			if (val == null || val.isEmpty()) {
				val = "0";
			}
		} else if (val == null) {
			val = "";
		}

		// Unlike the state setters, the value event fires even when the value is unchanged.
		String change = value;
		value = val;
		if (listener != null) {
			listener.firePropertyChange("value", change, val);
		}

		if (page != null) {
			DebugListener source = page.getCurrentEventSource();
			if (source != null) {
				source.sendEvent("setjoin", PropertyMap.of(getJoinName(), "j", val, "v"));
			}
		}
	}

	/**
	 * Calls {@link ControlMessage#sendKeyValue(String, String)} for all
	 * message recipients.
	 */
	public void fireValueListeners() {
		// Nothing is sent while digitalJoin is 0 or after dispose.
		if (digitalJoin == 0 || page == null) {
			return;
		}
		String joinName = getJoinName();
		for (ControlMessage message : page.getDataChannels(ControlRequest.TYPE_NAME)) {
			message.sendKeyValue(joinName, value);
		}
	}

	/**
	 * Returns the tags assigned to this element as per <code>tags</code>
	 * attribute in the tag.
	 */
	public final String[] getTags() {
		return tags == null ? StringList.EMPTY : tags.getValues();
	}

	/**
	 * Returns the join name of this element followed by all its tags.
	 */
	public final List<String> getJoinNames() {
		String[] tags = getTags();
		// The capacity includes one extra slot for the join name, which always comes first.
		List<String> strings = new ArrayList<String>(tags.length + 1);
		strings.add(getJoinName());
		for (String tag : tags) {
			strings.add(tag);
		}
		return strings;
	}

	/**
	 * Adds a tag to this element, preventing multiple assignment of the same
	 * tag for this element.
	 */
	public final void addTag(String val) {
		if (tags == null) {
			tags = new StringList(val);
		} else if (tags.indexOf(val) == -1) {
			tags.add(val);
		} else {
			// value present; no need to re-register
			return;
		}

		// re-register element with new value
		if (page != null) {
			page.registerElement(this, val);
		}
	}

	/**
	 * Removes a tag from this element.
	 */
	public final void removeTag(String val) {
		// The page is told only when the tag was actually present and removed.
		if (tags != null && tags.remove(val) && page != null) {
			page.unregisterElement(this, val);
		}
	}

	/**
	 * Returns the map of HTTP header fields taken from properties prefixed with
	 * "HTTP:". If there are no such properties, this method will return
	 * <code>null</code>.
	 */
	public final Map<String, String> getHttpHeaders() {
		Map<String, String> headers = null;

		if (props != null) {
			Set<String> keys = props.keySet();
			for (String s : keys) {
				// The prefix match is case-sensitive. "HTTP:Accept" becomes header "Accept", and a
				// bare "HTTP:" key is skipped.
				if (s.startsWith("HTTP:")) {
					String h = s.substring(5);
					if (!h.isEmpty()) {
						if (headers == null) {
							headers = new HashMap<String, String>(props.size());
						}
						headers.put(h, props.get(s));
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Returns the merged property map for this element. Our own properties
	 * override those of the list or root element.
	 * 
	 * This method will never return <code>null</code>, but rather return an
	 * empty map if no properties exist.
	 * 
	 * @return m
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getMergedProps() {
		Map<String, String> m;
		// The root element, and any element after dispose, returns only its own properties and
		// none of the bracketed join keys.
		if (page == null || this == page.getRootElement()) {
			if (props == null) {
				m = new HashMap<String, String>();
			} else {
				// There is a small chance that we may use the property map
				// while another thread is modifying it.
				synchronized (props) {
					m = new HashMap<String, String>(props);
				}
			}
		} else {
			// The parent's map is fetched first and own props are put over it, so own values win.
			// For example, root x=1 and own x=2 gives x=2.
			m = list != null ? list.getMergedProps() : page.getRootElement().getMergedProps();
			if (props != null) {
				// There is a small chance that we may use the property map
				// while another thread is modifying it.
				synchronized (props) {
					m.putAll(props);
				}
			}

			// The bracketed keys are written last, so they override any property stored under the
			// same name.
			if (list != null) {
				m.put("[list_join]", list.getJoinName());
				m.put("[item_index]", Integer.toString(listIndex));
			}
			m.put("[join]", getJoinName());
		}

		return m;
	}

	/**
	 * Returns a copy of this element's properties together with its join, list
	 * join and index. The returned map will at least contain the key
	 * <code>[join]</code>.
	 * 
	 * @see #getMergedProps()
	 */
	public Map<String, String> getJoinProps() {
		Map<String, String> m;
		if (props == null) {
			m = new HashMap<String, String>(3);
		} else {
			// There is a small chance that we may use the property map
			// while another thread is modifying it.
			synchronized (props) {
				m = new HashMap<String, String>(props);
			}
		}

		// [join] is always present, even when the element has no properties.
		m.put("[join]", getJoinName());
		if (list != null) {
			m.put("[list_join]", list.getJoinName());
			m.put("[item_index]", Integer.toString(listIndex));
		}
		return m;
	}

	/**
	 * Returns a list of property maps, each with the properties {@code t} for
	 * type and {@code v} for value.
	 */
	@SuppressWarnings("unchecked")
	public final List<PropertyMap> getPropList() {
		// An element without own properties gives an empty list, even though getJoinProps would
		// still supply [join].
		if (props == null) {
			return new ArrayList<PropertyMap>();
		}

		Map<String, String> map = getJoinProps();
		List<PropertyMap> list = new ArrayList<PropertyMap>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			list.add(PropertyMap.of(entry.getKey(), "t", entry.getValue(), "v"));
		}
		return list;
	}

	/**
	 * <b>Do not modify the properties returned by this method.</b> This returns
	 * the reference to the internal properties map.
	 */
	public final Map<String, String> getProps() {
		return props;
	}

	/**
	 * Sets a property on this element. Ignored once the element has no page.
	 */
	public void setProp(String key, String value) {
		if (page == null) {
			return;
		}

		Toggles.init();

		if (value == null) {
			value = "";
		}
		// The new map is filled before it is assigned to props.
		if (props == null) {
			Map<String, String> map = new HashMap<String, String>(1);
			map.put(key, value);
			props = map;
		} else {
			synchronized (props) {
				props.put(key, value);
			}
		}

		// Saved keys are written only for a change on the root element, to a key in the saved set,
		// while in batch mode.
		if (this == page.getRootElement() && page.getSavedKeys().contains(key) && page.isBatchMode()) {
			page.saveKeys();
		}
	}

	/**
	 * Creates a new {@link Element} that will have its own properties.
	 */
	public Element copy() {
		return new Element(this);
	}

	/**
	 * Returns the list containing this list item. If the element is not a list
	 * item, this method will return <code>null</code>.
	 */
	public final ListElement getList() {
		return list;
	}

	/**
	 * Returns the list index of the receiver.
	 * 
	 * @return the listIndex
	 */
	public final int getListIndex() {
		return listIndex;
	}

	/**
	 * Registers a new list source with the receiver.
	 */
	private void setListSource(PageState val) {
		if (listSource != val) {
			if (listSource != null) {
				// Clean up the old list source
				WeakPropertyChangeSupport observer = listSource.getObserver();
				if (observer != null) {
					observer.removeListener(this);
				}
			}

			this.listSource = val;
			if (val != null) {
				// Register the new list
				val.getObserver().addListener(this);
			}
		}
	}

	/**
	 * Attaches this element to a list, using the page state passed. Passing
	 * <code>null</code> as list detaches the element and clears its value and
	 * properties.
	 * 
	 * @param val
	 *            the list element
	 * @param state
	 *            the page state
	 * @param index
	 *            the list index
	 */
	public void attachToList(ListElement val, PageState state, int index) {
		// Both branches change list or index, either of which changes the join name, so the cache
		// is cleared first.
		cachedName = null;

		if (val == null) {
			setListSource(null);
			this.list = null;
			// With list null, getJoinName uses the plain form whatever the index is.
			this.listIndex = 0;
			this.props = null;
			// For 'd' and 'a' elements this normalises to "0".
			setValue("");
		} else {
			this.list = val;
			this.listIndex = index;
			setListSource(state);

			// Get the join name.
			String joinName = String.format((java.util.Locale) null, "%c%d", typeChar, joinNumber);

			// Populate the element's data
			String tmp = state.getValueWithFallback(joinName, tags);
			if (tmp != null) {
				setValue(tmp);
			} else if (typeChar == 'd' || typeChar == 'a') {
				setValue("0");
			}

			// Grab the properties.
			this.props = state.getTokens(joinName);
			applyProps(state.getProperties(joinName));
		}
	}

	/**
	 * Updates this element's properties based on the passed property map. The
	 * results can vary depending on the element.
	 * 
	 * @param val
	 *            map
	 */
	@SuppressWarnings("unchecked")
	protected void applyProps(Map<String, Object> val) {
		if (val == null) {
			return;
		}

		// current is the live frame, so all edges are read before setFrame can change it.
		Rect current = state.frame;
		int curX1 = current.left;
		int curX2 = current.right;
		int curY1 = current.top;
		int curY2 = current.bottom;

		int newX1 = curX1;
		int newX2 = curX2;
		int newY1 = curY1;
		int newY2 = curY2;

		// A new origin moves the frame and keeps its size.
		if (val.get("x") != null) {
			// A new x moves the frame and keeps its width: left 10, right 110 with x=50 gives 50
			// to 150. A w given as well is measured from the new left, so x=50, w=20 gives 50 to
			// 70.
			newX1 = ParseUtils.toInt(val.get("x"));
			newX2 = curX2 - curX1 + newX1;
		}
		if (val.get("y") != null) {
			newY1 = ParseUtils.toInt(val.get("y"));
			newY2 = curY2 - curY1 + newY1;
		}
		if (val.get("w") != null) {
			newX2 = newX1 + ParseUtils.toInt(val.get("w"));
		}
		if (val.get("h") != null) {
			newY2 = newY1 + ParseUtils.toInt(val.get("h"));
		}

		// All frame keys are folded into a single setFrame call and a single "frame" event.
		if (newX1 != current.left || newY1 != current.top || newX2 != current.right || newY2 != current.bottom) {
			setFrame(new Rect(newX1, newY1, newX2, newY2));
		}

		if (val.get("opacity") != null) {
			setOpacity(ParseUtils.toFloat(val.get("opacity")));
		}
		if (val.get("scale") != null) {
			setScale(ParseUtils.toFloat(val.get("scale")));
		}
		if (val.get("xrotation") != null) {
			setXRotation(ParseUtils.toFloat(val.get("xrotation")));
		}
		if (val.get("yrotation") != null) {
			setYRotation(ParseUtils.toFloat(val.get("yrotation")));
		}
		if (val.get("zrotation") != null) {
			setZRotation(ParseUtils.toFloat(val.get("zrotation")));
		}

		/*
		 * The theme is given by name; the GuiEngine looks up the style.
		 */
		if (val.get("theme") != null && val.get("theme") instanceof String) {
			setTheme(page.findTheme((String) val.get("theme"), -1));
		}
	}

	/**
	 * Returns a map of this element's frame, scale, opacity, rotations and
	 * theme name, with the values given in <code>changes</code> taking
	 * precedence over the current ones.
	 * 
	 * @param changes
	 * @return a map
	 */
	public final Map<String, Object> toProps(Map<String, Object> changes) {
		Map<String, Object> result = new HashMap<String, Object>(10);

		// These values may be changed later.
		Rect frame = new Rect(state.frame);
		float scale = state.scale;
		float opacity = state.opacity;
		float xRotation = state.xRotation;
		float yRotation = state.yRotation;
		float zRotation = state.zRotation;
		String theme = state.theme != null ? state.theme.getName() : "";
		Object temp;

		if (changes != null) {
			// A new x or y moves the frame and keeps its size, as applyProps does.
			temp = changes.get("x");
			if (temp != null) {
				frame.offsetTo(ParseUtils.toInt(temp), frame.top);
			}
			temp = changes.get("y");
			if (temp != null) {
				frame.offsetTo(frame.left, ParseUtils.toInt(temp));
			}
			temp = changes.get("w");
			if (temp != null) {
				// w and h are measured from the left and top, including a left or top just taken
				// from changes.
				frame.right = frame.left + ParseUtils.toInt(temp);
			}
			temp = changes.get("h");
			if (temp != null) {
				frame.bottom = frame.top + ParseUtils.toInt(temp);
			}

			temp = changes.get("scale");
			scale = temp != null ? ParseUtils.toFloat(temp) : scale;
			temp = changes.get("opacity");
			opacity = temp != null ? ParseUtils.toFloat(temp) : opacity;
			temp = changes.get("xrotation");
			xRotation = temp != null ? ParseUtils.toFloat(temp) : xRotation;
			temp = changes.get("yrotation");
			yRotation = temp != null ? ParseUtils.toFloat(temp) : yRotation;
			temp = changes.get("zrotation");
			zRotation = temp != null ? ParseUtils.toFloat(temp) : zRotation;

			temp = changes.get("theme");
			// An empty theme string in changes keeps the current theme name. An element without a
			// theme reports "".
			theme = temp instanceof String ? (((String) temp).isEmpty() ? theme : (String) temp)
					: theme;
		}

		result.put("x", frame.left);
		result.put("y", frame.top);
		result.put("w", frame.width());
		result.put("h", frame.height());
		result.put("scale", scale);
		result.put("opacity", opacity);
		result.put("xrotation", xRotation);
		result.put("yrotation", yRotation);
		result.put("zrotation", zRotation);
		result.put("theme", theme);
		return result;
	}

	/**
	 * Copies the graphical state and the value of the passed element into this
	 * element.
	 * 
	 * @param e
	 *            the element
	 */
	public final void copyFrom(Element e) {
		// Copying from itself skips the state setters but still calls setValue, which fires a
		// value event.
		if (e != this) {
			ElementState state = e.state;
			// setFrame copies the edges into this element's own frame, so no Rect is shared with
			// e.
			setFrame(state.frame);
			setScale(state.scale);
			setOpacity(state.opacity);
			setXRotation(state.xRotation);
			setYRotation(state.yRotation);
			setZRotation(state.zRotation);
			setTheme(state.theme);
		}
		setValue(e.value);
	}

	/**
	 * Handles changes fired for this element's join. The property name is the
	 * type character followed by the join number and optionally 'P' (property
	 * changes) or 'T' (property map); without a suffix the new value is set.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void propertyChange(PropertyChangeEvent event) {
		// Accepted names: "d12" sets the value, "d12T" replaces props and "d12P" applies property
		// changes. Anything after P or T is ignored, and any other non-digit aborts. A bare "d"
		// parses as join 0.
		String name = event.getPropertyName();
		if (name.charAt(0) != typeChar) {
			return;
		}

		int len = name.length();
		int i = 1;
		int val = 0;
		char c = 0;

		while (i < len) {
			c = name.charAt(i++);
			if (c == 'P' || c == 'T') {
				break;
			} else if (c < '0' || c > '9') {
				return;
			}
			val *= 10;
			val += c - '0';
			// c is reset after each digit, so it is non-zero after the loop only when P or T ended
			// it.
			c = 0;
		}

		if (val != joinNumber) {
			return;
		}

		if (c == 0) {
			this.setValue((String) event.getNewValue());
		} else if (c == 'T') {
			// The event's map object itself becomes props.
			this.props = (Map<String, String>) event.getNewValue();
		} else {
			this.applyProps((Map<String, Object>) event.getNewValue());
		}
	}

	/**
	 * Returns whether this element is on screen (possibly covered by other
	 * elements or subpages).
	 * 
	 * @return true or false
	 */
	public final boolean isOnScreen() {
		return onScreen;
	}

	/**
	 * This is called when this element is shown.
	 */
	public void onShow() {
		// This fires false to true even if the element was already on screen, and onHide does the
		// same in reverse.
		onScreen = true;
		if (listener != null) {
			listener.firePropertyChange("onScreen", false, true);
		}
	}

	/**
	 * This is called when this element is hidden.
	 */
	public void onHide() {
		onScreen = false;
		if (listener != null) {
			listener.firePropertyChange("onScreen", true, false);
		}
	}

	/**
	 * Returns a map for this element based on {@link #digitalJoin} and
	 * its gestures.
	 * <p>
	 * This method will add the names of the digital join and the gesture joins
	 * to the specified set.
	 * 
	 * @param scriptNames
	 *            the set that the collected names are added to
	 * @return the map
	 */
	public Map<String, Object> toJoinMap(Set<String> scriptNames) {
		Map<String, Object> result = new HashMap<String, Object>(6);
		result.put("join", getJoinName());
		result.put("type", getType());
		if (digitalJoin != 0) {
			// For example, digitalJoin 7 gives "d7", which is also added to scriptNames.
			String name = String.format((java.util.Locale) null, "d%d", digitalJoin);
			result.put("digitalJoin", name);
			scriptNames.add(name);
		}
		if (gestures != null) {
			List<String> gestureNames = new ArrayList<String>(gestures.size());
			for (GestureTrigger gesture : gestures) {
				gesture.collectScripts(gestureNames);
			}
			// "gestureJoins" is present only when at least one gesture contributed a name.
			if (!gestureNames.isEmpty()) {
				result.put("gestureJoins", gestureNames);
				scriptNames.addAll(gestureNames);
			}
		}
		return result;
	}
}
