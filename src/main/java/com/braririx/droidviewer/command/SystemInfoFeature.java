/*
 * Element with a fixed join name that answers a remote system with device details. The constructor
 * stores the name and attaches the element, and incoming property changes are ignored. handleEvent
 * sends the app version string for "d10001" or the Android ID for "d10002"; subclasses call the
 * same two send methods directly. Both senders return without sending when the page or the
 * broadcaster is missing.
 */
package com.braririx.droidviewer.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;

import java.util.Locale;
import java.util.Map;

public class SystemInfoFeature extends Element {
	public SystemInfoFeature(GuiEngine page, String joinName) {
		super(page, "e");
		// Set before attach() so the name is already there when attach runs.
		this.cachedName = joinName;
		attach();
	}

	@Override
	public final String getJoinName() {
		return cachedName;
	}

	@Override
	public final void setProp(String key, String value) { }

	@Override
	protected final void applyProps(Map<String, Object> props) { }

	public void handleEvent(String name, /* Nullable */ RemoteSystem broadcaster) {
		if (cachedName.equals("d10001")) {
			sendVersionInfo(broadcaster);
		} else if (cachedName.equals("d10002")) {
			sendAndroidId(broadcaster);
		}
	}

	protected final void sendVersionInfo(RemoteSystem broadcaster) {
		if (page == null || broadcaster == null) { return; }
		Context app = page.getContext();
		PackageManager pkg = app.getPackageManager();

		// Any failure while reading the package info or sending drops the version report silently.
		try {
			PackageInfo info = pkg.getPackageInfo(app.getPackageName(), 0);

			// A versionName of "2.1" and a versionCode of 40 give "v2.1 build 40", sent under
			// "s10001".
			String s = String.format((Locale) null, "v%s build %d", info.versionName, info.versionCode);
			broadcaster.getDataChannel().sendKeyValue("s10001", s);
		} catch (Exception ignored) {
		}
	}

	protected final void sendAndroidId(RemoteSystem broadcaster) {
		if (page == null || broadcaster == null) { return; }
		ControlMessage message = broadcaster.getDataChannel();
		// With no data channel the ID is simply not sent.
		if (message != null) {
			String androidId = Settings.Secure.getString(page.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			message.sendKeyValue("s10002", androidId);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public final String getType() {
		return "SystemFeature";
	}
}
