/*
 * Holds two file helpers and a per-process device identifier. copyStream uses a FileChannel
 * transfer when both ends are file streams and a buffered loop otherwise. deleteRecursively
 * removes a file tree depth first. getDeviceId hashes the first usable hardware address with MD5
 * into a hyphenated hex string, caches it in a static field, and uses the Android ID setting when
 * it has no address or no digest.
 */
package com.braririx.droidviewer.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.braririx.droidviewer.core.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public final class SystemUtils
{
    /**
     * Null until a lookup yields a value; if the Android ID fallback also gives null, the whole
     * lookup runs again on the next call.
     */
    private static String cachedDeviceId = null;
    /** What Android 6 and later report in place of the Bluetooth and Wi-Fi addresses. */
    private static final String NO_MAC_ADDRESS = "02:00:00:00:00:00";
    public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException
    {
		if ((out instanceof FileOutputStream) && (in instanceof FileInputStream))
		{
			try
			{
				FileChannel dstChannel = ((FileOutputStream)out).getChannel();
				FileChannel srcChannel = ((FileInputStream)in).getChannel();
                // The transfer starts at byte 0 of the source file, not at the stream's current
                // position, and asks for up to Integer.MAX_VALUE bytes. Any exception falls
                // through to the buffered copy.
                srcChannel.transferTo(0, Integer.MAX_VALUE, dstChannel);

                return;
            }
            catch (Exception e)
            {
                // Fall back to a buffered copy
            }
        }

        // bufferSize must be positive: with 0, read returns 0 at once and nothing is copied, and a
        // negative size throws. Neither stream is closed here.
        byte[] b = new byte[bufferSize];
        int count;
        // The loop ends on -1 at end of stream, and also on a read of 0 bytes.
        while ((count = in.read(b)) > 0)
        {
            out.write(b, 0, count);
        }
    }

    /**
     * Returns true when f does not exist. Children are deleted first because a directory must be
     * empty to delete. childrenDeleted tracks the children's success, and the result is true only if
     * every delete succeeded.
     */
    public static boolean deleteRecursively(File f)
    {
        boolean result = true;

        if (f.exists())
        {
            boolean childrenDeleted = true;
            if (f.isDirectory())
            {
                childrenDeleted = true;
                for (File file : f.listFiles())
                {
                    // The child's result is taken before combining, so one failed child does not
                    // short-circuit the && and skip deleting its siblings.
                    boolean r = deleteRecursively(file);
                    childrenDeleted = childrenDeleted && r;
                }
            }

            boolean r = f.delete();
            result = childrenDeleted && r;
        }

        return result;
    }

    /**
     * Computed once per process and cached. Tries the Bluetooth address, then the Wi-Fi MAC, then
     * the first interface with a MAC. An empty string or NO_MAC_ADDRESS counts as none.
     */
    public static String getDeviceId(Context context)
    {
        if (cachedDeviceId == null)
        {
            String id = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
            {
                // Any exception from the adapter counts as no address.
                try
                {
                    id = adapter.getAddress();
                    if (id != null && (id.isEmpty() || id.equals(NO_MAC_ADDRESS)))
                    {
                        id = null;
                    }
                }
                catch (Exception e)
                {
                    id = null;
                }
            }

            if (id == null)
            {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null)
                {
                    WifiInfo winfo = wm.getConnectionInfo();
                    if (winfo != null)
                    {
                        id = winfo.getMacAddress();
                        if (id != null && (id.isEmpty() || id.equals(NO_MAC_ADDRESS)))
                        {
                            id = null;
                        }
                    }
                }
            }

            if (id == null)
            {
                try
                {
                    Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                    // Stops at the first interface that yields a non-empty formatted address; a
                    // SocketException leaves id null.
                    while (id == null && nets.hasMoreElements())
                    {
                        NetworkInterface n = nets.nextElement();
                        if (n != null)
                        {
                            id = NetworkMonitor.formatMacAddress(n);
                            if (id != null && id.isEmpty())
                            {
                                id = null;
                            }
                        }
                    }
                }
                catch (SocketException e)
                {
                }
            }

            if (id != null)
            {
                try
                {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    int len = id.length();

                    digest.reset();
                    for (int i = 0; i < len; ++i)
                    {
                        // Each char is cast to one byte, so only its low 8 bits enter the digest.
                        digest.update((byte)id.charAt(i));
                    }

                    byte[] hardwareId = digest.digest();

                    len = hardwareId.length;
                    StringBuilder sb = new StringBuilder(len * 3);
                    for (int i = 0; i < len; ++i)
                    {
                        // Hyphens before bytes 4, 6, 8 and 10 lay the 16 digest bytes out as
                        // 8-4-4-4-12 upper-case hex digits, 36 characters in all.
                        if (i == 4 || i == 6 || i == 8 || i == 10)
                        {
                            sb.append('-');
                        }

                        // High nibble first; masking after the shift keeps a negative byte's index
                        // between 0 and 15.
                        sb.append(TextUtils.HEX_DIGITS_UPPER[(hardwareId[i] >> 4) & 0xf]);
                        sb.append(TextUtils.HEX_DIGITS_UPPER[(hardwareId[i]) & 0xf]);
                    }

                    cachedDeviceId = sb.toString();
                }
                catch (NoSuchAlgorithmException e)
                {
                    // digest algorithm not found
                }
            }

            if (cachedDeviceId == null)
            {
                // Reached when no address was found or MD5 is unavailable.
                cachedDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        return cachedDeviceId;
    }
}
