/*
 * Keeps a disk cache of downloaded assets keyed by URL, with an index persisted as assets.json in
 * the root folder. preload creates an entry and a LoadRequest, and enqueue inserts the request
 * into a priority-ordered list and hands a Downloader to a two-thread pool. Each Downloader takes
 * whatever request is at the front, fetches it over HTTP, writes the body to the entry's file and
 * reports back through a main-thread handler, which calls onLoaded to post events. The entries
 * monitor guards entries, folderCache, save and load, while pendingLoads is locked on its own.
 * Index saves are debounced through a delayed handler message, and entries restored at startup are
 * checked against the disk on first use.
 */
package com.braririx.droidviewer.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.droidviewer.AppConfig;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

public final class AssetCache {
    /**
     * Supplies the showCacheLoad property and the cookie store shared with every download.
     */
    private final GuiEngine host;
    /**
     * Holds the per-type asset folders and assets.json.
     */
    private final File rootDir;

    /**
     * Keyed by the url the caller passed, not the cleaned source, so lookups must use that same
     * string; its monitor also guards folderCache.
     */
    private final Map<String, CacheEntry> entries;
    /**
     * Kept in descending priority order by enqueue and by re-sorting, and downloaders always take
     * index 0.
     */
    private final List<LoadRequest> pendingLoads;
    /**
     * Maps a folder type to its directory, filled lazily by getFolder.
     */
    private final Map<Integer, File> folderCache;
    /**
     * Set to null by release, after which worker results and scheduled saves are dropped.
     */
    private Handler handler;
    private ThreadPoolExecutor executor;
    /**
     * Work queue of the executor, holding one Downloader per enqueue call; each runnable serves
     * whichever request is at the front when it runs.
     */
    private final BlockingQueue<Runnable> queue;

    private ObjectMapper jsonMapper;
    /**
     * While true, new requests are marked as preloading and counted in preloadTotal.
     */
    private boolean preloadEnabled;
    /**
     * Counts preloading requests reported by onLoaded, compared with preloadTotal to detect the
     * end of a preload batch.
     */
    private int preloadDone;
    private int preloadTotal;
    /**
     * When true, preload start and progress events are posted for display.
     */
    private boolean showCacheLoad;

    /**
     * Fields are serialised under the one-letter JSON names that load reads back from assets.json.
     */
    public final class CacheEntry {
        // 0 = restored from disk, not yet verified; 1 = loading; 2 = cached; 3 = failed
        @JsonProperty("S")
        public int status;
        @JsonProperty("P")
        public final String source;
        @JsonProperty("N")
        public final String fileName;
        @JsonProperty("K")
        public final int folderType;
        @JsonProperty("F")
        public short flags;

        /**
         * Creates an entry in the loading state, status 1.
         */
        public CacheEntry(String url, String name, int type) {
            status = 1;

            source = url;
            fileName = name;
            folderType = type;
        }

        /**
         * Used by preload for a new download; the entry starts in status 1.
         */
        public CacheEntry(String url, String name, int type, int status) {
            this.status = 1;

            source = url;
            fileName = name;
            folderType = type;
        }

        /**
         * Used by load for restored entries: status 0 makes the first lookup check that the file
         * still exists, and the stored flags are kept.
         */
        public CacheEntry(String url, String name, int type, int status, int flags) {
            this.status = 0;

            source = url;
            fileName = name;
            folderType = type;
            this.flags = (short) flags;
        }
    }

