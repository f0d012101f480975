/*
 * Stops wanted playback when a phone-state broadcast reports the phone ringing or off the hook.
 */
package com.calteto.ma3d6d7365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when the phone rings or a call is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton configSingleton = ConfigSingleton.getInstance();

        // An idle or missing state changes nothing, and nothing here restarts playback when the
        // call ends.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) && configSingleton.isPlaying) {
            configSingleton.stopMedia();
        }
    }
}
