package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import java.net.URL;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Image element whose value is a URL or a local file path.
 */
public final class ImageElement extends Element {
	private String localPath;

	/**
	 * Last non-empty text passed to {@link #setText(String)}. Used as the path
	 * when the value does not give a usable one.
	 */
	private String sourceUrl;

	/**
	 * Inverse of the <code>noCache</code> attribute.
	 */
	private boolean cacheEnabled;

	/**
	 * From the <code>clearOnURLChange</code> attribute.
	 */
	private boolean clearOnUrlChange;

	/**
	 * From the <code>downloadIndicator</code> attribute.
	 */
	private boolean showDownloadIndicator;

	/**
	 * From the <code>refresh</code> attribute.
	 */
	private long refreshInterval;

	public ImageElement(ImageElement src) {
		super(src);
		this.localPath = src.localPath;
		this.sourceUrl = src.sourceUrl;
		this.cacheEnabled = src.cacheEnabled;
		this.clearOnUrlChange = src.clearOnUrlChange;
		this.showDownloadIndicator = src.showDownloadIndicator;
		this.refreshInterval = src.refreshInterval;
	}

	/**
	 * Creates a new image element with theme and frame.
	 * 
	 * @param attribs
	 *            the attributes
	 * @param page
	 *            the page
	 * @param attach
	 *            if {@code true}, attach the element immediately
	 */
	public ImageElement(Attributes attribs, GuiEngine page, boolean attach) {
		super(attribs, page, "s", attach);
		this.cacheEnabled = !ParseUtils.getBoolean(attribs, "noCache", false);
		this.clearOnUrlChange = ParseUtils.getBoolean(attribs, "clearOnURLChange", false);
		this.showDownloadIndicator = ParseUtils.getBoolean(attribs, "downloadIndicator", true);
		this.refreshInterval = ParseUtils.getLong(attribs, "refresh", 0);
	}

	@Override
	public final Element copy() {
		return new ImageElement(this);
	}

	@Override
	public final String toString() {
		return super.toString();
	}

	@Override
	public final String getType() {
		return "Image";
	}

	@Override
	public final void setText(String val) {
		if (val != null && !val.isEmpty()) {
			// sourceUrl is set before setValue so the fallback is already in place when the path
			// is resolved. Empty text is ignored entirely.
			sourceUrl = val;
			setValue(val);
		}
	}

	@Override
	public final void setValue(String val) {
		val = val == null ? "" : val.trim();
		URL url = null;
		if (!val.isEmpty()) {
			if (val.startsWith("http://") || val.startsWith("https://") || val.startsWith("file://")) {
				url = ParseUtils.toUrl(val);
			} else {
				url = ParseUtils.toUrl("file://" + val);
			}
		}
		if (url == null) {
			// url is always null for an empty value, so the path then falls back to the last text
			// given to setText.
			localPath = sourceUrl;
		} else {
			localPath = url.toExternalForm();
			if (localPath == null) {
				localPath = sourceUrl;
			} else if (localPath.startsWith("file://")) {
				if (localPath.length() > 7) {
					localPath = localPath.substring(7);
				} else {
					localPath = sourceUrl;
				}
			}
		}
		// The trimmed value is what gets stored and reported.
		super.setValue(val);
	}

	@Override
	public final void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
		super.collectResources(images, spritesheets, fonts);
		// Only paths of images with caching enabled are collected.
		if (localPath != null && cacheEnabled) {
			images.add(localPath);
		}
	}

	/**
	 * Returns the path to the resource used by this image element: the URL for
	 * web resources, the file path without the <code>file://</code> prefix for
	 * local ones.
	 * 
	 * @return the path or URL
	 */
	public final String getLocalPath() {
		return localPath;
	}

	/**
	 * Returns <code>true</code> if images downloaded will be cached, otherwise <code>false</code>.
	 * 
	 * @return true if cache enabled
	 */
	public final boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public final boolean isClearOnUrlChange() {
		return clearOnUrlChange;
	}

	public final boolean isShowDownloadIndicator() {
		return showDownloadIndicator;
	}

	public final long getRefreshInterval() {
		return refreshInterval;
	}
}
