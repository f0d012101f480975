/*
 * Listens for connectivity changes and stops playback through the singleton once no active network
 * is connected while playback is wanted.
 */
package com.calteto.ma3d6d7365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when no network is connected any more.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result, meaning no active network, counts the same as a network that is not
        // connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton configSingleton = ConfigSingleton.getInstance();

        if ((networkInfo == null || !networkInfo.isConnected()) && configSingleton.isPlaying) {
            configSingleton.stopMedia();
        }
    }
}
