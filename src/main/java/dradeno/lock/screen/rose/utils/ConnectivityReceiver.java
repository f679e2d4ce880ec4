/*
 * Asks the system connectivity service, through the application instance, for the active network.
 * Having no active network counts as offline.
 */
package dradeno.lock.screen.rose.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dradeno.lock.screen.rose.MitUtils.AdsGridServiceUtils.AppController;

/**
 * Tells whether a network is connected now.
 */
public class ConnectivityReceiver {

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Null means there is no active network at all.
        return network != null && network.isConnected();
    }
}
