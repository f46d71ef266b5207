/*
 * Reports whether the Wi-Fi network is currently connected, answering false whenever the context,
 * the connectivity service or the Wi-Fi network info is unavailable.
 */
package com.cyvirix.easydownloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        // Only the Wi-Fi type is queried, so a mobile or ethernet connection alone still yields
        // false.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null) {
            return false;
        }
        return wifi.isConnected();
    }

}
