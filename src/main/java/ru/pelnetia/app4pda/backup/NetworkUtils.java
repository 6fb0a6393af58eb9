/*
 * Answers connectivity questions about the active network reported by ConnectivityManager: whether
 * any network, a Wi-Fi network or a mobile network is connected.
 */
package ru.pelnetia.app4pda.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Returns null when no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context){
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * A null active network counts as not connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * True only when the active network is connected and is Wi-Fi; a connected mobile or other
     * network gives false, as does a Wi-Fi network that is still connecting.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Same test for the mobile type; while Wi-Fi is the active network this is false even if
     * mobile data is also available, since only the active network is checked.
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
