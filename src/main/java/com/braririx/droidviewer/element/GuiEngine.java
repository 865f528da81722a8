/*
 * Holds the state of one loaded GUI and is the hub its elements, systems and loaders go through.
 * loadGui runs on a loader thread and fills the package-private fields through XmlGuiParser.
 * createSystems must run before initializeSystems, which starts only the systems it built.
 * Elements register in elementsMap under each of their join names. Join changes arriving from
 * systems (applyJoinChanges) or leaving from the UI (sendPress, sendRelease) fan out through
 * getElements and getDataChannels. destroy disconnects the systems, releases the lazily created
 * helpers and disposes every registered element.
 */
package com.braririx.droidviewer.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.braririx.droidviewer.cache.AssetCache;
import com.braririx.droidviewer.cache.CacheManager;
import com.braririx.droidviewer.cache.SoundPlayer;
import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.gesture.GestureDispatcher;
import com.braririx.droidviewer.nativecode.MathParser;
import com.braririx.droidviewer.transition.PageTransitionManager;
import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.transition.PageViewController.PageScaleMode;
import com.braririx.droidviewer.util.DevicePropertiesMonitor;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.Size;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.websocket.DebugListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One loaded GUI: its pages, subpages, themes, elements registered by join, remote systems,
 * macros, caches and scripts. XmlGuiParser fills the fields it sets directly while the GUI loads.
 */
public final class GuiEngine {
	/** GUI tag names and the element classes that XmlGuiParser creates for them. */
	public static final Map<String, Class<?>> elementClasses = new HashMap<String, Class<?>>();
	static {
		elementClasses.put("page", PageElement.class);
		elementClasses.put("theme", TextStyle.class);
		elementClasses.put("btn", ButtonElement.class);
		// Both button states map to one class, and only the tag name tells them apart.
		elementClasses.put("active", ButtonState.class);
		elementClasses.put("inactive", ButtonState.class);
		elementClasses.put("txt", Label.class);
		elementClasses.put("img", ImageElement.class);
		elementClasses.put("gauge", GaugeElement.class);
		elementClasses.put("slider", Slider.class);
		elementClasses.put("indicator", SliderIndicator.class);
		elementClasses.put("list", ListElement.class);
		elementClasses.put("input", InputField.class);
		elementClasses.put("timer", TimerElement.class);
		elementClasses.put("video", VideoElement.class);
		elementClasses.put("webview", WebviewElement.class);
		elementClasses.put("gesture", com.braririx.droidviewer.command.GestureTrigger.class);
	}

	/** Key and IV of encrypted GUIs. None is set in this build, so an encrypted GUI fails to load. */
	static byte[] keyBytes;
	static byte[] ivBytes;

	// Set by XmlGuiParser
	URL baseUrl;
	URL fallbackUrl;
	String localPrefix = "";
	String guiTitle = "";
	boolean drawOutline;
	boolean locked;
	boolean ready = true;
	boolean debug;
	boolean injectScriptEnabled;
	PageScaleMode scaleMode = PageScaleMode.SCALE;
	Size primaryLayout;
	Size secondaryLayout;
	/**
	 * A linked map, so createSystems builds the systems in the order the GUI declares them.
	 */
	final Map<String, PropertyMap> systemsByName = new LinkedHashMap<String, PropertyMap>();
	final Map<String, PropertyMap> macrosByName = new HashMap<String, PropertyMap>();
	final Map<String, PropertyMap> macroCommands = new HashMap<String, PropertyMap>();
	final Map<String, PropertyMap> globalCommands = new HashMap<String, PropertyMap>();
	/**
	 * Linked, so iteration over groups, as in startAssetPreload, follows declaration order.
	 */
	final Map<String, Subpage> groupsByName = new LinkedHashMap<String, Subpage>();

	private final Context context;
	private final PropertyMap properties;
	private final PropertyMap defaultProperties;
	private final DevicePropertiesMonitor devicePropertiesMonitor;
	private final Handler handler;
	private final String guiUrl;
	private String guiId;
	/**
	 * Taken from the uptime clock, so getUptime ignores wall-clock changes and does not count deep
	 * sleep.
	 */
	private final long startTime = SystemClock.uptimeMillis();

	private final Map<String, PageElement> pages = new LinkedHashMap<String, PageElement>();
	private final Map<String, TextStyle> themes = new HashMap<String, TextStyle>();
	/**
	 * Maps a join name to every element registered under it. The methods here synchronize on the
	 * map itself whenever they read or change it.
	 */
	private final Map<String, Set<Element>> elementsMap = new HashMap<String, Set<Element>>();
	private final Set<String> savedKeys = new HashSet<String>();
	private final List<String> scriptFiles = new ArrayList<String>();
	private final List<RemoteSystem> activeSystems = new ArrayList<RemoteSystem>();
	private final Element rootElement;
	private String currentPage;

	/**
	 * Keyed by the URL as callers pass it, before resolving. Weak references let the VM reclaim a
	 * bitmap once nothing else holds it.
	 */
	private final Map<String, WeakReference<Bitmap>> bitmaps = new HashMap<String, WeakReference<Bitmap>>();
	private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint debugPaint;
	private float scale = 1.0f;

	private final ObjectMapper jsonMapper = new ObjectMapper();
	private final CookieStore cookieStore = new BasicCookieStore();
	private AssetCache resourceLoader;
	private SoundPlayer soundPlayer;
	private MathParser mathParser;
	private ScriptBridge scriptBridge;
	private PageViewController pageViewController;
	private PageTransitionManager transitionManager;
	private GestureDispatcher gestureDispatcher;
	private final InputField[] keyboardFields = new InputField[2];

	private boolean firstRun = true;
	private boolean batchMode;
	private boolean preload;
	private boolean loadFinished;
	private boolean layoutPending;
	private boolean reloadPending;
	private boolean screenOn = true;

