/*
 * Starts ACRA crash reporting when the app process starts, with each dialog, toast and
 * notification text taken from string resources.
 */
package com.pelravel.smartcontrols;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * In DIALOG mode, ACRA asks the user through a dialog, with a comment prompt, before a report is
 * sent.
 */
@ReportsCrashes(
		formKey = "YOUR_FORM_KEY",
		mode = ReportingInteractionMode.DIALOG,
		resToastText = R.string.crash_toast_text,
		resDialogText = R.string.crash_dialog_text,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogOkToast = R.string.crash_dialog_ok_toast,

		resNotifTickerText = R.string.crash_notif_ticker_text,
		resNotifTitle = R.string.crash_notif_title,
		resNotifText = R.string.crash_notif_text
)
public class SmartControlsApplication extends Application {
	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);

		// Called after ACRA.init, so reporting is already active while the rest of startup runs.
		super.onCreate();
	}
}
