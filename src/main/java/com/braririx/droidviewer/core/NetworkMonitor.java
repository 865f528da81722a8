/*
 * Tracks the device's local network addressing and connection kind, and publishes a property map
 * describing them whenever it changes. Each refresh builds a fresh map from defaults, ranks the
 * live interfaces with InterfaceInfo and copies the best one's addresses, then classifies the
 * connection and adds Wi-Fi MAC, SSID and a derived local InetAddress. The map is compared with
 * the stored snapshot and, on a difference, stored and posted as "localIPAddressUpdated" on the
 * EventBus. Refreshes come from construction, from the registered ConnectivityReceiver, and from
 * the one-second polling started by startRetrying. Refresh, polling control and snapshot access
 * synchronize on the single instance made by init.
 */
package com.braririx.droidviewer.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class NetworkMonitor {

    /**
     * Assigned only by init, so getInstance returns null until init has run.
     */
    private static NetworkMonitor sInstance;

    /**
     * Last published snapshot; it starts with the defaults and changes only through update.
     */
    private final PropertyMap localInfo;
    private final ConnectivityReceiver receiver;
    private final Context context;
    private Handler handler;
    private Runnable retryTask;
    /**
     * True when the last published refresh classified the connection as anything other than NONE.
     */
    private boolean connected;
    /**
     * Assigned only when refresh publishes a change, so it stays null until the first such change.
     */
    private ConnectionType connectionType;
    private int retryCount;

    private NetworkMonitor(Context context) {
        this.context = context;

        receiver = new ConnectivityReceiver();

        localInfo = new PropertyMap(6);
        fillDefaults(localInfo);

        // The initial refresh runs before the receiver is registered, so the snapshot is filled
        // before any broadcast can arrive.
        refresh(null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // These two actions carry no NetworkInfo, so the receiver refreshes with null and refresh
        // queries the active network itself.
        filter.addAction("vpn.connectivity");
        filter.addAction("com.android.server.vpn.CONNECTIVITY_CHANGE");

        this.context.registerReceiver(receiver, filter);
    }

    public static void init(Context context) {
        sInstance = new NetworkMonitor(context);
    }

    public static NetworkMonitor getInstance() {
        return sInstance;
    }

    /**
     * Cancels any polling in progress, then starts it again. The one Runnable is reused, and one
     * refresh runs immediately. With retryCount 10, each delayed run decrements the count first
     * and reposts only while the result is above zero, so ten delayed refreshes follow at
     * one-second intervals, eleven refreshes in all.
     */
    public final synchronized void startRetrying(Handler h) {
        stopRetrying();

        retryCount = 10;

        if (retryTask == null) {
            final NetworkMonitor monitor = this;
            retryTask = new Runnable() {
                public final void run() {
                    monitor.refresh(null);
                    // Clearing handler through stopRetrying ends the loop early; clearing it on
                    // the last run marks polling as finished, so a later stopRetrying has nothing
                    // to cancel.
                    if (--monitor.retryCount > 0 && monitor.handler != null)
                        monitor.handler.postDelayed(this, 1000L);
                    else
                        monitor.handler = null;
                }
            };
        }

        handler = h;
        h.postDelayed(retryTask, 1000L);
        refresh(null);
    }

    /**
     * Removes the pending run from the handler it was posted to, so this must be called before
     * handler is replaced.
     */
    private synchronized void stopRetrying() {
        if (handler != null) {
            handler.removeCallbacks(retryTask);
            handler = null;
        }
        retryCount = 0;
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * The Wi-Fi flag passed on is true only when the last published connection type was WIFI; the
     * fourth argument is always true.
     */
    public final WakeLock createWakeLock(String name, boolean active) {
        return new WakeLock(context, name, connectionType == ConnectionType.WIFI, true);
    }

    private static String formatIpv4(int input) {
        byte[] b = new byte[4];
        for (int c = 0; c < 4; c++)
            b[c] = (byte) (input >> (c * 8));
        return String.format((Locale) null, "%d.%d.%d.%d", b[0] & 0xFF, b[1] & 0xFF, b[2] & 0xFF, b[3] & 0xFF);
    }

    /**
     * Returns one entry for each up, non-loopback interface that has at least one IPv4 or IPv6
     * address that is not link-local. A null interface or any exception stops enumeration and
     * returns what was gathered so far.
     */
    private List<InterfaceInfo> collectInterfaces() {
        List<InterfaceInfo> results = new ArrayList<InterfaceInfo>(2);
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                InterfaceInfo i = null;
                NetworkInterface iface = e.nextElement();
                if (iface == null) {
                    return results;
                }

                // Loopback interfaces are skipped here, so every entry built below has loopback
                // false.
                if (!iface.isUp() || iface.isLoopback()) continue;

                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (address == null) continue;

                    InetAddress inetAddr = address.getAddress();
                    if (inetAddr == null || inetAddr.isLinkLocalAddress()) continue;

                    int prefix = address.getNetworkPrefixLength();
                    if (inetAddr instanceof Inet4Address) {
                        if (i == null) {
                            i = new InterfaceInfo(iface);
                        }
                        // When an interface holds several addresses of one family, each later one
                        // overwrites the earlier, so the last one listed wins.
                        i.ipv4address = inetAddr.getHostAddress();
                        i.ipv4netmask = formatIpv4(0xFFFFFFFF >>> (32 - prefix));
                        InetAddress broadcast = address.getBroadcast();
                        if (broadcast != null) {
                            i.ipv4broadcast = broadcast.getHostAddress();
                        }
                        continue;
                    } else if (inetAddr instanceof Inet6Address) {
                        if (i == null) {
                            i = new InterfaceInfo(iface);
                        }
                        i.ipv6address = inetAddr.getHostAddress();
                        byte[] netmask = new byte[16];

                        // Fills whole 0xFF bytes while more than eight bits remain, then one
                        // partial byte. Prefix 60 fills seven bytes, leaving p = 4, so byte 7
                        // becomes 0xF0. Prefix 64 also fills seven, and the remaining p = 8 sets
                        // byte 7 to 0xFF.
                        short index = 0;
                        short p = (short) prefix;
                        while (p > 8) {
                            netmask[index++] = (byte) 0xFF;
                            p -= 8;
                        }

                        if (p > 0) {
                            netmask[index] = (byte) (0xFF << (8 - p));
                        }
                        // %X prints a negative Byte as its unsigned value, so a mask byte of 0xFF
                        // comes out as "FF", not as a sign-extended int.
                        i.ipv6netmask = String
                                .format("%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X",
                                        netmask[0], netmask[1], netmask[2], netmask[3], netmask[4], netmask[5],
                                        netmask[6], netmask[7], netmask[8], netmask[9], netmask[10], netmask[11],
                                        netmask[12], netmask[13], netmask[14], netmask[15]);
                    }
                }

                if (i != null) {
                    // Set only for interfaces that produced an entry; it may be null when no
                    // hardware address is available.
                    i.macAddress = formatMacAddress(iface);
                    results.add(i);
                }
            }
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Writes each hardware byte as two uppercase hex digits joined by colons, so bytes 0x0A, 0x1B
     * give "0A:1B". Returns null for a missing or empty hardware address or on any exception.
     */
    public static String formatMacAddress(NetworkInterface iface) {
        String mac;
        try {
            byte[] hw = iface.getHardwareAddress();
            if (hw != null && hw.length > 0) {
                StringBuilder buf = new StringBuilder(hw.length * 3);
                for (int i = 0, size = hw.length; i < size; i++) {
                    byte b = hw[i];
                    if (i > 0) {
                        buf.append(':');
                    }
                    buf.append(TextUtils.HEX_DIGITS_UPPER[(b >> 4) & 0xF]);
                    buf.append(TextUtils.HEX_DIGITS_UPPER[b & 0xF]);
                }

                mac = buf.toString();
                if (mac == null || mac.isEmpty()) {
                    return null;
                }
                return mac;
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void refresh(NetworkInfo networkInfo) {
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (wifiManager != null) {
            try {
                wifiInfo = wifiManager.getConnectionInfo();
            } catch (Exception e) {
            }
        }
        // Stays NONE only when no interface qualifies, and that is the case that reports the
        // monitor as disconnected.
        ConnectionType type = ConnectionType.NONE;
        PropertyMap props = new PropertyMap(6);
        fillDefaults(props);

        List<InterfaceInfo> interfaces = collectInterfaces();

        // With no usable interface, only the Wi-Fi MAC can be filled and every address keeps its
        // empty default.
        if (interfaces.isEmpty()) {
            if (wifiInfo != null) {
                String mac = wifiInfo.getMacAddress();
                props.put("MACaddress", mac == null ? "" : mac);
            }
        } else {
            // After sorting by InterfaceInfo.compareTo, the first entry is the preferred one, and
            // it alone supplies the addresses.
            Collections.sort(interfaces);
            InterfaceInfo ipInterface = interfaces.get(0);
            ipInterface.populate(props);
            // VPN is chosen only when a point-to-point interface sorts first and at least one
            // other interface exists. A lone point-to-point interface falls through to normal
            // classification.
            if (interfaces.size() > 1 && ipInterface.pointToPoint) {
                type = ConnectionType.VPN;
            } else {
                // A NetworkInfo taken from a connectivity broadcast is used as given; otherwise
                // the active network is queried.
                if (networkInfo == null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    }
                }

                // An interface with an address but no connected or connecting network is still
                // OTHER, so connected becomes true.
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    type = ConnectionType.OTHER;
                } else {
                    switch (networkInfo.getType()) {
                        default:
                            type = ConnectionType.OTHER;
                            break;
                        case ConnectivityManager.TYPE_MOBILE: /* 0 */
                        case ConnectivityManager.TYPE_MOBILE_DUN: /* 4 */
                        case ConnectivityManager.TYPE_MOBILE_HIPRI: /* 5 */
                        case ConnectivityManager.TYPE_MOBILE_MMS: /* 2 */
                        case ConnectivityManager.TYPE_MOBILE_SUPL: /* 3 */
                            type = ConnectionType.WAN;
                            break;
                        case ConnectivityManager.TYPE_WIFI: /* 1 */
                        case ConnectivityManager.TYPE_WIMAX: /* 6 */
                            type = ConnectionType.WIFI;
                            break;
                    }
                }
            }
        }

        if (wifiInfo != null) {
            // The Wi-Fi MAC only fills the gap left when the chosen interface gave no MAC.
            if (props.getString("MACaddress").isEmpty()) {
                String mac = wifiInfo.getMacAddress();
                props.put("MACaddress", mac == null ? "" : mac);
            }

            String ssid = wifiInfo.getSSID();
            if (ssid != null && !ssid.isEmpty()) {
                int len = ssid.length();
                // Strips one pair of surrounding double quotes, so a quoted SSID of Home is stored
                // as Home. A bare two-character pair of quotes is stored unchanged.
                if (len > 2 && ssid.charAt(0) == '\"' && ssid.charAt(len - 1) == '\"') {
                    props.put("networkSSID", ssid.substring(1, len - 1));
                } else {
                    props.put("networkSSID", ssid);
                }
            }
        }

        InetAddress addr = null;
        // Rebuilds an InetAddress from the text. getByAddress with four bytes builds an IPv4
        // address without a lookup, and a part count other than four skips this step.
        String addressText = props.getString("ipv4address");
        if (addressText != null && !addressText.isEmpty()) {
            String[] parts = addressText.split("\\.");
            if (parts.length == 4) {
                byte[] b = new byte[4];
                for (int i = 0; i < 4; i++)
                    b[i] = (byte) TextUtils.parseInt(parts[i]);
                try {
                    addr = InetAddress.getByAddress(b);
                } catch (UnknownHostException e) {
                }
            }
        }

        if (addr == null) {
            addressText = props.getString("ipv6address");
            if (addressText != null && !addressText.isEmpty()) {
                // Walks the colon-separated groups from last to first, each writing its low eight
                // bits and then the next eight bits into the next lower pair of the sixteen bytes,
                // so the first group ends up in the first two bytes.
                String[] parts = addressText.split(":");
                int c = 16;
                byte[] b = new byte[c];
                for (int i = parts.length - 1; i >= 0; i--) {
                    int val = TextUtils.parseInt(parts[i]);
                    b[--c] = (byte) val;
                    b[--c] = (byte) (val >> 8);
                }
                try {
                    addr = InetAddress.getByAddress(b);
                } catch (UnknownHostException e) {
                }
            }
        }

        // Last fallback; if it also fails, localAddress is stored as null.
        if (addr == null) {
            try {
                addr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
            }
        }

        props.put("localAddress", addr);
        props.put("networkType", connectionTypeName(type));

        boolean nowConnected = type != ConnectionType.NONE;
        // Publishes only when the connected flag flips or the new map differs from the snapshot
        // under PropertyMap.equals, so an unchanged refresh posts nothing.
        if (connected != nowConnected || !localInfo.equals(props)) {
            connected = nowConnected;
            connectionType = type;
            // Storing before the post means getInfo already returns the new values by the time
            // listeners are notified.
            update(props);
            EventBus.post("localIPAddressUpdated", this, props);
        }
    }

    public final synchronized PropertyMap getInfo() {
        return new PropertyMap(localInfo);
    }

    /**
     * Every refresh map holds all the default keys plus localAddress and networkType, so putAll
     * overwrites every key the snapshot holds.
     */
    private synchronized void update(PropertyMap newInfo) {
        localInfo.putAll(newInfo);
    }

    /**
     * Empty strings mark absent values; refresh tests MACaddress for emptiness to decide whether
     * the Wi-Fi MAC should fill it.
     */
    private static void fillDefaults(PropertyMap map) {
        map.put("ipv4address", "");
        map.put("ipv4netmask", "");
        map.put("ipv6address", "");
        map.put("ipv6netmask", "");
        map.put("ipv4broadcast", "");
        map.put("MACaddress", "");
        map.put("networkSSID", "");
        map.put("networkType", connectionTypeName(ConnectionType.NONE));
    }

    /**
     * These strings are what networkType carries in posted maps.
     */
    private static String connectionTypeName(ConnectionType type) {
        String name;
        switch (type) {
            case NONE:
                name = "None";
                break;
            case WIFI:
                name = "WiFi";
                break;
            case VPN:
                name = "VPN";
                break;
            case WAN:
                name = "WAN";
                break;
            case ETHERNET:
                name = "Ethernet";
                break;
            case OTHER:
            default:
                name = "Other";
        }
        return name;
    }

    public enum ConnectionType {
        NONE, VPN, WIFI, WAN, ETHERNET, OTHER;
    }

    /**
     * Only the standard connectivity action has its NetworkInfo extracted; any failure there
     * leaves it null, and refresh then looks up the active network.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = null;
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    networkInfo = android.support.v4.net.ConnectivityManagerCompat.getNetworkInfoFromBroadcast(cm, intent);
                } catch (Exception e) {
                }
            }

            refresh(networkInfo);
        }
    }

    /**
     * Snapshot of one interface's addresses plus the flags and name priority used to rank it.
     */
    static final class InterfaceInfo implements Comparable {
        public String macAddress;
        public String ipv4address;
        public String ipv4netmask;
        public String ipv4broadcast;
        public String ipv6address;
        public String ipv6netmask;
        public boolean pointToPoint;
        private String interfaceName;
        private final int priority;
        private boolean loopback;

        private static boolean hasIpv4(InterfaceInfo o) {
            return o.ipv4address != null && !o.ipv4address.isEmpty();
        }

        private static boolean hasIpv6(InterfaceInfo o) {
            return o.ipv6address != null && !o.ipv6address.isEmpty();
        }

        /**
         * Priority comes from the name prefix, and a lower value sorts first among otherwise equal
         * entries: "ppp0" gets 0, "wlan0" 1, "eth0" 2, "enp0s3" 3, "usb0" 4, and any other name 5.
         */
        public InterfaceInfo(NetworkInterface iface) {
            int priority = 0;
            String name = iface.getName();
            if (name == null) {
                this.interfaceName = "";
            } else {
                this.interfaceName = name;
            }

            if (interfaceName.startsWith("ppp")) { // PPP
                priority = 0;
            } else if (interfaceName.startsWith("wlan")) { // WiFi
                priority = 1;
            } else if (interfaceName.startsWith("eth")) { // Ethernet
                priority = 2;
            } else if (interfaceName.startsWith("en")) { // Ethernet
                priority = 3;
            } else if (interfaceName.startsWith("usb")) { // USB
                priority = 4;
            } else {
                priority = 5;
            }

            this.priority = priority;

            // If either query throws, the remaining flags keep their default false.
            try {
                this.pointToPoint = iface.isPointToPoint();
                this.loopback = iface.isLoopback();
            } catch (SocketException e) {
            }
        }

        @Override
        public final String toString() {
            return super.toString();
        }

        /**
         * A point-to-point entry sorts ahead of one that is not, and between entries alike in
         * that, a loopback entry sorts ahead of one that is not. Otherwise the order falls to
         * compareByAddressAndPriority.
         */
        @Override
        public final int compareTo(Object o) {
            int value;
            InterfaceInfo other = (InterfaceInfo) o;
            if (pointToPoint == other.pointToPoint && this.loopback == other.loopback) {
                value = compareByAddressAndPriority(other);
            } else if (pointToPoint == other.pointToPoint && this.loopback) {
                value = -1;
            } else if (pointToPoint && !other.pointToPoint) {
                value = -1;
            } else {
                value = 1;
            }
            return value;
        }

        /**
         * Ranks by having IPv4, then by having IPv6, then by name priority. For example, "wlan0"
         * and "usb0" that both have IPv4 and neither has IPv6 sort as priority 1 before 4.
         */
        private int compareByAddressAndPriority(InterfaceInfo other) {
            boolean thisHasIpv4 = hasIpv4(this);
            boolean otherHasIpv4 = hasIpv4(other);

            if (thisHasIpv4 && !otherHasIpv4) {
                return -1;
            }

            if (otherHasIpv4 && !thisHasIpv4) {
                return 1;
            }

            boolean thisHasIpv6 = hasIpv6(this);
            boolean otherHasIpv6 = hasIpv6(other);

            if (thisHasIpv6 && !otherHasIpv6)
                return -1;

            if (otherHasIpv6 && !thisHasIpv6)
                return 1;

            if (this.priority < other.priority) {
                return -1;
            }

            if (this.priority > other.priority) {
                return 1;
            }

            return 0;
        }

        /**
         * Copies only the families this interface holds, so the other family keeps its empty
         * defaults. The IPv4 broadcast is written only when the interface reported one.
         */
        public final void populate(PropertyMap props) {
            if (ipv4address != null) {
                props.put("ipv4address", ipv4address);
                props.put("ipv4netmask", ipv4netmask);
                if (ipv4broadcast != null) {
                    props.put("ipv4broadcast", ipv4broadcast);
                }
            }

            if (ipv6address != null) {
                props.put("ipv6address", ipv6address);
                props.put("ipv6netmask", ipv6netmask);
            }
        }
    }
}
