/*
 * Asks the system ConnectivityManager through the application instance, so it only works after
 * AndromoApplication.onCreate.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection; it needs no Context of its caller.
 */
public class ConnectivityChecker {

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the answer is false, and a network that is still connecting also
        // answers false.
        return network != null && network.isConnected();
    }
}
