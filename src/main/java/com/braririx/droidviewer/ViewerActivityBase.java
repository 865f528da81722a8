/*
 * Hosts a GUI that ProjectService loads, keeping the service, the window and user input connected
 * over the activity's life. onCreate starts the service; onStart builds a service intent whose
 * guiSettings bundle comes from shared preferences plus optional overrides, then binds. Once
 * bound, the activity registers its static EventBus listeners, which open GUIs, show settings and
 * restart the screen-on timer, and onStop unregisters them and unbinds. Menu items and touch
 * events are forwarded to the service's current GuiEngine. Subclasses supply the fallback GUI Uri
 * and may supply an inject script or refuse remote debugging.
 */
package com.braririx.droidviewer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.gesture.GestureDispatcher;
import com.braririx.droidviewer.prefs.ViewerPrefsActivity;
import com.braririx.droidviewer.prefs.ViewerPrefsActivity_v2;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.pelravel.smartcontrols.R;

import java.util.Map;

/**
 * Base class for activities which show GUIs
 */
public abstract class ViewerActivityBase extends Activity {
	/**
	 * Non-null only between onServiceConnected and disconnection, onStop or onDestroy; every user
	 * of it checks for null first.
	 */
	private ProjectService projectService;
	private boolean serviceBound;
	/**
	 * Set by onUserLeaveHint and cleared in onStart and onResume, so onPause pauses the service
	 * only when the user is leaving.
	 */
	private boolean userLeaving;

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ProjectService.LocalBinder localBinder = (ProjectService.LocalBinder)binder;
			// Listeners and the screen-on timer are set up only on connection, so none of the
			// events below is handled before binding.
			if(localBinder != null) {
				projectService = localBinder.getService();
				projectService.setViewerActivity(ViewerActivityBase.this);
				EventBus.register("openGuiURL", null, ViewerActivityBase.this, openGuiListener);
				EventBus.register("buttonHREFWasPressed", null, ViewerActivityBase.this, openGuiListener);
				EventBus.register("openSettings", null, ViewerActivityBase.this, openSettingsListener);
				EventBus.register("appIsInUse", null, ViewerActivityBase.this, appInUseListener);
				keepScreenOn();
				serviceBound = true;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			EventBus.unregister("openGuiURL", ViewerActivityBase.this);
			EventBus.unregister("buttonHREFWasPressed", ViewerActivityBase.this);
			EventBus.unregister("openSettings", ViewerActivityBase.this);
			EventBus.unregister("appIsInUse", ViewerActivityBase.this);
			if(projectService != null) {
				projectService.setViewerActivity(null);
				projectService = null;
			}
			serviceBound = false;
		}
	};

	/**
	 * Static listener of openGuiURL and buttonHREFWasPressed; the activity is the event source. The
	 * request is ignored while no service is bound.
	 */
	private static final EventTask openGuiListener = new EventTask() {
		// guiSettings is removed from the new intent, so prepareGuiIntent builds a fresh bundle
		// from preferences with the event's Settings map laid over it; that map being present also
		// keeps addedAtLaunch unset. forceLoad is set here, but the reload flags stay as
		// preferences and the map give them.
		public void run() {
			final ViewerActivityBase activity = (ViewerActivityBase)getEvent().getSource();
			final ProjectService service = activity.projectService;
			if(service != null) {
				final Map<String, Object> guiProps = getEvent().getExtras();
				// A cf:// button link (buttonHREFWasPressed) opens its buttonURL.
				final Uri uri = guiProps.containsKey("buttonURL") ? Uri.parse((String)guiProps.get("buttonURL")) : (Uri)guiProps.get("Uri");
				final PropertyMap guiSettings = (PropertyMap)guiProps.get("Settings");
				final Intent currentIntent = activity.getIntent();
				final Intent intent = new Intent(activity, ProjectService.class);
				intent.fillIn(currentIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES);
				intent.setDataAndType(uri, "vnd.braririx/gui");
				intent.putExtra("forceLoad", true);
				intent.removeExtra("guiSettings");
				activity.prepareGuiIntent(intent, false, guiSettings);
				service.handleIntent(intent);
			}
		}
	};

	private static final EventTask openSettingsListener = new EventTask() {
		public void run() {
			final ViewerActivityBase activity = (ViewerActivityBase)getEvent().getSource();
			activity.startActivity(activity.createPrefsIntent());
		}
	};

	/** Each use of the app starts the auto-lock count again. */
	private static final EventTask appInUseListener = new EventTask() {
		public void run() {
			((ViewerActivityBase)getEvent().getSource()).keepScreenOn();
		}
	};

	/**
	 * Only clears the keep-screen-on flag, handing screen timeout back to the device.
	 */
	private final Runnable autolock = new Runnable() {
		public void run() {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	};

	/**
	 * While the GUI settings' autolockTimeout (seconds) is above 0, keeps the screen on until that
	 * long passes without use; 0 leaves the device's own setting.
	 */
	private void keepScreenOn() {
		final Bundle settings = getIntent().getBundleExtra("guiSettings");
		final int timeout = settings == null ? 0 : settings.getInt("autolockTimeout");
		if(timeout > 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().getDecorView().removeCallbacks(autolock);
			// The multiplication is done in long, so a timeout of 30 gives a 30000 ms delay. The
			// earlier removeCallbacks cancels the pending clear, so only the last use starts the
			// count.
			getWindow().getDecorView().postDelayed(autolock, timeout * 1000L);
		}
	}

	public ViewerActivityBase() {
		// Nothing to do
	}

	/**
	 * @suppress
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.init();
		Intent intent = new Intent(this, ProjectService.class);
		startService(intent);
		setContentView(R.layout.main);
	}

	/**
	 * @suppress
	 */
	private void prepareGuiIntent(Intent intent, boolean force, PropertyMap props) {
		// A null type is replaced with the GUI type before the check below; intents carrying any
		// other type are left as they are.
		if(intent.getType() == null) {
			intent.setDataAndType(intent.getData(), "vnd.braririx/gui");
		}
		if(intent.getType().equals("vnd.braririx/gui")) {
			final Bundle bundle = new Bundle(16);
			final SharedPreferences sharedPref;
			// Honeycomb and later read a named private preferences file, older systems the default
			// one, matching the two settings activities chosen in createPrefsIntent.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sharedPref = getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE);
			} else {
				sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			}
			bundle.putString("gui_password", sharedPref.getString("gui_password", ""));
			bundle.putString("gui_url", sharedPref.getString("gui_url", ""));
			bundle.putBoolean("discard_caches", sharedPref.getBoolean("discard_caches", false));
			bundle.putBoolean("reloadGUI", sharedPref.getBoolean("reloadGUI", false));
			bundle.putBoolean("reloadAssets", sharedPref.getBoolean("reloadAssets", false));
			bundle.putBoolean("rememberLastPage", sharedPref.getBoolean("rememberLastPage", false));
			bundle.putBoolean("preload", sharedPref.getBoolean("preload", false));
			bundle.putBoolean("showCacheLoad", sharedPref.getBoolean("showCacheLoad", false));
			bundle.putBoolean("buttonPressSound", sharedPref.getBoolean("buttonPressSound", false));
			// The number preferences are kept as strings, so they are parsed here; each defaults
			// to "0".
			bundle.putInt("autolockTimeout", TextUtils.parseInt(sharedPref.getString("autolockTimeout", "0")));
			bundle.putBoolean("allowBackgroundNetworking", sharedPref.getBoolean("allowBackgroundNetworking", false));
			bundle.putInt("backgroundNetworkingTimeout", TextUtils.parseInt(sharedPref.getString("backgroundNetworkingTimeout", "0")));
			bundle.putBoolean("remoteDebugging", sharedPref.getBoolean("remoteDebugging", false));
			bundle.putInt("remoteDebuggingPort", TextUtils.parseInt(sharedPref.getString("remoteDebuggingPort", "0")));
			// A forced load overrides both reload preferences, so the GUI and its assets are
			// fetched whatever the user chose.
			if(force) {
				intent.putExtra("forceLoad", true);
				bundle.putBoolean("reloadGUI", true);
				bundle.putBoolean("reloadAssets", true);
			}

			final Pair<Integer,String> injectScript = getInjectScript();
			if(injectScript != null) {
				bundle.putInt("injectScriptResource", injectScript.first);
				bundle.putString("injectScriptName", injectScript.second);
			}

			// Overrides are applied after preferences and force, so a key in props wins; any value
			// that is neither a String nor a Boolean is cast to Integer, and any other type throws
			// ClassCastException.
			if(props != null) {
				for(Map.Entry<String,Object> entry : props.entrySet()) {
					final String property = entry.getKey();
					final Object value = entry.getValue();
					if(value instanceof String) {
						bundle.putString(property, (String)value);
					} else if(value instanceof Boolean) {
						bundle.putBoolean(property, (Boolean)value);
					} else {
						bundle.putInt(property, (Integer)value);
					}
				}
			}
			// Data already on the intent is kept; otherwise the gui_url preference is used, and an
			// empty value or a parse exception falls back to the subclass's default Uri.
			if(intent.getData() == null) {
				final String uri = bundle.getString("gui_url");
				if(uri != null && !uri.isEmpty()) {
					try {
						intent.setData(Uri.parse(uri));
					} catch(Exception ex) {
						intent.setData(getDefaultUri());
					}
				} else {
					intent.setData(getDefaultUri());
				}
			}

			// An existing guiSettings bundle is reused, so none of the values built above reach
			// it, but remoteDebugging is still turned off there when the subclass disallows it.
			if(!intent.hasExtra("guiSettings")) {
				if(props == null) {
					// No explicit settings given, mark as added at launch
					bundle.putBoolean("addedAtLaunch", true);
				}
				if(!allowsRemoteDebugging()) {
					bundle.putBoolean("remoteDebugging", false);
				}
				intent.putExtra("guiSettings", bundle);
			} else {
				if(!allowsRemoteDebugging()) {
					Bundle settings = intent.getBundleExtra("guiSettings");
					if(settings != null) {
						settings.putBoolean("remoteDebugging", false);
					}
				}
			}
		}
	}

	/**
	 * @suppress
	 */
	protected void onStart() {
		userLeaving = false;
		super.onStart();
		final Intent currentIntent = getIntent();
		final Intent intent = new Intent(this, ProjectService.class);
		// Only action, data and categories are copied, so the component stays ProjectService; the
		// guiSettings extra checked below arrives through a separate fill-in check.
		intent.fillIn(currentIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA | Intent.FILL_IN_CATEGORIES);
		final Bundle settings = intent.getBundleExtra("guiSettings");
		if(settings != null) {
			if(settings.getBoolean("addedAtLaunch")) {
				intent.removeExtra("guiSettings");
			}
		}
		prepareGuiIntent(intent, false, null);
		setIntent(intent);
		// Flags of 0 bind without creating the service; it already runs because onCreate started
		// it.
		bindService(intent, serviceConnection, 0);
	}

	/**
	 * @suppress
	 */
	protected void onPause() {
		if(projectService != null) {
			// Pausing only on a user-initiated leave keeps the service running through
			// interruptions such as a dialog or an incoming screen.
			if(userLeaving) {
				projectService.pause();
			}
		}
		super.onPause();
	}

	/**
	 * @suppress
	 */
	protected void onResume() {
		if(projectService != null) {
			projectService.resume();
		}
		userLeaving = false;
		super.onResume();
	}

	/**
	 * @suppress
	 */
	protected void onStop() {
		// Unregistering by target removes all four bus registrations at once, even if
		// onServiceDisconnected never ran.
		EventBus.unregisterTarget(this);
		if(projectService != null) {
			projectService.setViewerActivity(null);
			// Replacing the content with an empty View drops this activity's view hierarchy.
			setContentView(new View(this));
		}
		// serviceBound is set only after a successful connection, so unbindService is called only
		// after onServiceConnected has run.
		if(serviceBound) {
			unbindService(serviceConnection);
		}
		super.onStop();
	}

	/**
	 * @suppress
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(projectService != null) {
			projectService.setViewerActivity(null);
			setContentView(new View(this));
		}
	}

	/**
	 * @suppress
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * @suppress
	 */
	protected void onUserLeaveHint() {
		userLeaving = true;
		super.onUserLeaveHint();
	}

	/**
	 * @suppress
	 */
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * @suppress
	 */
	public Pair<Integer,String> getInjectScript() {
		return null;
	}

	/**
	 * Determine whether or not to allow remote debugging<br>
	 * By default, remote debugging is allowed. Subclasses can
	 * return false to disallow remote debugging.
	 * @return Flag
	 */
	public boolean allowsRemoteDebugging() {
		return true;
	}

	/**
	 * Does nothing
	 */
	public static void doNothing() {
		// Nothing to do
	}

	/**
	 * @suppress
	 */
	private Intent createPrefsIntent() {
		final Intent intent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent(this, ViewerPrefsActivity.class);
		} else {
			intent = new Intent(this, ViewerPrefsActivity_v2.class);
		}
		return intent;
	}

	private MenuItem settingsItem;
	private MenuItem reloadItem;
	private MenuItem previousPageItem;
	private MenuItem currentPageItem;

	/**
	 * @suppress
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		settingsItem = menu.add(getString(UiResources.settingsMenuItem));
		reloadItem = menu.add(getString(UiResources.reloadGuiMenuItem));
		previousPageItem = menu.add(getString(UiResources.previousPageMenuItem));
		currentPageItem = menu.add(getString(UiResources.startPageMenuItem));
		return true;
	}

	/**
	 * @suppress
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if(item != null) {
			// Items that carry their own intent skip the handling below and go straight to the
			// superclass.
			if(item.getIntent() == null) {
				if(item == settingsItem) {
					startActivity(createPrefsIntent());
				} else if(item == reloadItem) {
					if(projectService != null) {
						// Copies the current intent, so the GUI Uri prepared in onStart is kept
						// for the reload.
						final Intent intent = new Intent(getIntent());
						// force sets both reload flags and forceLoad, so the GUI and its assets
						// are reloaded regardless of preferences. The settings bundle that onStart
						// added is removed, else prepareGuiIntent would keep it without the flags.
						intent.removeExtra("guiSettings");
						prepareGuiIntent(intent, true, PropertyMap.of(true, "reloadGUI", true, "reloadAssets"));
						intent.putExtra("forceLoad", true);
						projectService.handleIntent(intent);
						// Returns early, so a handled reload never reaches the superclass; without
						// a service it falls through like other items.
						return true;
					}
				} else if(item == previousPageItem) {
					// The page name "return" is passed as the target page.
					EventBus.post("flipToPage", "return", null);
				} else if(item == currentPageItem) {
					if(projectService != null) {
						final GuiEngine engine = projectService.getCurrentGui();
						if(engine != null) {
							EventBus.post("flipToPage", engine.getCurrentPage(), null);
						}
					}
				}
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * @suppress
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * @suppress
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;
		if(projectService != null) {
			final GuiEngine guiEngine = projectService.getCurrentGui();
			if(guiEngine != null) {
				final GestureDispatcher gestureStorage = guiEngine.getGestureDispatcher();
				// Tracking is enabled on ACTION_DOWN before the views see the event and disabled
				// just after, so gesture tracking is on only while the views handle each down.
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					gestureStorage.setTrackingEnabled(true);
				}
				final float initialX = event.getX();
				final float initialY = event.getY();
				handled |= super.dispatchTouchEvent(event);
				gestureStorage.setTrackingEnabled(false);
				// Puts back the coordinates the activity received, in case view dispatch changed
				// them, before the gesture dispatcher reads the event.
				event.setLocation(initialX, initialY);
				// The event counts as handled if either the views or the gesture dispatcher
				// consumed it.
				handled |= gestureStorage.dispatchEvent(event);
			} else {
				handled = super.dispatchTouchEvent(event);
			}
		} else {
			handled = super.dispatchTouchEvent(event);
		}
		return handled;
	}

	/**
	 * @suppress
	 */
	protected abstract Uri getDefaultUri();
}
