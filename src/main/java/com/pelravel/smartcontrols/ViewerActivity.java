/*
 * Configures the shared viewer base class for this app: which script it injects, that remote
 * debugging stays off, and which bundled project it opens by default.
 */
package com.pelravel.smartcontrols;

import android.net.Uri;
import android.util.Pair;

import com.braririx.droidviewer.ViewerActivityBase;

public class ViewerActivity extends ViewerActivityBase {

	@Override
	final public Pair<Integer, String> getInjectScript() {
		// Pairs the raw resource id that holds the script with the file name it goes by.
		return new Pair<Integer, String>(R.raw.sbus_store010714, "sbus.store010714.js");
	}


	@Override
	final public boolean allowsRemoteDebugging() {
		return false;
	}


	@Override
	final protected Uri getDefaultUri() {
		// Project bundled as a raw resource, referenced by its resource id
		return Uri.parse("res:" + Integer.toString(R.raw.gui_tablet));
	}
}
