/*
 * Single-screen settings activity that inflates one preference XML directly, with no headers,
 * fragments or custom store name.
 */
package com.braririx.droidviewer.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.braririx.droidviewer.util.UiResources;

public class ViewerPrefsActivity_v2 extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(UiResources.prefsOs2Xml);
	}
	
	
}
