/*
 * Runs the viewer's background service: it turns incoming intents into GUI loads on its own
 * HandlerThread, keeps a pendingGui being loaded beside the currentGui on screen, and swaps them
 * only when the pending one reports success. Pause and resume calls from the activity become
 * applicationPause and applicationResume events. Those events optionally stop the current GUI's
 * systems after a timeout. Failures become alerts through the AlertManager. When remote debugging
 * or script preloading needs it, the service starts a WebServer and acts as its path resolver and
 * WebSocket factory, serving files from the cache directory. onCreate must run before any intent,
 * pause or resume call, because it creates the looper and handler those calls use.
 */
package com.braririx.droidviewer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.braririx.droidviewer.cache.CacheManager;
import com.braririx.droidviewer.core.HostResolver;
import com.braririx.droidviewer.core.NetworkMonitor;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Events;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.nativecode.Bonjour;
import com.braririx.droidviewer.server.WebServer;
import com.braririx.droidviewer.transition.AlertManager;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.util.DevicePropertiesMonitor;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.SystemUtils;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.braririx.droidviewer.websocket.DebugListener;
import com.braririx.droidviewer.websocket.WebSocketSession;
import com.braririx.droidviewer.websocket.RemoteDebugger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as the web server's resolver and request factory, and is registered as a property listener
 * for connectionError on every active remote system of a newly loaded GUI.
 */
public class ProjectService extends Service implements WebServer.Resolver, WebServer.RequestFactory, PropertyChangeListener
{
	/** Singleton instance */
	private static ProjectService instance;
	
	/** GUI that is currently being loaded. This GUI may or may not be visible. */
	GuiEngine pendingGui;

	/** GUI that is currently loaded and rendered */
	GuiEngine currentGui;
	
	/** Remote debug web server */
	WebServer webServer;
	
	/** Handler for executing tasks on the ServiceHandler thread */
	private Looper looper;
	/**
	 * Created in onCreate and set to null in onDestroy; pause, resume and handleIntent dereference
	 * it, so they must only be called between those two.
	 */
	private ServiceHandler handler;
	
	/** Alert manager for displaying alerts */
	final AlertManager alertManager;

	/** True while the application is suspended */
	private boolean suspended;
	
	/** Timestamp of suspend */
	private long suspendStartTime;
	
	/** Controller for the pages shown in the viewer activity */
	PageViewController viewerController;
	
	/** Weak reference to the ViewerActivity */
	private WeakReference<ViewerActivityBase> activityRef;
	
	/** Device configuration and properties change monitor */
	private DevicePropertiesMonitor devicePropertiesMonitor;
	
	/**
	 * Returned from onBind; it is null for any instance constructed while another was recorded, so
	 * binds to such an instance receive null.
	 */
	private final IBinder binder;

	/** Pauses the current GUI's systems while the app is in the background */
	private final Runnable pauseSystems = new Runnable() { public final void run() {
		// Posted with a delay on applicationPause and removed on applicationResume; it reads
		// currentGui when it runs, not when it was posted.
		if (currentGui != null) currentGui.setBackgroundAllowed(false);
	}};

    /**
     * Runs on the service's HandlerThread and decodes message codes: 1 carries the Intent to
     * process, 2 posts applicationPause, and 3 carries the suspend duration in milliseconds.
     */
    public final class ServiceHandler extends Handler {
        private ProjectService service;
        
        public ServiceHandler(Looper looper) {
            super(looper);
            service = ProjectService.this;
        }
        
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            
            case 1: {
            	service.processIntent((Intent)msg.obj);
                break; }
                
            case 2: {
                EventBus.post("applicationPause", service, null);
                break; }
                