	public GuiEngine(Context context, PropertyMap settings, DevicePropertiesMonitor monitor) {
		this.context = context;
		this.properties = settings;
		this.defaultProperties = new PropertyMap(settings);
		this.devicePropertiesMonitor = monitor;
		this.handler = new Handler(Looper.getMainLooper());
		this.guiUrl = settings.getString("gui_url", "");
		this.rootElement = new Element(this, "e");
		// Every bitmap decoded with these options uses ARGB_8888, with full colour and alpha.
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		defaultPaint.setColor(Color.BLACK);
		if (settings.getBoolean("preload", false)) preload = true;
	}

	/************************************************************************
	 * Loading
	 */

	/**
	 * Loads the GUI on a thread of its own: the bundled GUI from its raw resource, a file: URL in
	 * place, any other URL from the copy in its cache entry, downloaded when there is none (the
	 * reloadGUI flag drops it in acquireEntry). A zipped GUI is unpacked into the cache entry
	 * once. XmlGuiParser posts guiEndLoad and guiLoadingSucceeded or guiLoadingFailed; failures
	 * before parsing post them here.
	 */
	public void loadGui() {
		EventBus.post("guiStartLoad", this, PropertyMap.of("Loading GUI...", "message"));
		new Thread(new Runnable() { public final void run() {
			InputStream in = null;
			try {
				CacheManager cm = CacheManager.getInstance();
				// acquireEntry comes first because the cache path, the builtin flag and the GUI
				// file all hang off the id it returns.
				guiId = cm.acquireEntry(guiUrl, properties);
				File cacheDir = new File(cm.getCachePath(guiId));
				// The cache folder is a first base URL. The bundled GUI keeps it, and every other
				// GUI replaces it below.
				baseUrl = cacheDir.toURI().toURL();
				if (isDefaultGui()) {
					cm.markBuiltin(guiId, true);
					// Skips the four characters of "res:", so "res:123" gives raw resource id 123.
					int id = TextUtils.parseInt(guiUrl.substring(4));
					in = new BufferedInputStream(context.getResources().openRawResource(id));
				} else {
					File file = cm.getGuiFile(guiId);
					// An existing GUI file is the cached copy, and it is parsed with no network
					// access.
					if (!file.exists()) {
						boolean local = guiUrl.startsWith("file:");
						// A file: GUI is read where it lies, and only a downloaded GUI is written
						// into the cache entry.
						if (local) file = new File(new URL(guiUrl).toURI());
						else downloadGui(file);
						if (isZipFile(file)) {
							File zip = file;
							file = unzipGui(cm, zip);
							// A downloaded zip is deleted once unpacked, and a local zip is left
							// in place.
							if (!local) zip.delete();
						}
					}
					// Relative URLs resolve next to the GUI file of an unpacked zip, else next to the GUI URL.
					String base = cm.getGuiBaseUrl(guiId);
					baseUrl = new URL(base != null ? base : guiUrl);
					in = new BufferedInputStream(new FileInputStream(file));
				}
				XmlGuiParser.load(GuiEngine.this, in);
			} catch (Exception e) {
				Map<String, Object> errorMap = new HashMap<String, Object>(1);
				errorMap.put("error", e);
				EventBus.post("guiEndLoad", GuiEngine.this, null);
				EventBus.post("guiLoadingFailed", GuiEngine.this, errorMap);
			} finally {
				// Errors while closing are ignored because the load result has already been
				// posted.
				try { if (in != null) in.close(); } catch (Exception e) { }
			}
		}}, "GuiLoader").start();
	}

