/*
 * Answers whether the device is online, and whether it is on Wi-Fi, from the active network that
 * the system connectivity service reports. It uses an application context stored once by
 * setContext, and until that call both checks return false.
 */
package com.torvalin.lagubetrandpeto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, through the application context given at start.
 */
public final class ConnectivityUtils {
    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void setContext(Context context) {
        // Keeps the application context rather than the one given, so an activity passed in is not
        // held by this static field.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected() && (network.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
