package com.braririx.droidviewer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.braririx.resources.ColorResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleUtilsTest {
	@Test
	public void colourIdsOfColorResourcesHoldTheirColours() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(0xFFFF0000, context.getResources().getColor(ColorResources.red));
		assertEquals(0xFF000080, context.getResources().getColor(ColorResources.navy));
		assertEquals(0xFF008000, context.getResources().getColor(ColorResources.green));
	}
}