	/**
	 * Downloads the GUI into file. The user info of the URL, or else gui_password, goes as the
	 * HTTP Basic credentials; the response headers are kept for getServerHeaderValue.
	 */
	private void downloadGui(File file) throws IOException {
		// Null when the URL carries no user info. Otherwise the map holds the auth_username,
		// auth_password and url values read below.
		Map<String, String> auth = ParseUtils.parseAuthParams(guiUrl);
		// An empty password in the URL falls back to the gui_password setting. User info "admin:"
		// sends user admin with gui_password.
		String password = auth == null || auth.get("auth_password").isEmpty() ? properties.getString("gui_password", "") : auth.get("auth_password");
		// As the asset cache does: the builder's SSL set-up clashes with Android's own org.apache.http.
		DefaultHttpClient client = new DefaultHttpClient();
		// Allows 30 s to connect and 50 s of silence between reads.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 50000);
		HttpProtocolParams.setUserAgent(client.getParams(), com.braririx.droidviewer.AppConfig.getAppId());
		// The GUI's shared cookie store, so cookies set while downloading go with the GUI's later
		// requests made through getHttpClientConfig.
		client.setCookieStore(cookieStore);
		// Credentials are set when the URL has user info or a password is configured. With only
		// gui_password the user name is empty.
		if (auth != null || !password.isEmpty())
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(auth == null ? "" : auth.get("auth_username"), password));
		try {
			HttpResponse response = client.execute(new HttpGet(auth == null ? guiUrl : auth.get("url")));
			StatusLine status = response.getStatusLine();
			// Any status outside 200 to 299 fails the load. For example, 404 / 100 is 4.
			if (status.getStatusCode() / 100 != 2) throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			// Header names are lower-cased with Locale.US, so "Content-Type" is stored as
			// "header:content-type" and a lookup in any case finds it.
			for (Header header : response.getAllHeaders()) properties.put("header:" + header.getName().toLowerCase(Locale.US), header.getValue());
			FileOutputStream out = new FileOutputStream(file);
			try {
				response.getEntity().writeTo(out);
			} catch (IOException e) {
				// A partial copy would be taken for the cached GUI on the next start.
				out.close();
				file.delete();
				throw e;
			}
			out.close();
		} finally {
			// Runs whether the download worked or failed, freeing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	/** True when the file starts with the signature of a zip archive ("PK\3\4"). */
	private static boolean isZipFile(File file) throws IOException {
		byte[] magic = new byte[4];
		InputStream in = new FileInputStream(file);
		try {
			// A file shorter than four bytes is never taken for a zip.
			return in.read(magic) == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
		} finally {
			in.close();
		}
	}

	/**
	 * Unpacks a zipped GUI into the folder "unzipped" of its cache entry and records the GUI file
	 * in it: the .gui file nearest the top, else the .xml file nearest the top. Its folder becomes
	 * the base URL of the GUI.
	 */
	private File unzipGui(CacheManager cm, File zip) throws IOException {
		File dir = new File(cm.getCachePath(guiId), "unzipped");
		// The trailing separator stops a sibling such as "unzipped2" from passing the prefix test
		// below.
		String root = dir.getCanonicalPath() + File.separator;
		File guiFile = null;
		// The lowest rank found so far. MAX_VALUE means no candidate has been seen yet.
		int best = Integer.MAX_VALUE;
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();
				File file = new File(dir, name);
				// Mac resource entries, and names that lead out of the folder, are skipped.
				if (entry.isDirectory() || name.startsWith("__MACOSX/") || !file.getCanonicalPath().startsWith(root)) continue;
				// Entries can arrive without a folder entry of their own, so each file's parent
				// folders are created first.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream reports end of data at the end of the current entry, so this
					// copies just one file.
					com.braririx.droidviewer.util.SystemUtils.copyStream(in, out, 32768);
				} finally {
					out.close();
				}
				String lower = name.toLowerCase(Locale.US);
				// The rank is depth times two, plus one for a non-.gui name. "main.xml" ranks
				// 1*2+1 = 3 and "a/b.gui" ranks 2*2+0 = 4, so the shallower .xml wins. At equal
				// depth a .gui beats an .xml.
				int rank = name.split("/").length * 2 + (lower.endsWith(".gui") ? 0 : 1);
				// The test is strict, so on an equal rank the entry met first in the archive stays
				// chosen.
				if ((lower.endsWith(".gui") || lower.endsWith(".xml")) && rank < best) {
					best = rank;
					guiFile = file;
				}
			}
		} finally {
			in.close();
		}
		// An archive with no .gui or .xml file fails the load. The files already unpacked stay in
		// the folder.
		if (guiFile == null) throw new java.io.FileNotFoundException("No GUI file in the zip archive");
		cm.markUnzipped(guiId, true);
		// The chosen file's folder is stored as the base URL, which loadGui reads back through
		// getGuiBaseUrl.
		cm.setGuiFile(guiId, guiFile.getAbsolutePath(), guiFile.getParentFile().toURI().toString());
		return guiFile;
	}

	public void destroy() {
		// Systems are disconnected before the script bridge and caches are released.
		for (RemoteSystem system : activeSystems) system.disconnect();
		activeSystems.clear();
		if (scriptBridge != null) scriptBridge.release();
		scriptBridge = null;
		if (resourceLoader != null) resourceLoader.release();
		if (soundPlayer != null) soundPlayer.release();
		if (transitionManager != null) transitionManager.release();
		// Elements are gathered into one set under the lock and disposed outside it. dispose can
		// then unregister without changing sets mid-iteration, and an element on several joins is
		// disposed only once.
		Set<Element> elements = new HashSet<Element>();
		synchronized (elementsMap) {
			for (Set<Element> set : elementsMap.values()) elements.addAll(set);
		}
		for (Element element : elements) element.dispose();
		EventBus.unregisterTarget(this);
	}

	public boolean isDefaultGui() {
		// An empty URL also means the bundled GUI.
		return guiUrl.isEmpty() || guiUrl.startsWith("res:");
	}

	public boolean isZipped() {
		return guiId != null && CacheManager.getInstance().isUnzipped(guiId);
	}

	public boolean isDebug() {
		return debug;
	}

	public String getGuiUrl() {
		return guiUrl;
	}

	public String getGuiId() {
		return guiId;
	}

	public String getBaseUrl() {
		return baseUrl == null ? "" : baseUrl.toString();
	}

	public String getTitle() {
		return guiTitle;
	}

	public long getUptime() {
		return SystemClock.uptimeMillis() - startTime;
	}

	/** Returns the value that the GUI's server sent in the header named by key (any case) with the GUI, or "". */
	public String getServerHeaderValue(String key) {
		return properties.getString("header:" + key.toLowerCase(Locale.US), "");
	}

	/** Resolves a GUI-relative URL against the image folder, then the GUI's base URL. */
	public String resolveUrl(String url) {
		if (url == null) return null;
		try {
			if (TextUtils.toUrl(url) != null && url.contains("://")) return url;
			URL base = fallbackUrl != null ? fallbackUrl : baseUrl;
			if (base == null) return url;
			URL resolved = new URL(base, url);
			// Local files come back as file:// and the absolute path, which callers cut after 7 chars.
			return resolved.getProtocol().equals("file") ? "file://" + resolved.getPath() : resolved.toString();
		} catch (Exception e) {
			// A malformed URL comes back unchanged.
			return url;
		}
	}

	public PropertyMap getProperties() {
		return properties;
	}

	public PropertyMap getDefaultProperties() {
		return defaultProperties;
	}

	/** Merges settings handed in again for this GUI into its properties. */
	public void mergeSettings(PropertyMap settings) {
		properties.putAll(settings);
	}

	public Context getContext() {
		return context;
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public ObjectMapper getJsonMapper() {
		return jsonMapper;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public DevicePropertiesMonitor getDevicePropertiesMonitor() {
		return devicePropertiesMonitor;
	}

	/************************************************************************
	 * Device registration
	 */

	public String hashDeviceUid() {
		// ANDROID_ID can be null, and then the empty string is hashed in its place.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return com.braririx.droidviewer.nativecode.Hash.hexDigest("SHA1", id == null ? "" : id);
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public void clearFirstRun(boolean value) {
		firstRun = value;
	}

	public void setLayoutPending(boolean value) {
		layoutPending = value;
	}

	public void markReloadPending(boolean value) {
		reloadPending = value;
	}

	public boolean isLoadFinished() {
		return loadFinished;
	}

	public void markLoadFinished(boolean value) {
		loadFinished = value;
	}

	/** A GUI kept while another loads has its systems paused, and resumed if it stays. */
	public void setBackgroundAllowed(boolean value) {
		for (RemoteSystem system : activeSystems) system.setPaused(!value);
	}

	public boolean isBatchMode() {
		return batchMode;
	}

	public void enableBatchMode(boolean value) {
		batchMode = value;
	}

	/** True when the GUI preloads, or has scripts (script files or js attributes) to load first. */
	public boolean isPreload() {
		// injectScriptEnabled counts as preload, so a GUI with scripts takes the preload path even
		// when the preload setting is off.
		return preload || injectScriptEnabled;
	}

	public void enablePreload() {
		preload = true;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isScreenOn() {
		return screenOn;
	}

	public void setScreenOn(boolean value) {
		screenOn = value;
		if (pageViewController != null)
			pageViewController.updateFullscreen();
	}

	/************************************************************************
	 * Pages, subpages and themes
	 */

	public Map<String, PageElement> getPages() {
		return pages;
	}

	public PageElement getPage(String name) {
		return name == null ? null : pages.get(name);
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String name) {
		currentPage = name;
	}

	/** Flips to the page whose join name (for example "d12") is key. */
	public void flipToPage(String key) {
		for (PageElement page : pages.values()) {
			// Join number 0 marks a page without a join and is skipped. Only the first matching
			// page flips.
			if (page.getJoinNumber() != 0 && page.getJoinName().equals(key)) {
				EventBus.post("flipToPage", page.getName(), null);
				return;
			}
		}
	}

	public Subpage getGroup(String name) {
		return name == null ? null : groupsByName.get(name);
	}

	public Map<String, Subpage> getGroups() {
		return groupsByName;
	}

	public void registerGroup(Subpage subpage) {
		groupsByName.put(subpage.getName(), subpage);
	}

	/** Registers a theme under its name and state index. */
	public void addTheme(String name, TextStyle theme) {
		// The key is name#state. Theme "big" with state 1 is stored as "big#1", and its base theme
		// as "big#-1".
		themes.put(name + "#" + theme.getStateIndex(), theme);
	}

	/** Returns the theme of that name for a state index (-1 for the theme itself), else the theme itself; or null. */
	public TextStyle findTheme(String name, int stateIndex) {
		if (name == null) return null;
		// A leading dot is dropped, so ".big" and "big" find the same theme.
		if (name.startsWith(".")) name = name.substring(1);
		TextStyle style = themes.get(name + "#" + stateIndex);
		return style != null ? style : themes.get(name + "#-1");
	}

	/** Returns a button's theme for a state: the state's own theme, else the base theme. */
	public TextStyle getThemeStyle(String name, int stateIndex) {
		TextStyle style = findTheme(name, stateIndex);
		return style != null ? style : findTheme(name, -1);
	}

	public Size getPrimaryLayout() {
		return primaryLayout;
	}

	public Size getSecondaryLayout() {
		// A GUI without a secondary layout uses the primary layout for both.
		return secondaryLayout != null ? secondaryLayout : primaryLayout;
	}

	public PageScaleMode getScaleMode() {
		return scaleMode;
	}

	/************************************************************************
	 * Elements by join
	 */

	public Element getRootElement() {
		return rootElement;
	}

	public Set<String> getSavedKeys() {
		return savedKeys;
	}

	/** Stores the persistent tokens of the root element. */
	public void saveKeys() {
		Map<String, String> tokens = new HashMap<String, String>();
		Map<String, String> props = rootElement.getMergedProps();
		for (String key : savedKeys) {
			// Only saved keys that the root element currently has are stored. The others are left
			// out rather than stored empty.
			if (props.containsKey(key)) tokens.put(key, props.get(key));
		}
		// Before the cache entry exists, nothing is written.
		if (guiId != null) CacheManager.getInstance().setPersistentTokens(guiId, tokens);
	}

	public List<String> getScriptFiles() {
		return scriptFiles;
	}

	public Map<String, Set<Element>> getElementsMap() {
		return elementsMap;
	}

	public Set<Element> getElements(String joinName) {
		synchronized (elementsMap) {
			Set<Element> set = elementsMap.get(joinName);
			// Returns a copy, so callers can iterate while elements register or unregister. An
			// unknown join gives an empty set, never null.
			return set == null ? new HashSet<Element>() : new HashSet<Element>(set);
		}
	}

	public Element findElement(String joinName) {
		synchronized (elementsMap) {
			Set<Element> set = elementsMap.get(joinName);
			// The set is a LinkedHashSet, so this returns the first element registered on the
			// join.
			return set == null || set.isEmpty() ? null : set.iterator().next();
		}
	}

	public void registerElement(Element element, String name) {
		synchronized (elementsMap) {
			Set<Element> set = elementsMap.get(name);
			if (set == null) {
				set = new LinkedHashSet<Element>();
				elementsMap.put(name, set);
			}
			set.add(element);
		}
	}

	public void unregisterElement(Element element, String name) {
		synchronized (elementsMap) {
			Set<Element> set = elementsMap.get(name);
			if (set != null) {
				set.remove(element);
				// An empty set is removed with its key, so this path leaves no empty sets in the
				// map.
				if (set.isEmpty()) elementsMap.remove(name);
			}
		}
	}

	/** Registers an element under its join name and each of its tags. */
	public void registerElementAll(Element element) {
		for (String name : element.getJoinNames()) registerElement(element, name);
	}

	public void unregisterElementAll(Element element) {
		for (String name : element.getJoinNames()) unregisterElement(element, name);
	}

	public void registerElement(Element element) {
		registerElementAll(element);
	}

	public void unregisterElement(Element element) {
		unregisterElementAll(element);
	}

	public void registerLabel(Label label) {
		registerElementAll(label);
	}

	public void unregisterLabel(Label label) {
		unregisterElementAll(label);
	}

	/** Removes an element that leaves the GUI from the join registry. */
	public void removeElement(Element element) {
		unregisterElementAll(element);
	}

	/** Sends the press of a joined button ("d12=1") to the systems that take join changes. */
	public void sendPress(ButtonElement button) {
		sendJoinChange(button.getJoinName(), "1");
	}

	/** Sets the value of every element on a join. */
	public void setValue(String joinName, String value) {
		// Works on a copy of the join's set, so an element's setValue can register or unregister
		// elements without disturbing this loop.
		for (Element element : getElements(joinName)) element.setValue(value);
	}

	/************************************************************************
	 * Remote systems
	 */

	public void createSystems() {
		// The features that answer the systems on their joins register themselves (see handleCommand).
		new com.braririx.droidviewer.command.SystemInfoFeature(this, "d10001");
		new com.braririx.droidviewer.command.SystemInfoFeature(this, "d10002");
		new com.braririx.droidviewer.command.SwitchFeature(this, "d17931");
		new com.braririx.droidviewer.command.SwitchFeature(this, "d17932");
		new com.braririx.droidviewer.command.AuthResponseHandler(this);
		for (PropertyMap params : systemsByName.values()) {
			activeSystems.add(new RemoteSystem(this, params));
		}
	}

	public void initializeSystems() {
		// Starts only the systems that createSystems built. Before that the list is empty and
		// nothing happens.
		for (RemoteSystem system : activeSystems) system.start();
	}

	public List<RemoteSystem> getActiveSystems() {
		return activeSystems;
	}

	/** The data channels of the systems whose data type (ControlMessage.getType()) is type. */
	public List<ControlMessage> getDataChannels(String type) {
		List<ControlMessage> list = new ArrayList<ControlMessage>(activeSystems.size());
		for (RemoteSystem system : activeSystems) {
			ControlMessage channel = system.getDataChannel();
			// Systems with no data channel yet are skipped.
			if (channel != null && channel.getType().equals(type)) list.add(channel);
		}
		return list;
	}

	public boolean isOnline() {
		return com.braririx.droidviewer.core.NetworkMonitor.getInstance().isConnected();
	}

	/**
	 * Applies a join change (key, value) to the elements on that join, except its "sender"; a
	 * list item key "l3:2:s5" sets field s5 of item 2 of list l3. With "settoken" the token named
	 * by "token" is set on the elements (or the list item's field) instead, to "value" or else its
	 * value in "tokensAndValues". With "sendupdate" the change also goes to the systems that take
	 * join changes, and with "fireEvent" to the scripts as a JoinChangeEvent. A sound on the join
	 * ("d12" plays the sound j="12") plays unless "noSound" is set.
	 */
	@SuppressWarnings("unchecked")
	public void applyJoinChange(PropertyMap command) {
		String key = command.getString("key", "");
		// An empty key returns here, before charAt(0) below can be reached.
		if (key.isEmpty()) return;
		String value = command.getString("value", "");
		if (command.getBoolean("settoken", false)) {
			String token = command.getString("token", "");
			Map<String, String> tokens = (Map<String, String>)command.get("tokensAndValues");
			// An explicit "value" wins. Without one, the token's entry in tokensAndValues is used,
			// and with neither the token is set to null.
			String tokenValue = command.getString("value", tokens == null ? null : tokens.get(token));
			for (Element element : getElements(key)) element.setProp(token, tokenValue);
			// Splits at most twice, so the field part keeps any later colons. "l3:2:s5" gives
			// "l3", "2" and "s5".
			String[] item = key.split(":", 3);
			// Elements registered on the full key already got the token above. Here the list
			// itself updates field s5 of item 2.
			if (key.charAt(0) == 'l' && item.length == 3) {
				for (Element element : getElements(item[0])) {
					if (element instanceof ListElement) ((ListElement)element).setItemValues(item[2], token, tokenValue, TextUtils.parseInt(item[1]));
				}
			}
			return;
		}
		int colon = key.indexOf(':');
		// itemEnd is the second colon. For "l3:2:s5" colon is 2 and itemEnd is 4, which gives
		// index 2, list "l3" and field "s5".
		int itemEnd = colon == -1 ? -1 : key.indexOf(':', colon + 1);
		// A key with fewer than two colons, or not starting with 'l', skips the list path and
		// reaches only the elements below.
		if (key.charAt(0) == 'l' && itemEnd != -1) {
			int index = TextUtils.parseInt(key.substring(colon + 1, itemEnd));
			for (Element element : getElements(key.substring(0, colon))) {
				if (element instanceof ListElement) ((ListElement)element).setItemValue(key.substring(itemEnd + 1), value, index);
			}
		}
		// The sender, when given, is skipped in the loop below, so the element that made the
		// change is not set again from it.
		Object sender = command.get("sender");
		for (Element element : getElements(key)) {
			// A system feature on the join answers the system the change came from.
			if (element instanceof com.braririx.droidviewer.command.SystemInfoFeature)
				((com.braririx.droidviewer.command.SystemInfoFeature)element).handleEvent(value, (RemoteSystem)command.get("system"));
			else if (element != sender) element.setValue(value);
		}
		// A gesture action with a transition: its properties are the change, animated with its time (s) and ease
		PropertyMap action = command.get("transition") instanceof PropertyMap ? (PropertyMap)command.get("transition") : null;
		// time is in seconds, so the default "0.5" becomes 500 ms. An ease name outside EASINGS
		// gives index -1.
		if (action != null) setProperties(key, action, 0, (long)(1000 * TextUtils.parseDouble(action.getString("time", "0.5"))),
				EASINGS.indexOf(action.getString("ease", "")), null, null);
		// Sound plays by default, and noSound set to true mutes only this change. The sound player
		// is created on first use.
		if (!command.getBoolean("noSound", false)) getSoundPlayer().play(key, value);
		if (command.getBoolean("sendupdate", false)) sendJoinChange(key, value);
		if (command.getBoolean("fireEvent", false) && scriptBridge != null) {
			Element element = findElement(key);
			// The value reaches scripts as the integer from TextUtils.parseInt, and the key fills
			// both join arguments.
			scriptBridge.fireJoinEvent(Events.EventType.JoinChanged, key, key, TextUtils.parseInt(value),
					element == null ? null : element.getJoinProps(), element == null ? null : element.getTags());
		}
	}

	/** Sends the release of a joined button ("d12=0") to the systems that take join changes. */
	public void sendRelease(ButtonElement button) {
		sendJoinChange(button.getJoinName(), "0");
	}

	/** Sends a join change ("d12=1") to the systems that take join changes. */
	private void sendJoinChange(String key, String value) {
		// Only channels of the ControlRequest type take join changes, and each of them gets the
		// same key and value.
		for (ControlMessage message : getDataChannels(ControlRequest.TYPE_NAME)) message.sendKeyValue(key, value);
	}

	/** Applies the join changes (key, value, system, sendupdate) that systems send to the GUI. */
	public void applyJoinChanges(List<PropertyMap> updates) {
		// Updates apply one by one in list order, so a later update to the same join wins.
		for (PropertyMap update : updates) applyJoinChange(update);
	}

	/** Runs a named command (a GUI cmd) with the given tokens; false if there is no such command. */
	public boolean runCommand(String name, Map<String, String> tokens) {
		PropertyMap command = macrosByName.get(name);
		if (command == null) return false;
		// Tokens go on a new PropertyMap built from the command, not on the stored command in
		// macrosByName.
		PropertyMap copy = new PropertyMap(command);
		if (tokens != null) copy.put("tokensAndValues", tokens);
		// A cmd goes to the system it is written in; "" is the <controlsystem>.
		String system = command.getString("deviceName", "");
		for (RemoteSystem sys : activeSystems) {
			// Every system with that name gets the command. A name that no system has sends
			// nothing, yet the method still returns true.
			if (system.equals(sys.getName())) sys.sendCommand(copy);
		}
		return true;
	}

	/** Runs a named macro: its commands and macros in order. */
	@SuppressWarnings("unchecked")
	public void startMacro(String name) {
		PropertyMap macro = macroCommands.get(name);
		// Unknown macros, and macros without a command list, do nothing.
		if (macro == null) return;
		List<Object> commands = (List<Object>)macro.get("commands");
		if (commands == null) return;
		for (Object o : commands) {
			PropertyMap step = (PropertyMap)o;
			// A step naming a macro runs that whole macro before the next step. Steps with neither
			// key are skipped.
			if (step.containsKey("commandName")) runCommand(step.getString("commandName"), null);
			else if (step.containsKey("macroName")) startMacro(step.getString("macroName"));
		}
	}

	/** The context that the GUI's HTTP requests run in, with the GUI's cookies. */
	public HttpContext getHttpClientConfig() {
		HttpClientContext context = HttpClientContext.create();
		// Each call builds a new context on the same cookie store, so requests share cookies and
		// nothing else from earlier contexts.
		context.setCookieStore(cookieStore);
		return context;
	}

	/** The debugger's /rtm session, while one is open. */
	public DebugListener getDebugListener() {
		return scriptBridge == null ? null : scriptBridge.getDebugListener();
	}

	public DebugListener getCurrentEventSource() {
		return getDebugListener();
	}

	/************************************************************************
	 * Scripts
	 */

	public ScriptBridge getEventDispatcher() {
		return scriptBridge;
	}

	public ScriptBridge getScriptBridge() {
		return scriptBridge;
	}

	/**
	 * Copies the script runtime, the injected script and the GUI's scripts into the GUI's js
	 * folder and writes remotescriptview.html there, the page that loads them in that order; then
	 * posts scriptsLoadingComplete. Runs on a thread of its own.
	 */
	public void loadScripts() {
		new Thread(new Runnable() { public final void run() {
			try {
				File jsDir = new File(CacheManager.getInstance().getJsDir(guiId));
				List<String> names = new ArrayList<String>();
				// The runtime is listed first, so the page loads it before the injected script and
				// the GUI's scripts.
				copyScript(context.getResources().openRawResource(com.braririx.droidviewer.util.UiResources.iviewerScript), new File(jsDir, "iviewer.js"));
				names.add("iviewer.js");
				int injectResource = properties.getInt("injectScriptResource", 0);
				String injectName = properties.getString("injectScriptName", "");
				// The injected script needs the flag, a resource id and a name. If any is missing
				// it is skipped.
				if (injectScriptEnabled && injectResource != 0 && !injectName.isEmpty()) {
					copyScript(context.getResources().openRawResource(injectResource), new File(jsDir, injectName));
					names.add(injectName);
				}
				for (String file : scriptFiles) {
					try {
						// A script that fails to load is left out of the list, so the page never
						// asks for it, and the other scripts still go ahead.
						copyScript(new URL(resolveUrl(file)).openStream(), new File(jsDir, file));
						names.add(file);
					} catch (Exception e) { }
				}
				// %GUI_ID% gets the id as a JSON string, and %SCRIPTS% gets the names as a JSON
				// array such as ["iviewer.js","main.js"].
				String html = new String(readScript(context.getResources().openRawResource(com.braririx.droidviewer.util.UiResources.scriptViewHtml)), TextUtils.UTF8_CHARSET)
						.replace("%GUI_ID%", TextUtils.toJsonString(guiId, jsonMapper))
						.replace("%SCRIPTS%", TextUtils.toJson(names, jsonMapper));
				copyScript(new java.io.ByteArrayInputStream(html.getBytes(TextUtils.UTF8_CHARSET)), new File(jsDir, "remotescriptview.html"));
			} catch (Exception e) { }
			// Posted after success and after any Exception alike, so listeners waiting for scripts
			// always hear back.
			EventBus.post("scriptsLoadingComplete", GuiEngine.this, null);
		}}, "ScriptLoader").start();
	}

	private static byte[] readScript(InputStream in) throws java.io.IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			com.braririx.droidviewer.util.SystemUtils.copyStream(in, out, 8192);
			return out.toByteArray();
		} finally {
			// The stream is closed even when copying fails, so callers never close it themselves.
			in.close();
		}
	}

	private static void copyScript(InputStream in, File file) throws java.io.IOException {
		byte[] data = readScript(in);
		// Script names may contain folders, such as "lib/a.js", so parent folders are created
		// first.
		file.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Creates the script bridge. The systems start at once for the GUI's own page (remote false),
	 * whose host reaches /sig and /rpc on the local server's port; a remote page starts them when
	 * it reports ready.
	 */
	public void startScriptBridge(boolean remote, int port) {
		// The bridge is created on the first call and reused by later ones.
		if (scriptBridge == null) scriptBridge = new ScriptBridge(this);
		if (!remote) scriptBridge.startSystems();
	}

	public MathParser getMathParser() {
		if (mathParser == null) mathParser = new MathParser();
		return mathParser;
	}

	/************************************************************************
	 * Views, scaling and transitions
	 */

	public PageViewController getPageViewController() {
		return pageViewController;
	}

	public void setPageViewController(PageViewController controller) {
		pageViewController = controller;
	}

	public PageTransitionManager getTransitionManager() {
		if (transitionManager == null) transitionManager = new PageTransitionManager(this);
		return transitionManager;
	}

	/** The ease names of transitions in the order of PageTransitionManager.start's interpolator types. */
	private static final List<String> EASINGS = java.util.Arrays.asList("easeInOut", "easeIn", "easeOut", "linear");
	/** The view properties that the transition manager animates for an element's property changes. */
	private static final String[] ANIMATED = { "frame", "scale", "alpha", "rotationX", "rotationY", "rotation" };

	/**
	 * Applies props (x, y, w, h, scale, opacity, xrotation, yrotation, zrotation, theme) to the
	 * elements on join as their "P" property change. With a duration (ms) the views animate after
	 * delay (ms) with the interpolator type easing (0 to 3 as PageTransitionManager.start takes);
	 * script then runs with args when the animation ends, or at once without a duration.
	 */
	public void setProperties(final String join, final Map<String, Object> props, final long delay, final long duration, final int easing,
			final String script, final List<?> args) {
		PageTransitionManager tracker = getTransitionManager();
		if (tracker.isActive()) {
			// An earlier change is collected and its run already posted: follow it, so it keeps its own animators
			handler.post(new Runnable() { public void run() {
				// Each retry goes to the end of the main queue and posts itself again while a
				// transition is active. Changes therefore apply in the order they were posted.
				setProperties(join, props, delay, duration, easing, script, args);
			}});
			return;
		}
		// The tracker is used when there is a duration to animate or a script to run. With
		// neither, the properties are set directly.
		boolean tracked = duration > 0 || script != null;
		if (tracked) tracker.start(delay, duration, easing, script, args);
		for (Element element : getElements(join)) {
			if (duration > 0) {
				// Each element is registered for every animated property before its change is
				// applied below.
				for (String property : ANIMATED) tracker.registerElement(element, property);
			}
			// The property name is the type char, the join number and "P", so a 'd' element on
			// join 12 gets "d12P". props goes as the new value.
			element.propertyChange(new java.beans.PropertyChangeEvent(this, "" + element.getTypeChar() + element.getJoinNumber() + "P", null, props));
		}
		if (tracked) tracker.runTransition();
	}

	public GestureDispatcher getGestureDispatcher() {
		if (gestureDispatcher == null) gestureDispatcher = new GestureDispatcher(context);
		return gestureDispatcher;
	}

	/** The input field that holds the keyboard in the portrait (primary) or landscape layout. */
	public InputField getKeyboardField(boolean portrait) {
		return keyboardFields[portrait ? 0 : 1];
	}

	public void setKeyboardField(InputField field, boolean portrait) {
		keyboardFields[portrait ? 0 : 1] = field;
	}

	public float getScale() {
		return scale;
	}

	public boolean setScale(float value) {
		// Compares the floats exactly. The new value is stored even when it is unchanged.
		boolean changed = value != scale;
		scale = value;
		return changed;
	}

	public int scalePixels(int value) {
		// Rounds to the nearest pixel, so at scale 1.5 a value of 11 gives 16.5, which rounds to
		// 17.
		return Math.round(value * scale);
	}

	public float scaleFloat(float value) {
		return value * scale;
	}

	public int unscalePixels(int value) {
		// Not an exact inverse of scalePixels. At scale 1.5, 1 px scales to 2 and unscales back as
		// 1.33, which rounds to 1, while 17 unscales as 11.33, which rounds to 11.
		return Math.round(value / scale);
	}

	public float unscaleFloat(float value) {
		return value / scale;
	}

	public void scaleRect(Rect rect) {
		// Each edge is rounded on its own, so the width can differ from a scaled width. At scale
		// 1.5, left 1 and right 2 become 2 and 3 (width 1), while scalePixels(1) is 2.
		rect.set(scalePixels(rect.left), scalePixels(rect.top), scalePixels(rect.right), scalePixels(rect.bottom));
	}

	public Rect scaledRectCopy(Rect rect) {
		Rect copy = new Rect(rect);
		scaleRect(copy);
		return copy;
	}

	/************************************************************************
	 * Bitmaps, sounds and assets
	 */

	public Paint getBitmapPaint() {
		return bitmapPaint;
	}

	public Paint getImagePaint() {
		return imagePaint;
	}

	public Paint getDefaultPaint() {
		return defaultPaint;
	}

	public Paint getDebugPaint() {
		return debugPaint;
	}

	/** Creates the outline paint when the GUI asks for its layout to be drawn. */
	public void initDebugPaint() {
		if (drawOutline) {
			debugPaint = new Paint();
			debugPaint.setColor(Color.RED);
			debugPaint.setStyle(Paint.Style.STROKE);
		}
	}

	public BitmapFactory.Options getDecodeOptions() {
		return decodeOptions;
	}

	public AssetCache getResourceLoader() {
		// Stays null until loadGui has a GUI id, so callers must handle null.
		if (resourceLoader == null && guiId != null)
			resourceLoader = new AssetCache(this, CacheManager.getInstance().getCachePath(guiId), 0);
		return resourceLoader;
	}

	public SoundPlayer getSoundPlayer() {
		if (soundPlayer == null) soundPlayer = new SoundPlayer(this);
		return soundPlayer;
	}

	public Map<String, PropertyMap> getGlobalCommands() {
		return globalCommands;
	}

	public boolean hasBitmap(String url) {
		synchronized (bitmaps) {
			WeakReference<Bitmap> ref = bitmaps.get(url);
			// A cleared weak reference counts as missing, although its entry stays in the map.
			return ref != null && ref.get() != null;
		}
	}

	public void evictBitmap(String url) {
		synchronized (bitmaps) {
			bitmaps.remove(url);
		}
	}

	public void clearBitmapCache() {
		synchronized (bitmaps) {
			bitmaps.clear();
		}
	}

	/**
	 * Returns the bitmap of an image URL from memory, a local file or the asset cache, or null
	 * while it loads; the asset cache then posts imageLoaded with the entry, whose source is url,
	 * to the views that wait for it.
	 */
	public Bitmap loadBitmap(String url, boolean cache, Element requester) {
		if (url == null || url.isEmpty()) return null;
		synchronized (bitmaps) {
			WeakReference<Bitmap> ref = bitmaps.get(url);
			Bitmap bitmap = ref == null ? null : ref.get();
			// A hit in memory skips decoding. The lookup uses the URL as given, before resolving.
			if (bitmap != null) return bitmap;
		}
		if (url.startsWith("res:")) {
			// An image bundled with the app, named as res:<drawable name> like the bundled GUI's res: URL
			int id = context.getResources().getIdentifier(url.substring(4), "drawable", context.getPackageName());
			Bitmap bitmap = id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id, decodeOptions);
			// With cache false the bitmap is still decoded but not kept, so the next call decodes
			// it again.
			if (bitmap != null && cache) synchronized (bitmaps) { bitmaps.put(url, new WeakReference<Bitmap>(bitmap)); }
			return bitmap;
		}
		String location = resolveUrl(url);
		boolean local = location.startsWith("file://");
		AssetCache loader = local ? null : getResourceLoader();
		// A remote image with no asset cache yet returns null without queuing any request.
		if (!local && loader == null) return null;
		// The asset cache keys its entries by the unresolved url.
		File file = local ? new File(location.substring(7)) : loader.getCachedFile(url);
		if (file != null && file.exists()) {
			// For a remote URL, a cached file that fails to decode is fetched again below. For a
			// local file the method just returns null.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
			if (bitmap != null) {
				if (cache) synchronized (bitmaps) { bitmaps.put(url, new WeakReference<Bitmap>(bitmap)); }
				return bitmap;
			}
		}
		if (!local) loader.preload(url, location, false, !cache, TextUtils.fileExtension(url), null, 1, 0, 0, null, null);
		return null;
	}

	/** Queues the images, sprite sheets and fonts that a page needs and the cache lacks. */
	public void fetchResources(LinkedHashSet<String> images, LinkedHashSet<String> spritesheets, LinkedHashSet<String> fonts) {
		AssetCache loader = getResourceLoader();
		// Before loadGui has an id there is no cache to fill, so nothing is queued.
		if (loader == null) return;
		for (String url : images) loader.preload(url, resolveUrl(url), false, false, TextUtils.fileExtension(url), null, 1, 0, 0, null, null);
		for (String url : spritesheets) loader.preload(url, resolveUrl(url), false, false, TextUtils.fileExtension(url), null, 1, 0, 0, null, null);
		for (String url : fonts) loader.preload(url, resolveUrl(url), false, false, TextUtils.fileExtension(url), null, 1, 0, 5, null, null);
	}

	/**
	 * Starts preloading the GUI's assets when asked to. Returns true when a preload runs, which
	 * ends with assetsEndPreload.
	 */
	public boolean startAssetPreload(boolean preloadAssets) {
		AssetCache loader = preloadAssets ? getResourceLoader() : null;
		if (loader == null) return false;
		LinkedHashSet<String> images = new LinkedHashSet<String>(), spritesheets = new LinkedHashSet<String>(), fonts = new LinkedHashSet<String>();
		// Collects from every page and subpage, not only the current one. The LinkedHashSets drop
		// duplicates and keep first-seen order.
		for (PageElement page : pages.values()) page.collectResources(images, spritesheets, fonts);
		for (Subpage group : groupsByName.values()) group.collectResources(images, spritesheets, fonts);
		// Only the requests queued here count towards the preload that assetsEndPreload ends.
		loader.enablePreload();
		fetchResources(images, spritesheets, fonts);
		loader.disablePreload();
		// A total of zero means nothing was queued, and then the caller gets false.
		return loader.getPreloadTotal() > 0;
	}
}
