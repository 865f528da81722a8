/*
 * Resolves colour names through StyleUtils.parseColor on the Robolectric application's context. It
 * checks lower and capitalised names, two colours whose resources are listed out of order, and
 * that an unknown name answers the given default unchanged.
 */
package com.braririx.droidviewer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleUtilsTest {
	@Test
	public void namedColoursResolveThroughColorResources() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(Color.RED, StyleUtils.parseColor(context, "red", 0));
		assertEquals(0xFF000080, StyleUtils.parseColor(context, "Navy", 0));
		// green and gray are pinned to ids out of declaration order
		assertEquals(0xFF008000, StyleUtils.parseColor(context, "green", 0));
		assertEquals(0xFF808080, StyleUtils.parseColor(context, "gray", 0));
		// The third argument comes back as is when the name matches no colour.
		assertEquals(0x12345678, StyleUtils.parseColor(context, "notacolour", 0x12345678));
	}
}