            case 3: {
            	// Wraps the boxed duration sent by resume() under the key suspendMillis, so resume
            	// listeners can tell how long the app was away.
            	PropertyMap bundle = PropertyMap.of( msg.obj, "suspendMillis" );
                EventBus.post("applicationResume", service, bundle);
                break; }
            }
        }
    }
    
	/**
	 * Class used for the client Binder. Since we know this service always runs
     * in the same process as the viewer activity, we don't need to deal with
     * IPC.
	 */
    public final class LocalBinder extends Binder {
    	private ProjectService service;
    	
    	public LocalBinder() { service = ProjectService.this; }
        final ProjectService getService() { return service; }
    }
	
	
	/************************************************************************
	 * Initialization and shutdown
	 */

	public ProjectService()
	{
		// instance is only assigned in onCreate, so this test sees only services that have already
		// been created.
		if (instance == null) {
			alertManager = new AlertManager();
			binder = new LocalBinder();
		} else {
			alertManager = null;
			binder = null;
		}
	}
	
    @Override
    public void onCreate() {
    	// The first created service stays the instance; later ones still start their own thread
    	// but are not recorded.
    	if (instance == null) instance = this;
    	
    	// Create and start thread with handler for executing tasks
    	HandlerThread thread = new HandlerThread("ProjectService", Process.THREAD_PRIORITY_BACKGROUND);
    	thread.start();
    	
        // getLooper waits until the started thread has prepared its looper, so the handler below
        // is always bound to a live looper.
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        // Initialize core services
        Context context = getApplicationContext();
        // Core singletons are initialized before any intent is processed, since later code calls
        // CacheManager.getInstance and NetworkMonitor.getInstance.
        CacheManager.initialize(context);
        NetworkMonitor.init(context);

        // Unless background networking is allowed, leaving the app pauses the GUI's systems (after its timeout) until it resumes
        EventBus.register("applicationPause", null, this, new EventTask() { public final void run() {
        	final PropertyMap settings = currentGui == null ? null : currentGui.getProperties();
        	if (settings != null && !settings.getBoolean("allowBackgroundNetworking"))
        		handler.postDelayed(pauseSystems, settings.getInt("backgroundNetworkingTimeout", 0) * 1000L);
        }});
        EventBus.register("applicationResume", null, this, new EventTask() { public final void run() {
        	// Cancelling the pending pause means a trip to the background shorter than the timeout
        	// never disables the GUI's systems.
        	handler.removeCallbacks(pauseSystems);
        	if (currentGui != null) currentGui.setBackgroundAllowed(true);
        }});
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to recreate the service after it is killed; GUI intents
    	// reach the service through handleIntent, not here.
    	return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	if (pendingGui != null) pendingGui.destroy();
   		// The identity check prevents destroying one engine twice when it is both pending and
   		// current.
   		if (currentGui != null && currentGui != pendingGui) currentGui.destroy();
   		currentGui = null;
   		
    	if (devicePropertiesMonitor != null) {
    		devicePropertiesMonitor.unregister(getApplicationContext());
    		devicePropertiesMonitor = null;
    	}
    	// Drops every EventBus registration whose target is this service, including the GUI
    	// loading listeners.
    	EventBus.unregisterTarget(this);
    	Bonjour.teardown();

    	handler = null;
    	// A service created later in the same process is the instance again
    	if (instance == this) instance = null;
    	super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// Detaching the activity also moves event delivery back to the service looper; returning
    	// true makes the system call onRebind on later binds.
    	setViewerActivity(null);
    	return true;
    }
    
    @Override
    public void onRebind(Intent intent) {
    }
    
    @Override
    public void onLowMemory() {
        EventBus.post("memoryWarningNotification", this, null);
        super.onLowMemory();
    }
    
    @Override
    public void onTrimMemory(int level) {
         EventBus.post("memoryWarningNotification", this, null);
         // onTrimMemory only exists in the superclass from API 14, so older devices skip the super
         // call.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) super.onTrimMemory(level);
         
    }
    
	/**
	 * Hands the activity to the alert manager and page controller. A non-null activity moves
	 * EventBus delivery to its UI thread and forwards its launch intent. Null moves delivery back
	 * to the service looper, but only when an activity had been attached.
	 */
	final public void setViewerActivity(ViewerActivityBase activity) {
		if (alertManager != null) alertManager.attachActivity(activity);
    	if (viewerController != null) viewerController.setActivity(activity);
    	
		if (activity == null) {
			if (activityRef != null) {
				// Clear old reference
				activityRef = null;
				// Switch event bus back to service looper
				EventBus.initWithLooper(looper);
			}
		} else {
			// Set new reference
			activityRef = new WeakReference<ViewerActivityBase>(activity);
			
			// Initialize event bus on activity looper
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// Posted to the activity's thread so that EventBus.init runs there rather than
					// on the caller's thread.
					EventBus.init();
				}
			});
			
			// Handle intent on behalf of activity
			handleIntent(activity.getIntent());
		}
	}

	final ViewerActivityBase getViewerActivity() {
		// The reference is weak, so this returns null once the activity has been collected, even
		// without an unbind.
		return activityRef == null ? null : activityRef.get();
	}

	
	public final void pause() {
		suspended = true;
		// Wall-clock time is stored so resume can report how long the app was suspended.
		suspendStartTime = (new Date()).getTime();
		
		handler.sendMessage(handler.obtainMessage(2));
	}

	public final void resume() {
		// Example: pausing at 1,000,000 ms and resuming at 1,045,000 ms posts code 3 with 45000. A
		// zero start time means there is no timestamp, so nothing is posted.
		if (suspended) {
			suspended = false;
			
			long resumeTime = (new Date()).getTime();
			
			if (suspendStartTime != 0) {
				long suspendMillis = resumeTime - suspendStartTime;
				
				handler.sendMessage(handler.obtainMessage(3, suspendMillis));
				
				suspendStartTime = 0;
				
				// Ensure that network is still available
				NetworkMonitor.getInstance().startRetrying(handler);
			}
		}
	}
	
	/**
	 * Handle the intent in the own thread of the service.
	 */
	public final void handleIntent(Intent intent) {
		// On the service thread the intent is processed at once; from any other thread it is
		// queued as code 1, so all GUI state changes happen on one thread.
		if (Thread.currentThread().equals(looper.getThread())) {
			processIntent(intent);
		} else {
			handler.sendMessage(handler.obtainMessage(1, intent));
		}
	}

	/**
	 * Handles two kinds of intent. A page-typed intent navigates the current GUI and is ignored
	 * when none exists. Any other intent treats its data URI as a GUI address and either reuses
	 * the current engine or starts loading a new pending one. Non-page intents must carry a data
	 * URI and extras.
	 */
	private void processIntent(Intent intent)
	{
		Uri link = null;
		
		String mimeType = intent.getType();
		
		if (mimeType != null && mimeType.equals("vnd.braririx/page")) {
			// Page navigation intent
			if (currentGui != null) {
				// The target page name travels in the intent's action string.
				String pageName = intent.getAction();
				if (viewerController != null) viewerController.navigateTo(pageName);
				else currentGui.setCurrentPage(pageName);
			}
			
			return;
		} else {
			// We have a new GUI id.
			
			// Dispose pending GUI, if any.
			if (pendingGui != null) {
				// Listeners are removed before destroying, so the discarded engine's success or
				// failure events no longer reach this service.
				removeGuiListeners(pendingGui);
				pendingGui.destroy();
				pendingGui = null;
			}
			
			Bundle extras = intent.getExtras();

			String linkFragment = intent.getData().getFragment();

			link = intent.getData();
			// The URL is decoded and stripped of its fragment, and the fragment becomes the
			// initial page: "res:main#Settings" gives url "res:main" and linkFragment "Settings".
			String url = Uri.decode(link.toString());
			int fragmentPos = url.indexOf('#');
			if (fragmentPos != -1) url = url.substring(0, fragmentPos);

			// Load resources if url is empty or refers to local file
			boolean loadResources = url.isEmpty() || url.startsWith("res:");
			
			// Merge gui settings to persisted defaults
			PropertyMap settings = new PropertyMap(extras.getBundle("guiSettings"));
			
			// The stripped URL is stored so that both the reuse comparison below and the new
			// engine see the same address.
			settings.put("gui_url", url);

			// Only remote GUIs honour reloadGUI; local resources never request a reload.
			boolean reload = settings.getBoolean("reloadGUI") && !loadResources;

			// Ensure that resources are loaded only when the local file is reloaded
			if (loadResources) {
				// Local resources always load with both reload flags off.
				settings.put("reloadGUI", false);
				settings.put("reloadAssets", false);
			}

			// Try to re-render existing GUI
			GuiEngine gui = currentGui;
			if (gui != null) {
				// forceLoad skips the reuse check and always builds a new engine.
				if(!extras.getBoolean("forceLoad", false)) {
					PropertyMap currentSettings = gui.getDefaultProperties();

					// Reuse requires matching url, password, discard_caches and remote debugging
					// flag and port. The reload flags only block reuse when the new settings turn
					// them on: a new reloadAssets of false always passes, while true requires the
					// current GUI to have it true as well.
					boolean thisGui =
						currentSettings.getString("gui_url", "").equals(settings.getString("gui_url", "")) &&
						currentSettings.getString("gui_password", "").equals(settings.getString("gui_password", "")) &&
						currentSettings.getBoolean("discard_caches") == settings.getBoolean("discard_caches") &&
						(!settings.getBoolean("reloadAssets") || (currentSettings.getBoolean("reloadAssets") == settings.getBoolean("reloadAssets"))) &&
						(!settings.getBoolean("reloadGUI") || (currentSettings.getBoolean("reloadGUI") == settings.getBoolean("reloadGUI"))) &&
						currentSettings.getBoolean("remoteDebugging") == settings.getBoolean("remoteDebugging") &&
						currentSettings.getInt("remoteDebuggingPort", 0) == settings.getInt("remoteDebuggingPort", 0);

					// The existing engine keeps running with merged settings, and the UI thread
					// reinstalls the controller's view and initial page, so no new engine is
					// loaded.
					if (thisGui) {

						// Reuse GUI
						
						gui.mergeSettings(settings);

						final ViewerActivityBase activity = getViewerActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() { public final void run() {
								if (viewerController != null) {
									viewerController.getContentView();
									activity.setContentView(viewerController.getContentView());
									viewerController.loadInitialPage();
								}
							}});
						}

						return;
					}
				}

				// Not the same GUI: keep the old GUI, but disable its background
				gui.setBackgroundAllowed(false); 

				// The old GUI stays current until the new one succeeds, and a replacement always
				// forces a full reload.
				reload = true;
			}

			// Check startup url
			if (!loadResources && !reload) {
				
				String lastGui = settings.getString("lastGUIURL");
				
				String defaultGui = settings.getString("lastStartupURL", "").trim();
				boolean startupHasResources = defaultGui.isEmpty() || defaultGui.startsWith("res:");
				
				// The startup GUI counts as loaded when the startup URL names resources or differs
				// from the requested URL, ignoring case.
				boolean loadStartupGui = (!loadResources && (startupHasResources || !defaultGui.equalsIgnoreCase(url)));
				
				// Continue with the last GUI without reloading it
				if (!loadStartupGui && (settings.getBoolean("rememberLastPage") || url.isEmpty()) && !lastGui.isEmpty()) {
					settings.put("reloadGUI", false);
					settings.put("reloadAssets", false);
				}
			}
			
			if (reload) {
				// This runs after the clearing above, so a forced reload always wins.
				settings.put("reloadGUI", true);
				settings.put("reloadAssets", true);
			}

			try {
				// Launch new GUI
				
				if (devicePropertiesMonitor == null)
					devicePropertiesMonitor = new DevicePropertiesMonitor(getApplicationContext(), handler);

				pendingGui = new GuiEngine(getApplicationContext(), settings, devicePropertiesMonitor);
				
				if (linkFragment != null && !linkFragment.isEmpty())
					pendingGui.setCurrentPage(linkFragment);

				// Listeners are keyed on this engine, so removeGuiListeners can drop exactly this
				// engine's pair and ignore events from other engines.
				GuiEngine g = pendingGui;
				
				// Register listeners for terminal events in GUI loading
				EventBus.register("guiLoadingFailed", g, this, new EventTask() { public final void run() {
					// On failure the old GUI gets its background back, the pending slot is
					// cleared, and an alert explains the error.
					final GuiEngine gui = (GuiEngine)getEvent().getPayload();
					
					// Enable background, so that dialogs can be shown
					if (currentGui != null) currentGui.setBackgroundAllowed(true);
					
					// Clear pending GUI
					pendingGui = null;
					
					// Remove listeners
					removeGuiListeners(gui);
					
					// Display dialog
					Throwable error = (Throwable)getEvent().getExtras().get("error");
					
					if (error != null) {
						String errorType = error.getLocalizedMessage();
						if (errorType == null) errorType = error.getMessage();
						
						// Example: a RuntimeException with no message wrapping
						// IOException("timeout") yields "timeout". The walk stops at a null or
						// self-referencing cause, and if nothing has a message the class's simple
						// name is used.
						Throwable e = error;
						
						// Unravel error hierarchy
						while (errorType == null) {
							Throwable cause = e.getCause();
							if (cause == null || cause == e) break;
							e = cause;
							errorType = cause.getLocalizedMessage();
							if (errorType == null) errorType = cause.getMessage();
						}
						
						if (errorType == null) errorType = error.getClass().getSimpleName();

						// Build message
						final String errorUrl = gui.getGuiUrl();
						// The format receives the failed URL and the error text, in that order.
						String errorMsg = String.format(getApplicationContext().getString(UiResources.guiLoadingFailedMessage), errorUrl, errorType);

						// Build buttons
						final Runnable settings = new Runnable() { public final void run() {
							EventBus.post("openSettings", null, null);
						}};
						
						// A retry button is offered only when the engine has a URL; retry posts
						// openGuiURL with that URL, and the other button opens settings.
						if (errorUrl != null) {
							final Runnable retry = new Runnable() { public final void run() {
								EventBus.post("openGuiURL", null, PropertyMap.of(Uri.parse(errorUrl), "Uri"));
							}};
							
							// PropertyMap.of takes value and key pairs: this is a type-1 alert
							// whose source is the failure handler.
							alertManager.enqueue(PropertyMap.of( 1, "type", UiResources.guiLoadingFailedTitle, "title", errorMsg, "msg", this, "source", UiResources.guiLoadingRetry, "positiveButton", retry, "positiveButtonRunnable", UiResources.guiLoadingSettings, "negativeButton", settings, "negativeButtonRunnable" ));
						} else alertManager.enqueue(PropertyMap.of( 1, "type", UiResources.guiLoadingFailedTitle, "title", errorMsg, "msg", this, "source", UiResources.guiLoadingSettings, "positiveButton", settings, "positiveButtonRunnable" ));
					}
					
					pendingGui = null;
				}});
				
				EventBus.register("guiLoadingSucceeded", g, this, new EventTask() { public final void run() {
					
					// On success the last URL is persisted, saved tokens are restored, systems are
					// created and the engines are swapped. A debug server is optionally started.
					// Then preload finishes and the UI thread builds a new page controller.
					final GuiEngine gui = (GuiEngine)getEvent().getPayload();

					// Clear pending GUI
					pendingGui = null;
					
					// Remove listeners
					removeGuiListeners(gui);
					
					final GuiEngine oldGui = currentGui;
					
					final CacheManager cm = CacheManager.getInstance();
					final PropertyMap bundle = gui.getProperties();

					// Remote debugging needs a non-debug engine, the flag, and a port explicitly
					// set to something other than -1.
					boolean remoteDebug = !gui.isDebug() && bundle.getBoolean("remoteDebugging", false) && (bundle.getInt("remoteDebuggingPort", -1) != -1);
					
					final SharedPreferences settings = getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					
					// The last URL is remembered only for a non-default GUI with the preference
					// on; commit writes synchronously, which is acceptable on this background
					// thread.
					if (!gui.isDefaultGui() && settings.getBoolean("rememberLastPage", false)) {
						edit.putString("lastGUIURL", gui.getGuiUrl());
					} else {
						edit.remove("lastGUIURL");
					}
					edit.commit();
					
					gui.getRootElement().setProp("[deviceUID]", SystemUtils.getDeviceId(getApplicationContext()));
					// Only tokens whose key is in the engine's saved-key set are restored onto the
					// root element; any others are ignored.
					Map<String, String> persistentTokens = cm.getPersistentTokens(gui.getGuiId());
					if (persistentTokens != null) {
						Element guiRoot = gui.getRootElement();
						for (Map.Entry<String, String> e : persistentTokens.entrySet()) {
							String propertyName = e.getKey();
							if (gui.getSavedKeys().contains(propertyName)) {
								guiRoot.setProp(propertyName, e.getValue());
							}
						}
					}
					
					// Initialize new GUI
					gui.createSystems();
					
					// On first run, a non-default GUI whose active systems all resolve to loopback
					// clears the flag and waits for layout; an empty system list also counts as
					// all loopback. The default GUI clears the flag without pending layout.
					// Otherwise the first-run flag stays set.
					if ( gui.isFirstRun() ) {
						if (!gui.isDefaultGui()) {
							boolean allLoopback = true;       
							for (RemoteSystem sys : gui.getActiveSystems()) {
								if ( !sys.getHostResolver().isLoopback() ) {
									allLoopback = false;
									break;
								}
							}
							if (allLoopback) {
								gui.clearFirstRun(false);
								gui.setLayoutPending(true);
							}
						} else {
							// Gui won't be reloaded for initial startup gui
							gui.clearFirstRun(false);
							gui.setLayoutPending(false);
						}
					} else
						gui.setLayoutPending(false);

					// Add listener for connection errors
					for (RemoteSystem sys : gui.getActiveSystems()) {
						// Every active system reports connectionError changes to propertyChange.
						sys.getEvents().addPropertyListener("connectionError", ProjectService.this);
					}
					
					
					// Any server belonging to the previous GUI is stopped; a new one starts below
					// only for debugging or preloading.
					closeWebServer();
					
					// Switch old and new GUI
					if (viewerController != null) {
						// The old controller is detached here, and a replacement is built on the
						// UI thread at the end of this handler.
						viewerController.detach();
						viewerController = null;
					}
					
					if (currentGui != null) {

						// The old engine is destroyed before currentGui is reassigned, so nothing
						// reads a half-replaced state.
						currentGui.destroy();
					}
					
					currentGui = gui;
					
					//Init the remote debugger web server
					if (remoteDebug) {
						PropertyMap properties = gui.getProperties();
						// startWebServer may bind a different port or return -1; the actual value
						// is written back, and -1 turns debugging off.
						int debugPort = startWebServer(properties.getInt("remoteDebuggingPort", 0));
						properties.put("remoteDebuggingPort", debugPort);
						if (debugPort == -1) {
							remoteDebug = false;
						}
					}
						
					// With debugging or preloading, initialization is deferred. Otherwise systems
					// start at once in batch mode and the activity is told to reanimate.
					if (!remoteDebug && !gui.isPreload()) {
						gui.enableBatchMode(true);
						gui.initializeSystems();
						
						// Reanimate activity
						EventBus.post("reanimateGUI", ProjectService.this, null);
					}
					
					// This is a one-shot listener that unregisters itself; finishPreload runs only
					// when the completion event carries no extras.
					EventBus.register("initializationComplete", gui, ProjectService.this, new EventTask() { public final void run() {
						EventBus.unregisterPair("initializationComplete", this, getEvent().getPayload());
						
						if ( getEvent().getExtras() == null) finishPreload(gui);
					}});

					
					// Wait for all scripts to be loaded before processing
					if (gui.isPreload()) {
						// In the preload path, once scripts are loaded the script bridge starts.
						// Without a debug server on API 14 or later, a plain server is started on
						// a searched port with no directory. Asset preload then finishes the GUI.
						EventBus.register("scriptsLoadingComplete", gui, ProjectService.this, new EventTask() { public final void run() {
							EventBus.unregisterPair("scriptsLoadingComplete", this, getEvent().getPayload());

							boolean hasWebserver = webServer != null;
							
							int port = -1;
							if (!hasWebserver && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								if (webServer != null) port = webServer.getPort();
								else port = startServer(0, null);
							}
							
							gui.startScriptBridge(hasWebserver, port);
							if (hasWebserver) {
								showRemoteDebuggerAlert();
							}
							
							if ( gui.startAssetPreload( gui.getProperties().getBoolean("preload", false) ) ) {
								EventBus.register("assetsEndPreload", gui, this, new EventTask() { public final void run() {
									EventBus.unregisterPair("assetsEndPreload", this, getEvent().getPayload());
									finishPreload(gui);
								}});
							} else finishPreload(gui);
						}});
						// Scripts load only after the listener is registered, so their completion
						// event cannot be missed.
						gui.loadScripts();
					} else {
						if (remoteDebug) {
							gui.startScriptBridge(true, -1);
							showRemoteDebuggerAlert();
						}
						
						// startAssetPreload returning true means preloading is under way, so
						// finishing waits for assetsEndPreload; otherwise it finishes at once.
						if ( gui.startAssetPreload( gui.getProperties().getBoolean("preload", false) ) ) {
							EventBus.register("assetsEndPreload", gui, ProjectService.this, new EventTask() { public final void run() {
								EventBus.unregisterPair("assetsEndPreload", this, getEvent().getPayload());
								finishPreload(gui);
							}}); 
						} else finishPreload(gui);
					}
					
					gui.getSoundPlayer().setEnabled(true);
					
					ViewerActivityBase activity = getViewerActivity();
					if (activity != null) {

						activity.runOnUiThread(new Runnable() { public final void run() {
							// A GUI replaced or ended before this runs has disposed its elements
							if (gui != currentGui) return;
							// The controller is built on the UI thread because it works with the
							// activity's views.
							viewerController = new PageViewController(activity, gui);
							viewerController.loadInitialPage();
						}});
					}
				}});
				
				pendingGui.loadGui();
			} catch (Exception e) {
				pendingGui = null;
				if (currentGui != null) {
					currentGui.setBackgroundAllowed(true);
				}
			}
		}
	}
	
	/**
	 * Writes "key=uptime" to the base URL when the server supplied a complete header; for example,
	 * header "ready" and uptime 1500 give "ready=1500", with a null locale so digits are not
	 * localized. It then marks a reload pending and, in batch mode, fires PreloadingComplete
	 * through the dispatcher.
	 */
	private static void finishPreload(GuiEngine gui) {
		
		String headerKey = gui.getServerHeaderValue("complete");
		if (!headerKey.isEmpty()) {
			String value = String.format((Locale) null, "%s=%d", headerKey, gui.getUptime());
			gui.setValue(gui.getBaseUrl(), value);
		}

		gui.markReloadPending(true);
		
		if (gui.isBatchMode()) {
			ScriptBridge remoteEvents = gui.getEventDispatcher();
			if (remoteEvents != null) remoteEvents.fireEvent(Events.EventType.PreloadingComplete, null, new Object[0]);
		}
		
	}
	
	private void removeGuiListeners(GuiEngine gui) {
		EventBus.unregisterPair("guiLoadingSucceeded", this, gui);
		EventBus.unregisterPair("guiLoadingFailed", this, gui);
	}
	
	public final GuiEngine getCurrentGui() {
		return currentGui;
	}
	
	/**
	 * Shows the waiting alert only while the network is connected; it needs webServer to be
	 * non-null for the port. The run-without-debugger button stops the debug server, starts a
	 * plain server on API 14 or later, and restarts the script bridge without debugging.
	 */
	final void showRemoteDebuggerAlert() {
		// Run without debugger: stop waiting for the debugger to connect
		final Runnable closeDebugger = new Runnable() { public final void run() {
			EventBus.unregister("remoteDebuggerConnected", this);
			
			// Reset remote event / debug controller			
			ProjectService.this.closeWebServer();
			
			GuiEngine gui = ProjectService.this.getCurrentGui();
			if (gui != null) {
				int port = -1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (ProjectService.this.webServer != null) port = ProjectService.this.webServer.getPort();
					else port = startServer(0, null);
				}
				
				gui.startScriptBridge(false, port);
			}
		}};
		
    	NetworkMonitor network = NetworkMonitor.getInstance();
		if ( network.isConnected() ) {
			String address = null;
			
			PropertyMap info = network.getInfo();
			// The IPv4 address is preferred; IPv6 is used only when no IPv4 address is reported.
			address = info.getString("ipv4address", "");
			if (address.isEmpty()) address = info.getString("ipv6address", "");
			
			String msg = String.format(getString(UiResources.waitingForDebuggerText), address, webServer.getPort() );
			// The returned id lets the connection listener remove this type-0 alert later.
			final int badgeId = alertManager.enqueue(PropertyMap.of( 0, "type", this, "source", UiResources.waitingForDebuggerTitle, "title", msg, "msg", UiResources.runWithoutDebugger, "negativeButton", closeDebugger, "negativeButtonRunnable" ));
			
			// Remove the alert once the debugger has connected
			EventBus.register("remoteDebuggerConnected", null, this, new EventTask() {
				@Override
				public void run() {
					// This is a one-shot listener: after the first connection it unregisters
					// itself and removes the badge.
					EventBus.unregister("remoteDebuggerConnected", this);
					
					// Remove the debugger badge
					alertManager.removeById(badgeId);
				}
			});
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getPropertyName();
		if (property.equals("connectionError")) {
			event.getSource();
		}
	}
	
	/**
	 * Counts upward from port until no active system's host resolver uses it locally; for example,
	 * with systems on 49199 and 49200, a start of 49199 yields 49201. It requires currentGui, and
	 * binding failures are left to startServer.
	 */
	private int findFreePort(int port) {
		boolean bound = true;
		List<RemoteSystem> active = currentGui.getActiveSystems();
		
		while (bound)
		{
		   bound = false;
		   for (RemoteSystem sys : active)
		   {
		      HostResolver res = sys.getHostResolver();
		      
		      if (res != null)
		      {
	             int p = res.getLocalPort();
	             if (p == port)
	             {
	                bound = true;
	                break;
	             }
		      }
		   }
		   if (bound) port++;
		}
		
		return port;
	}
	
	/**
	 * The resolver and factory are cleared before the reference is dropped, so the stopped server
	 * holds no callbacks into this service.
	 */
	public final void closeWebServer() {
		if (webServer != null) {
			// Close (potentially existing) server
			webServer.stop();
			webServer.setResolver(null);
			webServer.setRequestFactory(null);
			webServer = null;
		}
	}
	
	/**
	 * When a server already exists, its port is returned without copying anything. Otherwise the
	 * debugger archive is freshly extracted, the requested port is checked, and a server is
	 * started on the cache directory. Any exception returns -1.
	 */
	private int startWebServer(int port) {
		int startingPort = -1;
		
		if (webServer != null) startingPort = webServer.getPort();
		else try {
			// Copy debugger files to cache directory
			CacheManager cm = CacheManager.getInstance();
			File debuggerDir = new File(cm.getCacheDir(), "debugger");
			// The directory is deleted so every start extracts a fresh copy; the next check is
			// false only if deletion failed.
			if (debuggerDir.exists()) SystemUtils.deleteRecursively(debuggerDir);
			if (!debuggerDir.exists()) {
				InputStream raw = getApplicationContext().getResources().openRawResource(UiResources.debuggerZip);
				String root = cm.getCacheDir().getAbsolutePath();
				ZipInputStream in = null;
				try {
					in = new ZipInputStream(new BufferedInputStream(raw));
					ZipEntry zipEntry = null;
					// One reusable buffer copies every entry.
					byte data[] = new byte[32767];
					boolean failed = false;
				
					while (!failed && (zipEntry = in.getNextEntry()) != null)
					{
						String name = zipEntry.getName();
						// Entries under __MACOSX/ are skipped entirely.
						if ( name.startsWith("__MACOSX/") ) {
							// Skip Mac resource archive entries
							continue;
						}
	
						// Fixup path name
						String resourceName = TextUtils.joinPath(root, name);
						
						// Entry names are joined to the cache root, not to debuggerDir.
						// Directories use mkdir rather than mkdirs, so parents must come before
						// children in the archive.
						if (!zipEntry.isDirectory()) {
							// Copy file from archive to directory
							FileOutputStream out = new FileOutputStream(resourceName);
	
							int bytesRead = 0;
							// read returns -1 at the end of the current entry, not the whole
							// archive.
							while ((bytesRead = in.read(data)) != -1) {
								out.write(data, 0, bytesRead);
							}
							out.close();
						} else {
							File f = new File(resourceName);
							// A directory that cannot be created stops extraction after this
							// entry, leaving any files already written in place.
							if (!f.mkdir()) failed = true;
						}
		
						// Process next zip entry
						in.closeEntry();
					}
				} finally {
					// Errors while closing the archive are ignored.
					try { if (in != null) in.close(); }
					catch (Exception e) { }
				}
			}
			
			// Test if specified port is available
			if (port != 0 && findFreePort(port) != port)
			{
				// Specified port is not available. Find another one.
				EventBus.post("PUSH_ALERT", null, PropertyMap.of(
						2, "type",
						UiResources.debuggerPortInUseTitle, "title",
						UiResources.debuggerPortInUseMessage, "msg" ));

				// Revert to default port range
				port = 0;
			}
			
			// A port of 0 means no preference; a requested port that an active system uses
			// triggers a type-2 alert and falls back to the search.
			return startServer(port, cm.getCacheDir());
		} catch (Exception e) {
			return startingPort;
		}
		return startingPort;
	}
	
	/**
	 * A non-zero port is tried once, and an IOException falls back to searching upward from 49199.
	 * The search skips ports used by active systems and ports that fail to bind. The bound server
	 * is stored in webServer, and any other exception returns -1.
	 */
	final int startServer(int startingPort, File directoryToServe) {
		try {
			while (startingPort != 0){
				try {
					// Try binding
					webServer = new WebServer(startingPort, directoryToServe, this, this);
					
					// Return port
					return(webServer.getPort());
				} catch (IOException e) {
					// Fall back to searching for a free port
					startingPort = 0;
					break;
				}
			}
			
			startingPort = 49199;
			// Search for free port
			while (true) {
				startingPort = findFreePort(startingPort);
				try {
					// Try binding
					webServer = new WebServer(startingPort, directoryToServe, this, this);
					
					// Return port
					return(webServer.getPort());
				} catch (IOException e) {
					// This port failed to bind, so the search moves on to the next one.
					startingPort++;
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}
	

	@Override
	public final WebSocketSession.HttpResponse resolveSignature(String uri) {
		WebSocketSession.HttpResponse response = null;
		if (uri.startsWith("/sig/") && uri.length() > 5) {
			String id = uri.substring(5);
			if (currentGui != null && id.equals(currentGui.getGuiId())) {
				ScriptBridge commandServer = currentGui.getEventDispatcher();
				
				if (commandServer == null) response = new WebSocketSession.HttpResponse("410 GONE", "text/plain", "GUI has been closed");
				else {
					if (commandServer.waitForScripts(10000L)) {
						response = new WebSocketSession.HttpResponse("200 OK", "text/plain", "");
					} else
						response = new WebSocketSession.HttpResponse("408 Request Timeout", "text/plain", "");
				}
			}
		}
		
		return response;
	}

	@Override
	public final String resolvePath(String uri) {
		String resource = null;
		if (currentGui != null) {
			CacheManager cm = CacheManager.getInstance();
			
			String guiPrefix = "/" + currentGui.getGuiId();
			if (uri.startsWith("/scripts/")) {
				resource = uri.substring(9);
				if (currentGui.isZipped()) {
					// Zipped/zipfile GUI
					resource = currentGui.resolveUrl(resource);
					if (resource != null && resource.startsWith("file://")) {
						resource = resource.substring(cm.getCacheDir().getAbsolutePath().length()+7);
						if (!isInsideDir(cm.getCacheDir(), resource)) resource = null;
					}
				} else {
					// Unzipped/directory GUI
					File scriptsDir = new File(new File(cm.getCacheDir(), currentGui.getGuiId()), CacheManager.jsDir);
					// An unzipped GUI's scripts must lie inside <cache>/<guiId>/<jsDir>, and the
					// result is prefixed with that GUI folder.
					if (isInsideDir(scriptsDir, resource))
						resource = guiPrefix + File.separatorChar + CacheManager.jsDir + File.separatorChar + resource;
					else
						resource = null;
				}
				
			} else if (uri.startsWith("/cache/")) {
				// Return cached file
				resource = uri.substring(7);
				resource = currentGui.resolveUrl(resource);
				if (resource.startsWith("file://")) {
					resource = resource.substring(cm.getCacheDir().getAbsolutePath().length()+7);
					if (!isInsideDir(cm.getCacheDir(), resource)) resource = null;
				}
				
			} else {
				// The root path and the index names, matched ignoring case, all serve the GUI's
				// remote script view page.
				if (uri.equals("/") || uri.equalsIgnoreCase("/index.html") || uri.equalsIgnoreCase("/index.htm")){
					resource = TextUtils.joinPath(TextUtils.joinPath(guiPrefix,CacheManager.jsDir), "remotescriptview.html");
				} else {
					// Try to serve debugger data
					resource = TextUtils.joinPath("debugger", uri);
					// Only existing regular files inside cache/debugger are served; directories
					// and missing files give null.
					File requested = new File(cm.getCacheDir(), resource);
				
					// File exists, serve it
					if (!isInsideDir(new File(cm.getCacheDir(), "debugger"), uri) || !requested.exists() || requested.isDirectory()) resource = null;
				}
			}
		}

		return resource;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the separator check means "/c/debugger2"
	 * does not count as inside "/c/debugger". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, String relative) {
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, relative).getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public final WebSocketSession createRequestHandler(Socket clientSocket, String uri, Properties httpHeaders) {
		WebSocketSession handler = null;
		
		if (webServer != null) {
			if (uri.endsWith("/rpc")) {
				handler = new RemoteDebugger(currentGui, clientSocket, WebSocketSession.parseVersion(httpHeaders));
			} else if (uri.endsWith("/rtm")) {
				handler = new DebugListener(currentGui, clientSocket, WebSocketSession.parseVersion(httpHeaders));
			}
		}
		
		return handler;
	}

}
