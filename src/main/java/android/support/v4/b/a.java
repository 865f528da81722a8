package android.support.v4.b;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Looks up the current {@link NetworkInfo} for the network named in a connectivity broadcast.
 */
public final class a {
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            new d();
        } else if (Build.VERSION.SDK_INT >= 13) {
            new c();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            new b();
        } else {
            new a_2();
        }
    }

    static final class a_2 {
    }

    static final class b {
    }

    static final class c {
    }

    static final class d {
    }

    /**
     * The intent must carry EXTRA_NETWORK_INFO. Only its network type is used; the returned info
     * is read fresh from the manager, so it reflects the current state rather than the
     * broadcast's.
     */
    public static NetworkInfo a(ConnectivityManager connManager, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        return connManager.getNetworkInfo(info.getType());
    }
}
