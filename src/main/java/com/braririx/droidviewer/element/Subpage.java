/*
 * Container element that owns a list of child elements and passes lifecycle calls, resource
 * collection, list attachment and join-map export to each child in order. Every Element child
 * attached, and every child copied in the copy constructor, gets this subpage as its resources
 * reference. Each constructed subpage takes a sequential index from a static counter shared by all
 * instances and registers itself with its page.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class Subpage extends Element {
	private ArrayList<Element> children;
	private String name;
	private int index;
	private boolean clip;
	/**
	 * The counter is never reset, so indices keep rising across all subpages built in the process;
	 * copies keep the original's index.
	 */
	private static int instanceCount = 0;

	private Subpage(Subpage other) {
		super(other);
		name = other.name;
		children = new ArrayList<Element>(other.children.size());
		for (Element el : other.children) {
			// Children are copied deeply and re-pointed at the new subpage, so the copy never
			// shares child objects with the original.
			Element childCopy = el.copy();
			childCopy.resources = this;
			children.add(childCopy);
		}
		clip = other.clip;
		index = other.index;
	}

	public Subpage(Attributes atts, GuiEngine eng, boolean resolve) {
		super(atts, eng, "d", resolve);
		children = new ArrayList<Element>(8);
		name = ParseUtils.getString(atts, "name", "");
		clip = ParseUtils.getBoolean(atts, "clip", true);
		index = instanceCount++;
		page.registerGroup(this);
	}

	@Override
	public Element copy() {
		return new Subpage(this);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void attachChild(String id, Object object) {
		// The subpage itself and non-Element objects go to the superclass instead of the child
		// list.
		if (object != this && object instanceof Element) {
			Element child = (Element) object;
			child.resources = this;
			children.add(child);
		} else {
			super.attachChild(id, object);
		}
	}

	public String getName() {
		return name;
	}

	public boolean containsChild(Element el) {
		return children.contains(el);
	}

	/**
	 * Returns the live list, so changes made by callers alter this subpage's children.
	 */
	public List<Element> getChildren() {
		return children;
	}

	@Override
	public String getType() {
		return "Subpage";
	}

	public boolean isClip() {
		return clip;
	}

	@Override
	public void collectResources(Set<String> images,
			Set<String> spritesheets, Set<String> fonts) {
		super.collectResources(images, spritesheets, fonts);
		for (Element child : children) {
			child.collectResources(images, spritesheets, fonts);
		}
	}

	public final int getIndex() {
		return index;
	}

	@Override
	public void onShow() {
		super.onShow();
		for (Element el : children) {
			el.onShow();
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		for (Element el : children) {
			el.onHide();
		}
	}

	@Override
	public void attachToList(ListElement el, PageState state, int index) {
		for (Element att : children) {
			att.attachToList(el, state, index);
		}
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> sigSet) {
		Map<String, Object> map = super.toJoinMap(sigSet);
		map.put("name", name);
		List<Map<String, Object>> resolved = new ArrayList<Map<String, Object>>(
				children.size());
		for (Element el : children) {
			Map<String, Object> submap = el.toJoinMap(sigSet);
			resolved.add(submap);
		}
		map.put("objects", resolved);
		return map;
	}
}
