/*
 * Returns the connectivity manager's current NetworkInfo for the network type that a connectivity
 * broadcast names. The static block runs once, when the class first loads. It picks one of four
 * nested classes by API level: 16 and up, then 13 to 15, then 8 to 12, then the base class for
 * anything older.
 */
package android.support.v4.net;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Looks up the current {@link NetworkInfo} for the network named in a connectivity broadcast.
 */
public final class ConnectivityManagerCompat {
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            new JellyBeanConnectivityManagerCompatImpl();
        } else if (Build.VERSION.SDK_INT >= 13) {
            new HoneycombMR2ConnectivityManagerCompatImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            new GingerbreadConnectivityManagerCompatImpl();
        } else {
            new BaseConnectivityManagerCompatImpl();
        }
    }

    static final class BaseConnectivityManagerCompatImpl {
    }

    static final class GingerbreadConnectivityManagerCompatImpl {
    }

    static final class HoneycombMR2ConnectivityManagerCompatImpl {
    }

    static final class JellyBeanConnectivityManagerCompatImpl {
    }

    /**
     * The intent must carry EXTRA_NETWORK_INFO. Only its network type is used; the returned info
     * is read fresh from the manager, so it reflects the current state rather than the
     * broadcast's.
     */
    public static NetworkInfo getNetworkInfoFromBroadcast(ConnectivityManager connManager, Intent intent) {
        // A broadcast without this extra leaves info null, so the getType call on the next line
        // throws NullPointerException.
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // getNetworkInfo returns null when the manager knows no network of that type, so callers
        // must handle null.
        return connManager.getNetworkInfo(info.getType());
    }
}
