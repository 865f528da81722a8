/*
 * Text label element, built either by copying another label or from parsed XML attributes. Both
 * non-copy constructors start it hidden, and only the attribute constructor can turn on word
 * wrapping.
 */
package com.braririx.droidviewer.element;

import android.graphics.Rect;
import com.braririx.droidviewer.util.ParseUtils;

import org.xml.sax.Attributes;

import com.braririx.droidviewer.util.StyleUtils;
import com.braririx.droidviewer.util.TextOverflow;

public class Label extends Element {

	private boolean wrapText;

	public Label(Label other) {
		super(other);
		wrapText = other.wrapText;
	}

	public Label(Rect frame, int joinNumber, TextStyle theme, GuiEngine eng) {
		super( "s", joinNumber, theme, eng);
		wrapText = false;
		visible = false;
	}

	public Label(Attributes atts, GuiEngine eng, boolean resolve) {
		super(atts, eng, "s", resolve);
		String wrapAtt = ParseUtils.getTrimmedString(atts, "wrap", null);
		// Wrapping is on only when the "wrap" attribute parses to WordWrap. An absent attribute
		// passes null to the parser.
		wrapText = StyleUtils.parseWrapMode(wrapAtt) == TextOverflow.WordWrap;
		visible = false;
	}

	@Override
	public final Element copy() {
		return new Label(this);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public final void setText(String text) {
		// A null text is ignored, so the label keeps its previous value.
		if (text != null) {
			this.value = text;
		}
	}

	@Override
	public final String getType() {
		return "Label";
	}

	public final boolean isWrapText() {
		return wrapText;
	}

}
