package com.calteto.ma3d6d7365;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Android system's part for the app under Robolectric: the device's media player, the
 * delivery of each intent the app starts, and the clock.
 */
class AndroidSystem {
    static final DataSource STREAM = DataSource.toDataSource("http://localhost:8089/stream");

    final Application application = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The stream plays for durationMillis once prepared, after preparationMillis (-1: never). */
    AndroidSystem(int durationMillis, int preparationMillis) {
        ConfigSingleton.resetInstance();
        setStream(durationMillis, preparationMillis);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static void setStream(int durationMillis, int preparationMillis) {
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(durationMillis, preparationMillis));
    }

    MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        service = Robolectric.buildService(PlayerService.class).create();
        deliver();
        return activity.get();
    }

    /** Starts the app and plays the stream. */
    MainActivity playing() {
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.playButton).performClick();
        run(1000);
        return main;
    }

    /** Hands the service each intent started since, and the activity each one sent to it. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 0);
        }
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            activity.newIntent(intent);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the clock run, the main thread's and the background loopers' tasks with it. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != getMainLooper()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException | NullPointerException notLooping) {
                        // Robolectric lists a looper before its control is set up and refuses to idle
                        // one that has quit; neither has a task due.
                    }
                }
            }
            deliver();
        }
    }

    /** Waits in real time for work on plain threads, such as downloads. */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    String info() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(titles.length() > 0 ? ", " : "").append(action.title);
        }
        return titles.toString();
    }
}
