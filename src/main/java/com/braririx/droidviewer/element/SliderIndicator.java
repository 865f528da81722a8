/*
 * Indicator image for a slider, read from attributes for offset, state, zoom and whether an x
 * position was given. Its text content becomes the image name, which collectResources reports as
 * an image and which Slider can replace through assignName.
 */
package com.braririx.droidviewer.element;

import android.graphics.Point;
import com.braririx.droidviewer.util.ParseUtils;

import java.util.Set;

import org.xml.sax.Attributes;

public class SliderIndicator extends Element {

	private Point offset;
	private float zoom;
	private String name;
	private boolean hasX;
	private int indicatorState;

	public SliderIndicator(Attributes atts, GuiEngine eng, boolean resolve) {
		// The resolve argument is not passed on; the superclass always receives false.
		super(atts, eng, "_", false);
		if (atts.getValue("x") != null) {
			hasX = true;
		}
		offset = new Point(ParseUtils.getInt(atts, "offsetX", 0), ParseUtils.getInt(atts, "offsetY", 0));
		indicatorState = ParseUtils.getInt(atts, "state", 0);
		// Zoom is given in percent: 150 becomes 1.5, and an absent attribute gives 1.0.
		zoom = ParseUtils.getFloat(atts, "zoom", 100f) / 100f;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public final String getType() {
		return "SliderIndicator";
	}

	@Override
	public final void setText(String text) {
		name = text;
	}

	@Override
	public final void collectResources(Set<String> images,
			Set<String> spritesheets, Set<String> fonts) {
		super.collectResources(images, spritesheets, fonts);
		if (name != null && !name.isEmpty()) {
			images.add(name);
		}
	}

	public final Point getOffset() {
		return offset;
	}

	public final String getName() {
		return name;
	}

	public final void assignName(String str) {
		name = str;
	}

	public final float getZoom() {
		return zoom;
	}

	public final int getIndicatorState() {
		return indicatorState;
	}

	public final boolean hasXAttribute() {
		return hasX;
	}

}
