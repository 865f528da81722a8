/*
 * Runs the app under Robolectric as a test host. launch stores the GUI URL in the app's
 * preferences, creates ProjectService, registers its binder so the activity's bindService finds
 * it, and then sets up ViewerActivity. start then runs the main looper until the service has a GUI
 * with a page controller. Tests read and set the GUI through gui(), find views in the activity's
 * window, tap them, choose menu items and draw screenshots. The service must be registered before
 * the activity is set up, and stop() ends both.
 */
package com.pelravel.smartcontrols;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.braririx.droidviewer.ProjectService;
import com.braririx.droidviewer.element.GuiEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part of starting the app: creates ProjectService and ViewerActivity as Android
 * would, binds them, and runs the main looper while the GUI loads.
 */
public final class AppHost {
	/**
	 * Controllers kept for stop(), which drives both through their lifecycle ends.
	 */
	public final ServiceController<ProjectService> service;
	public final ActivityController<ViewerActivity> activity;

	private AppHost(ServiceController<ProjectService> service, ActivityController<ViewerActivity> activity) {
		this.service = service;
		this.activity = activity;
	}

	/** Stores gui_url as the Settings screen does (null keeps the bundled GUI), then starts the app. */
	public static AppHost start(String guiUrl) {
		final AppHost host = launch(guiUrl);
		// Waits up to 20 seconds. The result is not checked, so the host is returned either way
		// and gui() may still have no page then.
		host.waitFor(new Callable<Boolean>() { public Boolean call() {
			GuiEngine gui = host.service.get().getCurrentGui();
			return gui != null && gui.getPageViewController() != null;
		}}, 20000);
		return host;
	}

	/** The preferences that Settings stores and the app reads at its start. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE);
	}

	/** Starts the app as start() does, without waiting for a GUI to be shown. */
	public static AppHost launch(String guiUrl) {
		return launch(guiUrl, null);
	}

	/** As launch(guiUrl), with the intent that starts the activity (null: the launcher's). */
	public static AppHost launch(String guiUrl, Intent launchIntent) {
		Application app = RuntimeEnvironment.getApplication();
		if (guiUrl != null) {
			// commit() writes synchronously, so the value is stored before the service is created.
			prefs().edit().putString("gui_url", guiUrl).commit();
		}
		Intent intent = new Intent(app, ProjectService.class);
		ServiceController<ProjectService> service = Robolectric.buildService(ProjectService.class, intent).create();
		// The binder comes straight from onBind and is registered with the shadow application. The
		// activity's bindService for ProjectService is answered with it, which is why this happens
		// before setup().
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProjectService.class), binder);
		// setup() takes the activity through create, start, resume and visible; a null intent
		// leaves Robolectric to supply one.
		ActivityController<ViewerActivity> activity = Robolectric.buildActivity(ViewerActivity.class, launchIntent).setup();
		return new AppHost(service, activity);
	}

	/** Ends the activity and the service as Android would, so the next test starts afresh. */
	public void stop() {
		// The activity goes down before the service, the reverse of the start order.
		activity.pause().stop().destroy();
		service.destroy();
	}

	public GuiEngine gui() {
		return service.get().getCurrentGui();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public boolean waitFor(Callable<Boolean> condition, long millis) {
		// The deadline is checked only after the condition, so the condition is always tried at
		// least once. With millis 0, for example, it is tried once and then false is returned.
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				// Idling runs every task due on the main looper, so work posted from other threads
				// is done before the condition is read.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return true;
				if (System.currentTimeMillis() > end) return false;
				// The 10 ms pause gives background threads time to post their work.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Exceptions from the condition, and an interrupt during the sleep, come out as
			// RuntimeException, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Lets queued work on the main looper and the service's thread run for a while. */
	public void settle(long millis) {
		// A condition that never holds makes waitFor use the whole period and return false.
		waitFor(new Callable<Boolean>() { public Boolean call() { return false; }}, millis);
	}

	/** The first shown view of that type in the activity's window, or null. */
	public <T extends View> T find(Class<T> type) {
		return find(activity.get().getWindow().getDecorView(), type);
	}

	/** The first shown view of that type under root (root included), or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		for (T view : all(root, type)) {
			// Only a shown view counts, so hidden views of the same type earlier in drawing order
			// are passed over.
			if (view.isShown()) return view;
		}
		return null;
	}

	/** Every view of that type in the activity's window, in drawing order. */
	public <T extends View> List<T> all(Class<T> type) {
		return all(activity.get().getWindow().getDecorView(), type);
	}

	/** Every view of that type under root (root included), in drawing order. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A pre-order walk: a parent comes before its children, and children come in index order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) found.addAll(all(((ViewGroup)root).getChildAt(i), type));
		}
		return found;
	}

	/** Presses and releases the view at its centre as a finger would, through the activity. */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre in window coordinates, which is what the activity's dispatchTouchEvent takes.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release has the same down time and an event time 50 ms later, so the pair reads as
		// one short tap.
		activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Chooses the options menu's item with that title, as the user does. */
	public void select(int title) {
		ViewerActivity activity = this.activity.get();
		// A fresh RoboMenu filled by onCreateOptionsMenu stands in for the opened menu. Every item
		// whose title equals the resource string is selected, not only the first.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(title).equals(item.getTitle().toString())) activity.onOptionsItemSelected(item);
		}
	}

	/** Holds while an alert with that title is showing. */
	public Callable<Boolean> alert(final String title) {
		return new Callable<Boolean>() { public Boolean call() {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the most recently created dialog is checked, so an older dialog with this title
			// no longer counts once another has been shown.
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		}};
	}

	/** Draws the activity's window into a PNG file. */
	public File screenshot(File file) throws Exception {
		View root = activity.get().getWindow().getDecorView();
		// Math.max(1, …) keeps a window that is not laid out yet from asking for a zero-sized
		// bitmap, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Missing parent folders are created; a failed write is thrown to the caller.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
