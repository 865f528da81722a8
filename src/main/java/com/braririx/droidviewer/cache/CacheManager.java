/*
 * Keeps one cache directory per GUI URL under the app's files directory in "caches", each a
 * UUID-named subdirectory described by a manifest.json property map. The constructor loads every
 * readable manifest into memory, after first wiping the whole cache if the "discard_caches"
 * preference is set. acquireEntry maps a GUI URL to an entry UUID, either creating a new entry or
 * clearing the parts a reload asks for. The other methods read or change that entry's properties,
 * and some write the manifest back through saveManifest. initialize must run once before
 * getInstance can be used.
 */
package com.braririx.droidviewer.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.braririx.droidviewer.Toggles;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.SystemUtils;
import com.braririx.droidviewer.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

public final class CacheManager
{
    /**
     * Process-wide singleton, created by the first initialize call.
     */
    private static CacheManager instance;

    /**
     * Names of the subdirectories inside each entry directory; acquireEntry deletes them
     * selectively on reload.
     */
    public static String imagesDir = "images", soundsDir = "sounds", videosDir = "videos", fontsDir = "fonts", jsDir = "__js__";

    /**
     * File name used for the GUI when the entry has no "guiFile" property.
     */
    private static String cachedGuiName = "cached.gui";

    /**
     * Manifest of each cache entry, keyed by its "uuid" property; all public access goes through
     * synchronized methods except isBuiltin.
     */
    private final Map<String, PropertyMap> entries = new HashMap<String, PropertyMap>();
    private final ObjectMapper mapper = new ObjectMapper();

    private File cacheDir;

    /**
     * Only the first call uses the context; later calls return the existing instance unchanged.
     */
    public static CacheManager initialize(Context context)
    {
        if (instance == null)
            instance = new CacheManager(context);
        return instance;
    }

