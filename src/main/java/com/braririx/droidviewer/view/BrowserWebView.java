/*
 * A WebView subclass that adds nothing and has only the Context constructor, so layout inflation
 * cannot create it.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that a BrowserView shows its page in.
 */
public final class BrowserWebView extends WebView {
	public BrowserWebView(Context context) {
		super(context);
	}
}
