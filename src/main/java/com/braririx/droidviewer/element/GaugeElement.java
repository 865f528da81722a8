package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Gauge element. Its orientation is taken from the dimensions of the frame at
 * construction.
 */
public class GaugeElement extends Element {
	/**
	 * <code>true</code> if horizontal, <code>false</code> if vertical.
	 */
	private boolean horizontal;

	/**
	 * From the <code>invert</code> attribute in gauge tags. <code>false</code>
	 * by default.
	 */
	private boolean invert;

	public GaugeElement(GaugeElement src) {
		super(src);
		this.horizontal = src.horizontal;
		this.invert = src.invert;
	}

	public GaugeElement(Attributes atts, GuiEngine page, boolean attach) {
		// Gauges use type "a", so their values follow the analog rules: empty becomes "0".
		super(atts, page, "a", attach);
		// Orientation is fixed from the frame in the attributes. A square frame counts as
		// vertical, and later frame changes do not update it.
		this.horizontal = state.frame.width() > state.frame.height();
		this.invert = ParseUtils.getBoolean(atts, "invert", false);
	}

	@Override
	public Element copy() {
		return new GaugeElement(this);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public String getType() {
		return "Gauge";
	}

	/**
	 * Returns <code>true</code> if this gauge has a horizontal orientation.
	 * <code>false</code> if it is vertical. This value is calculated upon
	 * construction of the gauge.
	 * 
	 * @return true if horizontal
	 */
	public final boolean isHorizontal() {
		return horizontal;
	}

	public final boolean isInverted() {
		return invert;
	}

	@Override
	public void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
		super.collectResources(images, spritesheets, fonts);
		if (state.theme != null) {
			// Styles found under the same theme name at indexes 0 and 1 also contribute their
			// images. Missing ones are skipped.
			TextStyle secondary = page.findTheme(state.theme.getName(), 0);
			if (secondary != null) {
				secondary.collectResources(images);
			}
			TextStyle tertiary = page.findTheme(state.theme.getName(), 1);
			if (tertiary != null) {
				tertiary.collectResources(images);
			}
		}
	}
}
