/*
 * Starts GUIs of themed labels whose text holds double-brace formulas and reads back the text each
 * LabelView laid out, through its private cachedLayout field; TextUtils.parseDouble is also called
 * directly. Each label test draws the whole window into a screenshot before the layouts are read.
 */
package com.braririx.droidviewer.util;

import static org.junit.Assert.assertEquals;

import android.text.Layout;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.view.LabelView;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Math in text: a label's text holds a token and a formula and shows the computed value; a
 * malformed formula stays as written and the page goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaTest extends AppTestBase {
	@Test
	public void labelShowsTheComputedValue() throws Exception {
		media = new LocalMedia();
		host = AppHost.start(media.gui("<theme name=\".t\"><![CDATA[color:#FFFFFF; font-size:20;]]></theme>",
				"<txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"50\" t=\"t\">20</txt>"
				+ "<txt j=\"5\" x=\"0\" y=\"100\" w=\"300\" h=\"50\" t=\"t\">{{2*(3}}</txt>"
				+ "<txt j=\"6\" x=\"0\" y=\"200\" w=\"300\" h=\"50\" t=\"t\">{{[@s1]*2+1}} W</txt>"));
		host.screenshot(new File(System.getProperty("java.io.tmpdir"), "formula.png"));
		// Texts come in drawing order. The first label is a plain 20, and the unclosed parenthesis
		// leaves {{2*(3}} as written. The third is 41 W: [@s1] reads the first label's value 20,
		// so 20*2+1 is 41, and the text after the braces is kept.
		assertEquals("[20, {{2*(3}}, 41 W]", drawnTexts().toString());
	}

	/** A hex format writes a result above 2^31 in full: 3000000000 is b2d05e00. */
	@Test
	public void hexFormatWritesALargeResult() throws Exception {
		media = new LocalMedia();
		host = AppHost.start(media.gui("<theme name=\".t\"><![CDATA[font-size:20;]]></theme>",
				"<txt j=\"1\" x=\"0\" y=\"0\" w=\"300\" h=\"50\" t=\"t\">{{3000000000:hs}}</txt>"));
		host.screenshot(new File(System.getProperty("java.io.tmpdir"), "formula.png"));
		assertEquals("[b2d05e00]", drawnTexts().toString());
	}

	/** A number after leading text is read up to the end of the text. */
	@Test
	public void numberAfterLeadingTextIsRead() {
		// A delta of 0 asks for an exact match.
		assertEquals(42.5, TextUtils.parseDouble("Vol 42.5"), 0);
	}

	/**
	 * Reads each label's laid-out text by reflection; a label whose cachedLayout is still null
	 * makes the cast's getText call throw a NullPointerException here.
	 */
	private List<String> drawnTexts() throws Exception {
		Field layout = LabelView.class.getDeclaredField("cachedLayout");
		layout.setAccessible(true);
		List<String> texts = new ArrayList<String>();
		for (LabelView view : host.all(LabelView.class)) {
			texts.add(((Layout) layout.get(view)).getText().toString());
		}
		return texts;
	}
}
