/*
 * Reports whether the active network is connected, reading it through the application context so
 * callers need no Context of their own.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true when the active network is connected
     */
    public static boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) AudioPlayerApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