    public AssetCache(GuiEngine gui, String rootDirPath, int maxCacheSize) {
        entries = new HashMap<>(32);
        pendingLoads = new ArrayList<>(32);
        folderCache = new HashMap<>(5);
        queue = new LinkedBlockingQueue<>();
        handler = new CacheHandler();
        rootDir = new File(rootDirPath);
        host = gui;
        showCacheLoad = host.getProperties().getBoolean("showCacheLoad", false);

        // Without a usable root folder no executor is created and no stored index is read.
        if (rootDir.exists() || rootDir.mkdir()) {
            // Two fixed threads; with an unbounded queue the pool never grows past them.
            executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, queue);
            load();
        }
    }

    /**
     * Pending requests are cleared before shutdown so queued Downloader runnables that still start
     * find an empty list and return.
     */
    public final void release() {
        synchronized (pendingLoads) {
            pendingLoads.clear();
        }

        queue.clear();
        executor.shutdownNow();

        synchronized (entries) {
            entries.clear();
        }

        // A downloader that was already mid-request still finishes, but with the handler gone its
        // result message and later scheduleSave calls are skipped.
        handler = null;
    }

    /**
     * Produces one item per entry with its source as name and ok true unless the entry failed
     * (status 3); storage and memory are always reported as zero.
     */
    public final PropertyMap getStatus() {
        synchronized (entries) {
            List<PropertyMap> list = new ArrayList<>(entries.size());
            for (Map.Entry<String,CacheEntry> entry : entries.entrySet()) {
                CacheEntry e = entry.getValue();
                PropertyMap item = PropertyMap.of(e.source, "name", Boolean.valueOf(e.status != 3), "ok");

                list.add(item);
            }

            return PropertyMap.of(list, "items", Long.valueOf(0), "storage", Integer.valueOf(0), "memory");
        }
    }

    public final void enablePreload() { preloadEnabled = true; }
    public final void disablePreload() { preloadEnabled = false; }

    public final int getPreloadTotal() { return preloadTotal; }

    /**
     * Resolves the entry's file name inside the folder for its type.
     */
    public final String getEntryPath(CacheEntry entry) {
        File folder = getFolder(entry.folderType);
        return folder == null ? null : new File(folder, entry.fileName).getAbsolutePath();
    }

    /**
     * Cancels at most one pending request for the url, deletes the entry's file and drops it from
     * the index.
     */
    public final void remove(String url) {
        synchronized (pendingLoads) {
            for (LoadRequest req : pendingLoads) {
                if (req.entry.source.equals(url)) {
                    pendingLoads.remove(req);
                    break;
                }
            }
        }

        synchronized (entries) {
            CacheEntry entry = entries.remove(url);
            if (entry != null) {
                String name = entry.fileName;
                // Names that start with the separator are left on disk.
                if (name != null && !name.startsWith(File.separator)) {
                    File parent = getFolder(entry.folderType);
                    if (parent != null) {
                        new File(parent, name).delete();
                    }
                }
            }

            // Queues an index save so the removal also reaches assets.json.
            scheduleSave();
        }
    }

    public final boolean contains(String url) {
        synchronized (entries) {
            return entries.containsKey(url);
        }
    }

    /**
     * Returns the file only for a cached entry; a restored entry (status 0) is first verified on
     * disk and promoted to 2, or dropped if the file is gone.
     */
    public final File getCachedFile(String url) {
        CacheEntry entry;

        synchronized (entries) {
            entry = entries.get(url);
            if (entry == null)
                return null;

            if (entry.fileName != null) {
                File folder = getFolder(entry.folderType);
                if (folder == null)
                    return null;

                File file = new File(folder, entry.fileName);
                if (entry.status == 0) {
                    if (!file.exists()) {
                        entries.remove(url);
                        return null;
                    }

                    entry.status = 2;
                }

                if (entry.status == 2)
                    return file;
            }

            // Failed entries and entries without a file name that are not loading give null here;
            // only loading entries go on.
            if (entry.status != 1)
                return null;
        }

        // Still loading: bump the priority of the pending request
        synchronized (pendingLoads) {
            // The request's priority rises by one per lookup, up to 3, so an asset that is asked
            // for repeatedly gets ahead of others.
            for (LoadRequest req : pendingLoads) {
                if (req.entry == entry) {
                    if (req.priority < 3) {
                        req.priority++;
                    }

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Types 0, 1, 2, 3 and 5 map to CacheManager folder names, and any other type, such as 4 used
     * by put, maps to the root folder itself. Folders are created on first use and cached. Holding
     * the entries lock is fine for callers that already hold it, because Java monitors are
     * reentrant.
     */
    private File getFolder(int type) {
        File folder;
        synchronized (entries) {
            folder = folderCache.get(type);
            if (folder == null) {
                String name = null;
                switch (type) {
                    case 0:
                        name = CacheManager.imagesDir;
                        break;
                    case 1:
                        name = CacheManager.videosDir;
                        break;
                    case 2:
                        name = CacheManager.soundsDir;
                        break;
                    case 3:
                        name = CacheManager.jsDir;
                        break;
                    case 5:
                        name = CacheManager.fontsDir;
                        break;
                    default:
                }

                if (name == null) {
                    folder = rootDir;
                } else {
                    folder = new File(rootDir, name);
                }

                if (!folder.exists()) {
                    folder.mkdir();
                }

                folderCache.put(type, folder);
            }
        }

        return folder;
    }

    public final void preload(String url, String location, boolean skipCache, boolean nocache, String extension, String filename, int priority, int ttlMinutes, int folderType, Map<String, String> authParams, Map<String, String> requestHeaders) {
        String source = ParseUtils.cleanUrl(location);
        if (!source.startsWith("file://")) {
            synchronized (entries) {
                CacheEntry entry = entries.get(url);

                if (entry != null) {
                    // A restored entry whose file is missing is removed, but its status stays 0,
                    // so none of the branches below match and a fresh entry is created further
                    // down.
                    if (entry.status == 0) {
                        if (new File(getFolder(folderType), entry.fileName).exists()) {
                            entry.status = 2;
                        } else {
                            entries.remove(url);
                        }
                    }

                    if (entry.status == 2) {
                        if (!nocache) {
                            return;
                        }

                        if ((entry.flags & 2) != 0) {
                            return;
                        }

                        // The entry returns to loading so getCachedFile stops handing out the file
                        // while it is rewritten.
                        entry.status = 1;

                        LoadRequest req = new LoadRequest(entry, source, authParams, requestHeaders, priority, 0);
                        if (preloadEnabled) {
                            req.preloading = true;
                            preloadTotal++;

                            // Only the first counted preload posts the start event, since
                            // preloadTotal goes from 0 to 1 just once.
                            if (preloadTotal == 1 && showCacheLoad) {
                                EventBus.post("assetsStartPreload", this, PropertyMap.of("Caching Assets...", "message"));
                            }
                        }

                        enqueue(req);
                        return;
                    }

                    if (entry.status == 3) {
                        return;
                    }

                    if (entry.status == 1) {
                        boolean modified = false;
                        synchronized (pendingLoads) {
                            for (LoadRequest req : pendingLoads) {
                                if (req.entry == entry) {
                                    // Priority 3 is never changed, and a lower requested priority
                                    // never lowers a pending one. For example, pending 1 with
                                    // request 1 becomes 2, pending 0 with request 2 becomes 2, and
                                    // pending 2 with request 1 stays 2.
                                    if (req.priority != 3 && req.priority <= priority) {
                                        if (req.priority == priority) {
                                            req.priority = priority + 1;
                                        } else {
                                            req.priority = priority;
                                        }

                                        modified = true;
                                    }
                                    break;
                                }
                            }

                            if (modified) {
                                // Restores the descending order that downloaders rely on when
                                // taking index 0.
                                Collections.sort(pendingLoads);
                            }

                            return;
                        }
                    }
                }

                File file;

                try {
                    // With no file name given, createFile makes a new empty temporary file, so
                    // each new entry gets a unique name.
                    file = createFile(url, filename, extension, nocache, folderType);
                    if (file != null) {
                        entry = new CacheEntry(url, file.getName(), folderType, 1);
                        if (nocache) {
                            // Flag bit 1 marks the entry as uncached: onLoaded does not save for
                            // it and load skips it on the next start.
                            entry.flags |= 1;
                        }

                        entries.put(url, entry);
                        scheduleSave();
                        LoadRequest req = new LoadRequest(entry, source, authParams, requestHeaders, priority, 0);
                        if (preloadEnabled) {
                            req.preloading = true;
                            preloadTotal++;

                            if (preloadTotal == 1 && showCacheLoad) {
                                EventBus.post("assetsStartPreload", this, PropertyMap.of("Caching Assets...", "message"));
                            }
                        }

                        enqueue(req);
                    }
                } catch (Exception e) { }
            }
        }
    }

    /**
     * An explicit fileName is used as given inside the type folder. Otherwise a uniquely named
     * file is created on disk with a "_cached" or "_uncached" prefix. Its extension is the given
     * extension, or the one TextUtils.fileExtension finds in the trimmed url, or "asset" if that
     * is null or empty. Any failure returns null.
     */
    private File createFile(String url, String fileName, String extension, boolean tempFile, int folderType) {
        try {
            File folder = getFolder(folderType);
            File res = null;
            String ext = null;

            if (fileName == null) {
                if (extension == null || extension.isEmpty()) {
                    int start = 0;
                    int end = url.length();
                    // Trims spaces, line feeds, carriage returns and tabs from both ends; a url
                    // made only of these becomes the empty string.
                    while (end > 0) {
                        char ch = url.charAt(end - 1);
                        if (ch != 32 && ch != 10 && ch != 13 && ch != 9) {
                            break;
                        }

                        end -= 1;
                    }

                    for (;start < end; start += 1) {
                        char ch = url.charAt(start);
                        if (ch != 32 && ch != 10 && ch != 13 && ch != 9) {
                            break;
                        }
                    }

                    if (start < end) {
                        url = url.substring(start, end);
                    } else {
                        url = "";
                    }

                    ext = TextUtils.fileExtension(url);
                    if (ext == null || ext.isEmpty()) {
                        ext = "asset";
                    }
                } else {
                    ext = extension;
                }

                // File.createTempFile creates the empty file at once, so the name is reserved
                // before the download writes to it.
                res = File.createTempFile(tempFile ? "_uncached" : "_cached", "." + ext, folder);
            } else {
                res = new File(folder, fileName);
            }

            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores raw bytes under folder type 4, which resolves to the root folder, as an immediately
     * cached entry; no load event is posted.
     */
    public final void put(String url, byte[] data) {
        remove(url);
        File file = createFile(url, null, null, false, 4);

        if (file != null) {
            try {
                FileOutputStream output = new FileOutputStream(file, false);
                // Empty data still leaves an existing, empty file.
                if (data.length != 0) {
                    output.write(data);
                }

                output.close();

                String filename = file.getName();

                synchronized (entries) {
                    // An entry added for the same url while the file was being written is kept,
                    // and the new file is left unindexed.
                    if (!entries.containsKey(url)) {
                        CacheEntry entry = new CacheEntry(url, filename, 4);
                        entry.status = 2;
                        entries.put(url, entry);
                        scheduleSave();
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Inserts after every request with a strictly higher priority, so equal priorities stay in
     * arrival order. For example, with priorities [3, 2, 2, 0], a new 2 goes to index 3. Each call
     * submits one Downloader.
     */
    private void enqueue(LoadRequest req) {
        synchronized (pendingLoads) {
            int priority = req.priority;

            int size = pendingLoads.size();
            int i = 0;
            while (i < size && pendingLoads.get(i).priority > priority) {
                i += 1;
            }

            pendingLoads.add(i, req);
        }

        executor.execute(new Downloader());
    }

    /**
     * Runs one download on a pool thread and reports the outcome to the handler.
     */
    final class Downloader implements Runnable {
        private AssetCache cache;
        LoadRequest request;

        public Downloader() {
            cache = AssetCache.this;
        }

        public final void run() {
            try {
                // The request is taken from the list when the runnable starts, not when it was
                // submitted, so a later high-priority request can be served first.
                if (request == null) {
                    synchronized (cache.pendingLoads) {
                        if (cache.pendingLoads.isEmpty())
                            return;
                        request = cache.pendingLoads.remove(0);
                    }
                }

                HttpResponse response = fetch();

                if (response == null) {
                    request.entry.status = 3;
                } else {
                    StatusLine status = response.getStatusLine();
                    HttpEntity entity = response.getEntity();

                    // A missing status line counts as code 0 and falls into the failure branch.
                    int statusCode = status == null ? 0 : status.getStatusCode();
                    // Only a 2xx response with a body is written; anything else marks the entry
                    // failed.
                    if (entity != null && statusCode >= 200 && statusCode < 300) {
                        File folder = cache.getFolder(request.entry.folderType);
                        File file = new File(folder, request.entry.fileName);
                        FileOutputStream fo = new FileOutputStream(file, false);

                        try {
                            // Streams the body straight into the entry's file, replacing any
                            // earlier contents.
                            entity.writeTo(fo);
                        } finally {
                            fo.close();
                        }

                        request.entry.status = 2;
                    } else {
                        request.entry.status = 3;
                    }
                }
            } catch (Exception e) {
                // Any exception during the write also marks the entry failed, so the handler is
                // still told.
                request.entry.status = 3;
            }

            if (cache.handler != null) {
                // Message 3 marks a preloading result, so onLoaded updates the preload counters;
                // message 1 is an ordinary load.
                cache.handler.sendMessage(cache.handler.obtainMessage(request.preloading ? 3 : 1, request.entry));
            }
        }

        /**
         * Builds a fresh client for each download. The connection and pool timeouts are 30000 ms,
         * and the socket timeout is 30000 * 5 / 3 = 50000 ms. The user agent is the app id, and
         * the host's cookie store is shared. Any exception returns null, which run treats as a
         * failure.
         */
        private HttpResponse fetch() {
            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                int timeout = 30000;
                ConnManagerParams.setTimeout(httpParams, timeout);
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
                HttpConnectionParams.setSoTimeout(httpParams, timeout * 5 / 3);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpProtocolParams.setUserAgent(httpClient.getParams(), AppConfig.getAppId());

                httpClient.setCookieStore(cache.host.getCookieStore());

                if (request.requestHeaders != null) {
                    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                        // Inside this method the name request is the HTTP request; the headers
                        // come from the Downloader's own request field.
                        public final void process(HttpRequest request, HttpContext context) {
                            for (Map.Entry<String, String> entry : Downloader.this.request.requestHeaders.entrySet()) {
                                request.addHeader(entry.getKey(), entry.getValue());
                            }
                        }
                    });
                }

                httpClient.setRedirectHandler(new DefaultRedirectHandler());

                String url = request.url;
                String username = null;
                String password = null;

                // Given auth parameters keep the request URL unchanged; otherwise
                // ParseUtils.parseAuthParams may supply both the credentials and a replacement
                // URL.
                if (request.authParams != null) {
                    username = request.authParams.get("auth_username");
                    password = request.authParams.get("auth_password");
                } else {
                    Map<String, String> authParams = ParseUtils.parseAuthParams(request.url);

                    if (authParams != null) {
                        username = authParams.get("auth_username");
                        password = authParams.get("auth_password");
                        url = authParams.get("url");
                    }
                }

                // Credentials are set only when both username and password are present.
                if (username != null && password != null) {
                    String realm = null;
                    String host = null;
                    String methods = null;
                    String portstr = null;

                    if (request.authParams != null) {
                        realm = request.authParams.get("auth_realm");
                        methods = request.authParams.get("auth_method");
                        host = request.authParams.get("auth_host");
                        portstr = request.authParams.get("auth_port");
                    }

                    // A null, empty or "0" port becomes -1, which AuthScope treats as any port; a
                    // null host, realm or method likewise matches any.
                    int port = portstr == null || portstr.isEmpty() || portstr.equals("0") ? -1 : TextUtils.parseInt(portstr);

                    UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
                    AuthScope authScope = new AuthScope(host, port, realm, methods);

                    httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
                }

                // DefaultRedirectHandler lets the client follow redirects before the response is
                // returned.
                HttpGet httpget = new HttpGet(url);
                return httpClient.execute(httpget);

            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Runs on the main thread through the handler, for failed loads as well as successful ones, so
     * listeners must check the entry's status. The event name follows the same folder types as
     * getFolder.
     */
    protected final void onLoaded(CacheEntry entry, boolean preloading) {
        boolean skipSave = (entry.flags & 1) != 0;
        if (!skipSave) {
            // Uncached entries skip the save, since load would discard them anyway.
            scheduleSave();
        }

        String msg;
        switch (entry.folderType) {
            case 0:
                msg = "imageLoaded";
                break;
            case 1:
                msg = "videoLoaded";
                break;
            case 2:
                msg = "soundLoaded";
                break;
            case 3:
                msg = "scriptLoaded";
                break;
            case 5:
                msg = "fontLoaded";
                break;
            default:
                msg = "assetLoaded";
                break;
        }

        EventBus.post(msg, entry, null);

        // For example, with preloadTotal 4, the fourth reported preload posts the end event. Both
        // counters only ever grow in this code.
        if (preloading) {
            preloadDone++;
            if (showCacheLoad) {
                EventBus.post("assetsPreloadProgress", this, PropertyMap.of("Caching assets...",
                        "message", Integer.valueOf(preloadDone), "progress", Integer.valueOf(preloadTotal), "progressMax"));
            }

            if (preloadDone == preloadTotal) {
                EventBus.post("assetsEndPreload", host, null);
            }
        }
    }

    /**
     * Debounces index writes: while a save message is pending no new one is queued, so changes
     * within 10 seconds lead to a single save 10 seconds after the first change.
     */
    private void scheduleSave() {
        if (handler != null && !handler.hasMessages(2)) {
            handler.sendMessageDelayed(handler.obtainMessage(2), 10000);
        }
    }

    /**
     * Writes the whole index under the entries lock, so no entry changes mid-write. Write failures
     * are ignored, and any still-pending save message is removed because this save already covers
     * it.
     */
    public final void save() {
        synchronized (entries) {
            if (jsonMapper == null) {
                jsonMapper = new ObjectMapper();
            }

            // The index sits next to the type folders and is rewritten whole each time.
            File file = new File(rootDir + File.separator + "assets.json");
            try {
                String json = TextUtils.toJson(entries, jsonMapper);
                FileOutputStream output = new FileOutputStream(file, false);

                output.write(json.getBytes("utf-8"));
                output.close();
            } catch (Exception e) { }
        }

        if (handler != null) {
            handler.removeMessages(2);
        }
    }

    /**
     * Reads assets.json into entries during construction, before any request can be enqueued.
     */
    private void load() {
        try {
            if (jsonMapper == null) {
                jsonMapper = new ObjectMapper();
            }

            File file = new File(rootDir + File.separator + "assets.json");
            if (file.exists()) {
                Map stored = jsonMapper.readValue(file, Map.class);
                if (stored != null) {
                    Iterator iter = stored.entrySet().iterator();
                    Map<String, Object> entryMap = null;

                    while (iter.hasNext()) {
                        Map.Entry<String, Object> kv = (Map.Entry<String, Object>) iter.next();
                        Object o = kv.getValue();
                        if (o instanceof Map) {
                            entryMap = (Map<String, Object>) o;
                            // A missing S, F or K value throws, and the catch below ends the whole
                            // load, keeping only the entries read so far.
                            int status = ((Number) entryMap.get("S")).intValue();
                            // Only cached or still-unverified entries are restored; loading and
                            // failed ones are dropped.
                            if (status == 2 || status == 0) {
                                int flags = ((Number) entryMap.get("F")).intValue();
                                // Uncached entries (flag bit 1) are never restored.
                                if ((flags & 1) == 0) {
                                    CacheEntry entry = new CacheEntry((String) entryMap.get("P"), (String) entryMap.get("N"), ((Number) entryMap.get("K")).intValue(), 0, flags);
                                    Number number = (Number) entryMap.get("W");
                                    if (number != null) {
                                        number.intValue();
                                        ((Number) entryMap.get("H")).intValue();
                                    }

                                    this.entries.put(kv.getKey(), entry);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Holds one pending download; the priority can be changed while the request waits in
     * pendingLoads.
     */
    final class LoadRequest implements Comparable {
        public final CacheEntry entry;
        public final String url;
        public final Map<String, String> authParams;
        public final Map<String, String> requestHeaders;
        public int priority;
        public int attempts;
        public boolean preloading;

        // Higher priority first, the order enqueue keeps and the downloaders take from the front.
        @Override
        public final int compareTo(Object o) {
            return ((LoadRequest) o).priority - priority;
        }

        public LoadRequest(CacheEntry entry, String location, Map<String, String> authParams, Map<String, String> headers, int priority, int attempts) {
            this.entry = entry;
            url = location;
            // Missing auth parameters are derived from the location, so Downloader.fetch normally
            // sees a non-null map when the location carries them.
            this.authParams = authParams == null ? ParseUtils.parseAuthParams(location) : authParams;
            requestHeaders = headers;
            this.priority = priority;
            this.attempts = attempts;
        }
    }

    final class CacheHandler extends Handler {
        private AssetCache cache;

        private CacheHandler() {
            // Load events are posted from the main thread, whichever thread made the cache.
            super(Looper.getMainLooper());
            cache = AssetCache.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            // Message 1 reports an ordinary load, 2 runs a scheduled save and 3 reports a
            // preloading load.
            switch (msg.what) {
                case 1:
                    cache.onLoaded((CacheEntry) msg.obj, false);
                    break;
                case 2:
                    cache.save();
                    break;
                case 3:
                    cache.onLoaded((CacheEntry) msg.obj, true);
                    break;
                default:
                    break;
            }
        }
    }
}
