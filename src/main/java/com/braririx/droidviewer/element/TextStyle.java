/*
 * CSS-like text style registered with its GuiEngine owner under the name taken from its "name"
 * attribute. The constructor only fixes the name and an optional state index. setCData parses a
 * declaration block into the properties map and derives typeface, size, colors, shadow, alignment,
 * padding and background tiling from it, so the getters return defaults until it runs. Background
 * and border images load lazily through the owner and are held in soft references, and
 * getTextPaint builds one shared paint on first use. release drops the owner, after which text
 * size is returned unscaled and no images load.
 */
package com.braririx.droidviewer.element;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.braririx.droidviewer.util.ParseUtils;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import com.braririx.droidviewer.util.StyleUtils;
import com.braririx.droidviewer.util.TextOverflow;
import com.braririx.droidviewer.util.TextRange;
import com.braririx.droidviewer.util.TextShadow;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.braririx.droidviewer.view.ElementHost;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;

public final class TextStyle extends BaseElement {
	/**
	 * Soft references let the bitmaps be reclaimed under memory pressure; the getters reload them
	 * on the next call.
	 */
	private SoftReference<Bitmap> cachedBackgroundImage, cachedBorderImage;

	public enum BackgroundRepeat {
		NONE, REPEAT, REPEAT_X, REPEAT_Y;
	}

	private Rect padding;
	private Paint.Align textAlign;
	private int textColor;
	private float textSize;
	private Typeface typeface;
	private TextPaint textPaint;
	private TextShadow textShadow;
	private final String name;
	/** negative value if no index */
	private final int stateIndex;
	private boolean hasShadow, resolved;
	private BackgroundRepeat backgroundRepeat;
	private StyleUtils.VerticalAlign verticalAlign;
	/**
	 * Raw property values keyed by declaration name and filled by setCData; url(...) values are
	 * stored unwrapped.
	 */
	private final HashMap<String, String> properties = new HashMap<String, String>(8);

	private int backgroundColor, borderColor;
	private GuiEngine owner;

	public TextStyle(Attributes atts, GuiEngine owner, boolean resolve) {

		textAlign = Paint.Align.LEFT;
		textColor = Color.BLACK;
		backgroundColor = Color.TRANSPARENT;
		borderColor = Color.TRANSPARENT;
		backgroundRepeat = BackgroundRepeat.NONE;
		verticalAlign = StyleUtils.VerticalAlign.Center;
		padding = new Rect(0, 0, 0, 0);

		TextOverflow wrapMode = TextOverflow.WordWrap;
		this.owner = owner;
		/* type */ParseUtils.getTrimmedString(atts, "type", "");
		// Drops the first character of the name, so ".btn" becomes "btn", and an absent attribute
		// yields an empty name.
		String nameAttr = ParseUtils.getTrimmedString(atts, "name", ".").substring(1);
		int ix = nameAttr.indexOf("[state='");
		// A suffix like "[state='2']" is split off. For "btn[state='2']", ix is 3, the digits
		// start at 11 and end before the quote at 12, giving stateIndex 2 and name "btn".
		if (ix != -1) {
			int oix = ix + 8;

			String ixStr = nameAttr.substring(oix,
					nameAttr.indexOf('\'', oix));
			stateIndex = TextUtils.parseInt(ixStr);
			name = nameAttr.substring(0, ix);

		} else {
			stateIndex = -1;
			name = nameAttr;

		}
		// Registration happens in the constructor, before any properties are parsed.
		owner.addTheme(name, this);
	}

	public void release() {
		owner = null;
	}

