/*
 * Keeps one application context in a static field set by init, and answers isAvailable from
 * ConnectivityManager's active network. The answer is false before init and when there is no
 * connected active network.
 */
package com.elrizo.PalakMuchhalSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it its context once,
 * in onCreate.
 */
public class NetworkChecker {
    private static Context context;

    public static void init(Context context) {
        // The application context outlives the caller.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return (networkInfo != null && networkInfo.isConnected());
            }
        }
        return false;
    }
}
