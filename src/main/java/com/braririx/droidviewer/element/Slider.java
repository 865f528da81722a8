/*
 * Slider gauge configured from XML attributes: a value range, a pressed-state join, press, drag
 * and release commands, and a unit format. Indicator children arrive through attachChild and are
 * sorted into a default slot (state 0) and an active slot. A call passing the slider itself lets
 * the active indicator inherit a missing frame, theme and image name from the default one. valueAt
 * maps a raw 0 to 0xffff input onto the range, and formatValue renders the result, which both
 * property maps publish under "[sliderval]".
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import com.braririx.droidviewer.util.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class Slider extends GaugeElement {

	public enum UnitFormat {
		Decimal, Hex, HexString;
	}

	private SliderIndicator activeIndicator;
	private SliderIndicator defaultIndicator;
	private float minValue;
	private float maxValue;
	private int pressedJoin;
	private String pressCmd, dragCmd, releaseCmd;
	private UnitFormat unitFormat;
	private int decimals;
	private boolean sim;

	public Slider(Attributes atts, GuiEngine eng, boolean resolve) {
		super(atts, eng, resolve);
		pressedJoin = ParseUtils.getInt(atts, "d", 0);
		float min = ParseUtils.getFloat(atts, "min", 0f);
		float max = ParseUtils.getFloat(atts, "max", 0f);
		decimals = ParseUtils.getInt(atts, "decimals", 0);
		pressCmd = ParseUtils.getString(atts, "pressCmd", "");
		dragCmd = ParseUtils.getString(atts, "dragCmd", "");
		releaseCmd = ParseUtils.getString(atts, "releaseCmd", "");
		String ustring = ParseUtils.getTrimmedString(atts, "unit", "");
		if (ustring.equalsIgnoreCase("hex")) {
			unitFormat = UnitFormat.Hex;
		} else if (ustring.equalsIgnoreCase("hexstring")) {
			unitFormat = UnitFormat.HexString;
		} else {
			unitFormat = UnitFormat.Decimal;
		}
		// Equal bounds, including both attributes absent and defaulting to 0, fall back to
		// 0..0xffff. Reversed bounds are swapped, so minValue always ends up below maxValue.
		if (min == max) {
			minValue = 0f;
			maxValue = 0xffff;
		} else {
			if (max < min) {
				minValue = max;
				maxValue = min;
			} else {
				minValue = min;
				maxValue = max;
			}
		}
		sim = ParseUtils.getBoolean(atts, "sim", false);
	}

	private Slider(Slider other) {
		super(other);
		// Indicators are shared by reference with the original slider, not copied.
		activeIndicator = other.activeIndicator;
		defaultIndicator = other.defaultIndicator;
		minValue = other.minValue;
		maxValue = other.maxValue;
		pressedJoin = other.pressedJoin;
		decimals = other.decimals;
		sim = other.sim;
		pressCmd = other.pressCmd;
		dragCmd = other.dragCmd;
		releaseCmd = other.releaseCmd;
		unitFormat = other.unitFormat;
	}

	@Override
	public Element copy() {
		return new Slider(this);
	}

	@Override
	public void attachChild(String name, Object obj) {
		if (obj == this) {
			if (activeIndicator != null && defaultIndicator != null) {
				if (!activeIndicator.hasXAttribute()) {
					activeIndicator.setFrame(defaultIndicator.getFrame());
				}
				if (activeIndicator.getTheme() == null) {
					activeIndicator.setTheme(defaultIndicator.getTheme());
				}
				// Because && binds tighter than ||, the default name is taken when the active name
				// is null, or when it is empty and the zoom differs from 1.
				if (activeIndicator.getName() == null
						|| activeIndicator.getName().isEmpty()
						&& activeIndicator.getZoom() != 1f) {
					activeIndicator.assignName(defaultIndicator.getName());
				}
			}
		} else if (name.equals("indicator")) {
			SliderIndicator indicator = (SliderIndicator) obj;
			// Each indicator takes the slider's join number. Any nonzero state makes it the active
			// one, and a later indicator of the same kind replaces the earlier one.
			indicator.joinNumber = joinNumber;
			if (indicator.getIndicatorState() == 0) {
				defaultIndicator = indicator;
			} else {
				activeIndicator = indicator;
			}
		} else {
			super.attachChild(name, obj);
		}
	}

	@Override
	public String getType() {
		return "Slider";
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void collectResources(Set<String> images,
			Set<String> spritesheets, Set<String> fonts) {
		super.collectResources(images, spritesheets, fonts);
		if (activeIndicator != null) {
			activeIndicator.collectResources(images, spritesheets,
					fonts);
		}
		if (defaultIndicator != null) {
			defaultIndicator.collectResources(images, spritesheets,
					fonts);
		}
	}

	public boolean isSim() {
		return sim;
	}

	public SliderIndicator getDefaultIndicator() {
		return defaultIndicator;
	}

	public SliderIndicator getActiveIndicator() {
		return activeIndicator;
	}

	public String getDragCmd() {
		return dragCmd;
	}

	public String getPressCmd() {
		return pressCmd;
	}

	public int getPressedJoin() {
		return pressedJoin;
	}

	public String getReleaseCmd() {
		return releaseCmd;
	}

	/**
	 * Scales by the range width plus one and clamps only the top. With 0..100, input 32767 gives
	 * about 50.5 and input 0xffff gives 101, which is clamped to 100; there is no lower clamp.
	 */
	public float valueAt(int input) {
		return Math.min(minValue + (input / (float) 0xffff)
				* (maxValue - minValue + 1f), maxValue);
	}

	public String formatValue(int input) {
		float val = valueAt(input);
		switch (unitFormat) {
			case Decimal:
				// Builds the pattern from decimals: 2 gives "%.2f", so 50.4992 prints "50.50". The
				// null locale applies no localization, so the decimal separator is a dot.
				String fmt = String.format((Locale) null, "%%.%df", decimals);
				return String.format((Locale) null, fmt, val);
			case Hex:
				// Hex yields a one-character string whose char code is the rounded value, while
				// HexString prints the value's hex digits, for example 255 as "ff".
				char buffer[] = new char[1];
				buffer[0] = (char) Math.round(val);
				return new String(buffer);
			case HexString:
				return String.format((Locale) null, "%x", Math.round(val));
		}
		return String.format((Locale) null, "%d", (int) val);
	}

	@Override
	public Map<String, String> getMergedProps() {
		Map<String, String> props = super.getMergedProps();
		props.put("[sliderval]", formatValue(TextUtils.parseInt(value)));
		return props;
	}

	@Override
	public Map<String, String> getJoinProps() {
		Map<String, String> props = super.getJoinProps();
		props.put("[sliderval]", formatValue(TextUtils.parseInt(value)));
		return props;
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> sigSet) {
		Map<String, Object> attrs = super.toJoinMap(sigSet);
		// A nonzero join such as 5 is emitted as "d5" and also added to sigSet; zero emits an
		// empty string.
		if (pressedJoin != 0) {
			String jsig = String.format((Locale) null, "d%d", Integer.valueOf(pressedJoin));
			attrs.put("pressedJoin", jsig);
			sigSet.add(jsig);
		} else {
			attrs.put("pressedJoin", "");
		}
		return attrs;
	}

}
