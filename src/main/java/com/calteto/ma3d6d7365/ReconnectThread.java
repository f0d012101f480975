/*
 * Retries a dropped stream on its own Looper thread: every 5 seconds it calls reconnectMedia until
 * the player reports playing. After five attempts without playback, it stops the media, forces a
 * stop and ends.
 */
package com.calteto.ma3d6d7365;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton configSingleton) {
        config = configSingleton;
    }

    @Override
    public void run() {
        Looper.prepare();

        // An array so the Runnable can increment the count. Attempts run at 5, 10, 15, 20 and 25
        // s, with timesTried going from 1 to 5. The run at 30 s sees 5 > 4 and gives up.
        final int[] timesTried = {0};

        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;

                    config.reconnectMedia();

                    h.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }
}