	@Override
	public void setCData(String tag) {
		int len = tag.length();
		TextRange scanner = new TextRange(0, len);
		TextRange declaration = new TextRange(), colon = new TextRange(),
				propNameRange = new TextRange(), propValueRange = new TextRange();
		TextRange urlRange = new TextRange();

		// Only text up to the last ';' is read, so a final declaration without a trailing
		// semicolon is dropped. Declarations shorter than two characters are skipped.
		while (scanner.remaining > 0 && scanner.position < len) {
			int pos = tag.indexOf(';', scanner.position);
			if (pos != -1) {
				// The range length stops one character before the ';': for "color:red;" it is 8,
				// and the value range below adds that character back.
				declaration.setRange(scanner.position, pos - scanner.position
						- 1);
				scanner.position = pos + 1;
				scanner.remaining = len - (pos + 1);
				if (declaration.remaining < 2)
					continue;
			} else
				break;
			boolean hasColon;
			if (tag != null) {
				if (declaration.position == -1) {
					colon.position = -1;
				} else {
					colon.position = tag.indexOf(':', declaration.position);
				}
				// A colon outside the declaration range means there is no name/value pair, and the
				// declaration is skipped.
				if (colon.position == -1
						|| colon.position >= declaration.position
								+ declaration.remaining) {
					colon.position = -1;
					colon.remaining = 0;
					hasColon = false;
				} else {
					colon.remaining = 1;
					hasColon = true;
				}
			} else {
				colon.position = -1;
				colon.remaining = 0;
				hasColon = false;
			}
			if (!hasColon)
				continue;
			propNameRange.setRange(declaration.position, colon.position
					- declaration.position);
			propNameRange.skipWhitespace(tag);
			// With the colon at 5, the value starts at 6 with length 8 - 5 = 3, giving "red" up to
			// the semicolon.
			propValueRange.setRange(colon.position + 1, declaration.remaining
					- (colon.position - declaration.position));
			propValueRange.skipWhitespace(tag);
			String propName = tag.substring(propNameRange.position,
					propNameRange.position + propNameRange.remaining);
			String propValue = tag.substring(propValueRange.position,
					propValueRange.position + propValueRange.remaining);
			urlRange.position = propValue.indexOf("url(");
			if (urlRange.position == -1) {
				urlRange.position = -1;
				urlRange.remaining = 0;
			} else {
				urlRange.remaining = "url(".length();
			}
			if (urlRange.position == -1) {
				// properties is never cleared, so repeated setCData calls merge, and later keys
				// overwrite earlier ones.
				properties.put(propName, propValue);
			} else {
				// For "url(bg.png)" the stored value becomes "bg.png", cut at the last ')';
				// without a ')' the whole value is kept.
				int start = urlRange.position + urlRange.remaining;
				int end = propValue.lastIndexOf(')');
				if (end == -1) {
					properties.put(propName, propValue);
				} else {
					properties.put(propName, propValue.substring(start, end));
				}
			}

		}

		// setCData needs the owner for its context, so it must not run after release.
		Context context = owner.getContext();
		final float scale = UiResources.getDensity(context);

		String family = properties.get("font-family");
		if (family != null) {
			int familyLength = family.length();
			// Single quotes around a family name are stripped, so "'Sans'" becomes "Sans". An
			// empty family falls back to the device default text appearance.
			if (familyLength > 2 && family.charAt(0) == '\''
					&& family.charAt(familyLength - 1) == '\'') {
				family = family.substring(1, familyLength - 1);
			}
		} else {
			family = "";
		}
		if (family.isEmpty()) {
			TypedArray ta = context
					.obtainStyledAttributes(
							android.R.style.TextAppearance_DeviceDefault,
							new int[] { android.R.attr.fontFamily });
			if (ta != null) {
				family = ta.getString(0);
			}
		}

		// font-name is unquoted the same way, then passed with the family, weight and style to
		// createTypeface.
		String specificName = properties.get("font-name");
		if (specificName != null) {
			int nameLength = specificName.length();
			if (nameLength > 2 && specificName.charAt(0) == '\''
					&& specificName.charAt(nameLength - 1) == '\'') {
				specificName = specificName.substring(1, nameLength - 1);
			}
		}
		typeface = StyleUtils.createTypeface(specificName, family,
				properties.get("font-weight"), properties.get("font-style"));

		String tSize = properties.get("font-size");
		if (tSize != null && !tSize.isEmpty()) {
			textSize = (float) TextUtils.parseDouble(tSize);
		}
		// When font-size is absent or not positive, the device default text size is used. A size
		// kept from an earlier setCData call also counts as present.
		if (textSize <= 0f) {
			final TypedArray ta = context.obtainStyledAttributes(
					android.R.style.TextAppearance_DeviceDefault,
					new int[] { android.R.attr.textSize });
			if (ta != null) {
				textSize = ta.getDimension(0, -1f);
				ta.recycle();
			}
		}
		// Dividing and then multiplying by the density leaves a positive size unchanged but makes
		// the 10 fallback density-independent: at density 2 a missing size becomes 20.
		textSize /= scale;
		if (textSize <= 0f) {
			textSize = 10f;
		}
		textSize *= scale;

		String color = properties.get("color");
		textColor = StyleUtils.parseColor(context, color, Color.WHITE);
		String backColor = properties.get("background-color");
		String alphaString = properties.get("opacity");
		// Opacity is applied only to the background color, through withAlpha.
		if (alphaString != null) {
			float f = (float) TextUtils.parseDouble(alphaString);
			int bcol = StyleUtils.parseColor(context, backColor,
					Color.TRANSPARENT);
			backgroundColor = StyleUtils.withAlpha(bcol, f);
		} else {
			backgroundColor = StyleUtils.parseColor(context, backColor,
					Color.TRANSPARENT);
		}

		String borderString = properties.get("border-color");
		borderColor = StyleUtils.parseColor(context, borderString,
				Color.TRANSPARENT);
		textShadow = StyleUtils.parseShadow(context, properties.get("text-shadow"));
		String alignAtt = properties.get("text-align");
		textAlign = StyleUtils.parseAlign(alignAtt);
		StyleUtils.parseWrapMode(properties.get("wrap"));
		padding = StyleUtils.parsePadding(properties.get("padding"));
		verticalAlign = StyleUtils.parseVerticalAlign(properties.get("vertical-align"));
		String bgRep = properties.get("background-repeat");
		if (bgRep != null && !bgRep.isEmpty()) {
			if (bgRep.equals("repeat")) {
				backgroundRepeat = BackgroundRepeat.REPEAT;
			} else if (bgRep.equals("repeat-x")) {
				backgroundRepeat = BackgroundRepeat.REPEAT_X;
			} else if (bgRep.equals("repeat-y")) {
				backgroundRepeat = BackgroundRepeat.REPEAT_Y;
			}
		}
		// Only an offset shadow with no blur sets hasShadow. A blurred offset shadow is drawn
		// through the paint's shadow layer in getTextPaint instead.
		if (textShadow != null && (textShadow.dx != 0 || textShadow.dy != 0)) {
			if (textShadow.blur == 0f) {
				hasShadow = true;
			}
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public String getName() {
		return name;
	}

	/** negative value if no index */
	public int getStateIndex() {
		return stateIndex;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	/** may be null */
	public String getBackgroundImageUrl() {
		return properties.get("background-image");
	}

	public Bitmap getBackgroundImage(Element sender) {
		Bitmap backgroundImage = cachedBackgroundImage != null ? cachedBackgroundImage
				.get() : null;
		// On a cache miss the image is loaded through the owner. After release nothing loads, and
		// a failed load clears the cache so the next call tries again.
		if (backgroundImage == null) {
			String backImage = getBackgroundImageUrl();
			if (backImage != null && !backImage.isEmpty()) {
				if (owner != null) {
					backgroundImage = owner.loadBitmap(backImage, true, sender);
				}
				if (backgroundImage != null) {
					cachedBackgroundImage = new SoftReference<Bitmap>(
							backgroundImage);
				} else {
					cachedBackgroundImage = null;
				}
			}
		}
		return backgroundImage;
	}

	/**
	 * Returns null when there is no background image. host must also be a View, because it becomes
	 * the drawable's callback.
	 */
	public Drawable createBackground(ElementHost host, Rect space) {
		Bitmap backgroundImage = getBackgroundImage(host.getElement());
		BitmapDrawable bgDrawable = null;
		if (backgroundImage != null) {
			bgDrawable = new BitmapDrawable(backgroundImage);
			bgDrawable.setCallback((View) host);
			bgDrawable.setFilterBitmap(true);
			bgDrawable.setAntiAlias(true);

			// NONE leaves the drawable's default tile mode. REPEAT_X repeats horizontally and
			// clamps vertically, and REPEAT_Y does the reverse.
			switch (backgroundRepeat) {
			case REPEAT:
				bgDrawable.setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
				break;
			case REPEAT_X:
				bgDrawable.setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.CLAMP);
				break;
			case REPEAT_Y:
				bgDrawable.setTileModeXY(Shader.TileMode.CLAMP,
						Shader.TileMode.REPEAT);
				break;
			default:
				break;
			}
			bgDrawable.setBounds(space);
		}

		return bgDrawable;
	}

	/** may be null */
	public String getBorderImageUrl() {
		return properties.get("-webkit-border-image");
	}

	/** may be null */
	public Bitmap getBorderImage(Element sender) {
		Bitmap borderImage = cachedBorderImage != null ? cachedBorderImage
				.get() : null;
		if (borderImage == null) {
			String borderImageUrl = getBorderImageUrl();
			if (borderImageUrl != null && !borderImageUrl.isEmpty()) {
				if (owner != null) {
					borderImage = owner.loadBitmap(borderImageUrl, true, sender);
				}
				if (borderImage != null) {
					cachedBorderImage = new SoftReference<Bitmap>(borderImage);
				} else {
					cachedBorderImage = null;
				}
			}
		}
		return borderImage;
	}

	public Rect getPadding() {
		return padding;
	}

	public Typeface getTypeface() {
		// Falls back to the default typeface when none has been created, and stores it for later
		// calls.
		if (typeface == null) {
			typeface = Typeface.DEFAULT;

		}
		return typeface;
	}

	public float getTextSize() {
		// Scaled through the owner while one is set; after release the stored size is returned as
		// is.
		return owner == null ? textSize : owner.scaleFloat(textSize);
	}

	public int getTextColor() {
		return textColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public TextShadow getTextShadow() {
		return textShadow;
	}

	/**
	 * Combines horizontal and vertical alignment, so CENTER with Bottom gives CENTER_HORIZONTAL |
	 * BOTTOM.
	 */
	public int getGravity() {
		int gravity = 0;
		switch (textAlign) {
		case LEFT:
			gravity = Gravity.LEFT;
			break;
		case CENTER:
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case RIGHT:
			gravity = Gravity.RIGHT;
			break;
		}
		switch (verticalAlign) {
		case Top:
			gravity |= Gravity.TOP;
			break;
		case Center:
			gravity |= Gravity.CENTER_VERTICAL;
			break;
		case Bottom:
			gravity |= Gravity.BOTTOM;
			break;
		}
		return gravity;
	}

	public Layout.Alignment getLayoutAlignment() {
		switch (textAlign) {
		case CENTER:
			return Layout.Alignment.ALIGN_CENTER;
		case RIGHT:
			// Right alignment maps to ALIGN_OPPOSITE, which is the right edge for left-to-right
			// text.
			return Layout.Alignment.ALIGN_OPPOSITE;
		default:
			return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	public StyleUtils.VerticalAlign getVerticalAlign() {
		return verticalAlign;
	}

	/** shares the same object per style, don't change it externally */
	public TextPaint getTextPaint() {
		// Built once from the current fields, so later setCData calls do not change an existing
		// paint. The first call needs an owner.
		if (textPaint == null) {
			textPaint = new TextPaint(owner.getDefaultPaint());
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);

			textPaint.setTypeface(getTypeface());
			textPaint.setTextSize(owner.scaleFloat(textSize));
			String style = properties.get("font-style");
			if (style != null) {
				if (style.equalsIgnoreCase("oblique")) {
					// Oblique style is simulated with a negative horizontal skew of 0.25.
					textPaint.setTextSkewX(-0.25f);
				}
			}
			// The shadow layer is set only for a blurred shadow with a nonzero offset, the case
			// that hasShadow leaves out.
			if (textShadow != null && textShadow.blur != 0f) {
				if (textShadow.dx != 0 || textShadow.dy != 0) {
					textPaint.setShadowLayer(owner.scaleFloat(textShadow.blur),
							owner.scalePixels(textShadow.dx), owner.scalePixels(textShadow.dy),
							textShadow.color);
				}
			}
		}

		return textPaint;
	}

	public boolean hasShadowEffect() {
		return hasShadow;
	}

	public void collectResources(Set<String> imgResources) {
		// The resolved flag makes this run once per style: later calls add nothing, even to a
		// different set. Only null URLs are skipped; empty ones are added.
		if (!resolved) {
			String bgImageUrl = getBackgroundImageUrl();
			if (bgImageUrl != null) {
				imgResources.add(bgImageUrl);
			}
			String borderImage = getBorderImageUrl();
			if (borderImage != null) {
				imgResources.add(borderImage);
			}

			resolved = true;
		}
	}

	public final GuiEngine getOwner() {
		return owner;
	}

	public boolean isResolved() {
		return resolved;
	}
}