    public static CacheManager getInstance()
    {
        if (instance == null)
            throw new NullPointerException("CacheManager has not been initialized");
        return instance;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public final File getCacheDir()
    {
        return this.cacheDir;
    }

    private CacheManager(Context context)
    {
        // The discard flag is cleared and committed before anything is deleted, so a single
        // request wipes the cache once and not on every start.
        SharedPreferences prefs = context.getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE);
        boolean discardCaches = prefs.getBoolean("discard_caches", false);
        if (discardCaches)
        {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("discard_caches", false);
            edit.commit();
        }

        cacheDir = new File(context.getFilesDir(), "caches");

        // With a null name, deleteEntryFiles removes the caches directory itself, and the block
        // below recreates it empty.
        if (discardCaches && cacheDir.exists())
            deleteEntryFiles(cacheDir, null);

        if (!cacheDir.exists())
            if (!cacheDir.mkdirs())
                cacheDir = null;

        // When the directory cannot be created, no manifests are loaded and the map stays empty.
        if (cacheDir == null)
            return;

        // Only subdirectories holding a regular manifest.json become entries; any read or parse
        // error just skips that subdirectory.
        for (File f : cacheDir.listFiles())
        {
            if (!f.isDirectory())
                continue;

            File manfile = new File(f, "manifest.json");
            if (!manfile.exists() || !manfile.isFile())
                continue;

            try
            {
                PropertyMap pm = mapper.readValue(manfile, PropertyMap.class);
                if (pm != null)
                {
                    // Reload flags are dropped on load so a request saved in an earlier run does
                    // not trigger again.
                    pm.remove("reloadGUI");
                    pm.remove("reloadAssets");

                    String uuid = pm.getString("uuid");
                    if (uuid != null)
                        entries.put(uuid, pm);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Deletes dir/fname, or dir itself when fname is null; returns true when the target is gone,
     * either already absent or deleted recursively.
     */
    private static boolean deleteEntryFiles(File dir, String fname)
    {
        File entryDir = (fname != null ? new File(dir, fname) : dir);
        return !entryDir.exists() || SystemUtils.deleteRecursively(entryDir);
    }

    /**
     * Scans entries for one whose "guiURL" equals guiUrl; without a match, or after an unzipped
     * entry is discarded, it creates a fresh entry and returns its UUID, or null if its directory
     * cannot be made.
     */
    public synchronized String acquireEntry(String guiUrl, PropertyMap extras) throws NullPointerException
    {
        // throws on a null URL
        guiUrl.isEmpty();

        Toggles.init();

        for (Map.Entry<String, PropertyMap> entry : entries.entrySet())
        {
            String uuid = entry.getKey();
            PropertyMap cacheEntry = entry.getValue();

            if (cacheEntry.get("guiURL").equals(guiUrl))
            {
                boolean unzipped = cacheEntry.getBoolean("unzipped");

                boolean reloadGui = false, reloadAssets = false;
                // A flag present in extras overrides the one stored in the manifest; with neither,
                // the flag is false.
                if (extras != null && extras.get("reloadGUI") != null)
                    reloadGui = extras.getBoolean("reloadGUI");
                else if (cacheEntry.containsKey("reloadGUI"))
                    reloadGui = cacheEntry.getBoolean("reloadGUI");

                if (extras != null && extras.get("reloadAssets") != null)
                    reloadAssets = extras.getBoolean("reloadAssets");
                else if (cacheEntry.containsKey("reloadAssets"))
                    reloadAssets = cacheEntry.getBoolean("reloadAssets");

                // Both stored flags are reset to "0" once read, so each reload request is applied
                // only once.
                cacheEntry.put("reloadGUI", "0");
                cacheEntry.put("reloadAssets", "0");

                // For an unzipped entry an asset reload forces a GUI reload: unzipped=true and
                // reloadAssets=true turn reloadGui=false into true.
                reloadGui = reloadGui || (unzipped && reloadAssets);

                if (!reloadGui && !reloadAssets)
                    return uuid;

                // A GUI reload forgets the located GUI file, its base URL, the encryption, unzip
                // and builtin markers and the persistent tokens.
                if (reloadGui)
                {
                    cacheEntry.remove("persistentTokens");
                    cacheEntry.remove("guiFile");
                    cacheEntry.remove("guiBaseURL");
                    cacheEntry.remove("encrypted");
                    cacheEntry.remove("unzipped");
                    cacheEntry.remove("builtin");
                }

                if (!guiUrl.isEmpty())
                {
                    File cacheDirFile = new File(cacheEntry.getString("cachePath"));

                    // An unzipped entry is discarded whole; the break leaves the loop, so the code
                    // below creates a new entry with a new UUID for the same URL.
                    if (unzipped)
                    {
                        deleteEntryFiles(cacheDirFile, null);
                        entries.remove(uuid);
                        break;
                    }

                    // An asset reload clears assets.json and the image, sound and video
                    // directories; fonts are kept.
                    if (reloadAssets)
                    {
                        deleteEntryFiles(cacheDirFile, "assets.json");
                        deleteEntryFiles(cacheDirFile, imagesDir);
                        deleteEntryFiles(cacheDirFile, soundsDir);
                        deleteEntryFiles(cacheDirFile, videosDir);
                    }

                    File gf = new File(cacheDirFile, cachedGuiName);
                    if (reloadGui)
                        gf.delete();

                    // Any reload clears the script directory; getJsDir recreates it on demand.
                    deleteEntryFiles(cacheDirFile, jsDir);
                }

                saveManifest(cacheEntry);

                return uuid;
            }
        }

        String uuid;
        // Draws random UUIDs until one is not already a key in entries.
        for (; ; )
        {
            uuid = UUID.randomUUID().toString();
            if (!entries.containsKey(uuid))
                break;
        }
        File cacheDirFile = new File(cacheDir, uuid);
        // mkdirs on the script directory also creates the entry directory; if that fails, null is
        // returned and nothing is recorded.
        if (!new File(cacheDirFile, jsDir).mkdirs())
        {
            uuid = null;
        }
        else
        {
            // PropertyMap.of takes value–key pairs; "builtin" is the string "true" when the URL
            // starts with "res:", as in "res:main".
            PropertyMap manifest = PropertyMap.of(uuid, "uuid", guiUrl, "guiURL", Boolean.toString(guiUrl.startsWith("res:")), "builtin", cacheDirFile.getAbsolutePath(), "cachePath", new Date().toGMTString(), "dateCached");

            entries.put(uuid, manifest);
            saveManifest(manifest);
        }

        return uuid;
    }

    /**
     * Overwrites cacheDir/<uuid>/manifest.json with the map serialized as UTF-8 JSON; write
     * failures are ignored, so the in-memory map can differ from disk.
     */
    private synchronized void saveManifest(PropertyMap json)
    {
        final File manfile = new File(cacheDir.getAbsolutePath() + File.separator + json.getString("uuid", "") + File.separator + "manifest.json");
        try
        {
            String jsonString = TextUtils.toJson(json, mapper);
            FileOutputStream os = new FileOutputStream(manfile, false);
            os.write(jsonString.getBytes("utf-8"));
            os.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null for an unknown UUID.
     */
    public synchronized String getCachePath(String uuid) throws NullPointerException
    {
        final PropertyMap pm = entries.get(uuid);
        return (pm == null ? null : pm.getString("cachePath"));
    }

    /**
     * Ensures <cachePath>/__js__ exists as a directory, deleting a plain file of that name first;
     * returns null if mkdir fails.
     */
    public synchronized String getJsDir(final String uuid) throws NullPointerException
    {
        final String jsdir = getCachePath(uuid) + File.separatorChar + jsDir;
        final File d = new File(jsdir);

        boolean create = true;
        if (d.exists())
        {
            if (!d.isDirectory())
                d.delete();
            else
                create = false;
        }

        if (create && !d.mkdir())
            return null;

        return jsdir;
    }

    /**
     * Builds the path from the stored relative "guiFile" or, without one, the default cached.gui
     * inside the entry directory.
     */
    public synchronized File getGuiFile(final String uuid)
    {
        final PropertyMap dat = entries.get(uuid);

        String cacheFile = dat.getString("guiFile");
        return new File(dat.get("cachePath") + File.separator + (cacheFile != null ? cacheFile : cachedGuiName));
    }

    public synchronized String getGuiBaseUrl(String uuid)
    {
        PropertyMap dat = entries.get(uuid);
        return (dat == null ? null : dat.getString("guiBaseURL", null));
    }

    /**
     * path must lie inside the entry directory; only the part after cachePath and its separator is
     * stored, e.g. cachePath "/c/abc" and path "/c/abc/x/main.gui" store "x/main.gui".
     */
    public synchronized void setGuiFile(String uuid, String path, String baseUrl)
    {
        PropertyMap dat = entries.get(uuid);
        String cacheDirPath = dat.getString("cachePath");
        if (cacheDirPath != null)
        {
            path.length();
            path = path.substring(cacheDirPath.length() + 1);
            dat.put("guiFile", path);
            dat.put("guiBaseURL", baseUrl);
            saveManifest(dat);
        }
    }

    public synchronized boolean isUnzipped(String uuid)
    {
        return entries.get(uuid).getBoolean("unzipped");
    }

    /**
     * These setters change only the in-memory manifest; the value reaches disk with the next
     * saveManifest call for the entry.
     */
    public synchronized void markUnzipped(String uuid, boolean unzipped)
    {
        entries.get(uuid).putBoolean("unzipped", unzipped);
    }

    public synchronized void setEncrypted(String uuid, boolean enc)
    {
        entries.get(uuid).putBoolean("encrypted", enc);
    }

    public synchronized void markBuiltin(String uuid, boolean builtin)
    {
        entries.get(uuid).putBoolean("builtin", builtin);
    }

    public boolean isBuiltin(String uuid)
    {
        return entries.get(uuid).getBoolean("builtin");
    }

    /**
     * Reads the asset-reload flag and resets it to "0", so a second call returns false until the
     * flag is set again.
     */
    public synchronized boolean consumeReloadAssets(String uuid)
    {
        final PropertyMap pm = entries.get(uuid);
        boolean res = pm.getBoolean("reloadAssets");
        pm.put("reloadAssets", "0");
        return res;
    }

    /**
     * An unknown UUID is ignored; otherwise the tokens are stored and the manifest is saved.
     */
    public synchronized void setPersistentTokens(String uuid, Map<String, String> tokens)
    {
        Toggles.init();
        Toggles.init();

        PropertyMap dat = entries.get(uuid);
        if (dat != null)
        {
            dat.put("persistentTokens", tokens);
            saveManifest(dat);
        }
    }

    /**
     * Returns the stored map itself, or a new empty map when the entry has no tokens.
     */
    @SuppressWarnings("unchecked")
    public synchronized HashMap<String, String> getPersistentTokens(String uuid)
    {
        HashMap<String, String> dat = (HashMap<String, String>) entries.get(uuid).get("persistentTokens");
        return (dat == null ? new HashMap<String, String>() : dat);
    }
}
