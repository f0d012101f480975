/*
 * Drives MainActivity and PlayerService through AndroidSystem and checks the play button, the
 * foreground notification and the fragment container. Each test starts from a reset singleton with
 * a stream that prepares after 500 ms and never ends.
 */
package com.calteto.ma3d6d7365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AndroidSystem system = new AndroidSystem(Integer.MAX_VALUE, 500);

    @Test
    public void startsTheServiceInTheForegroundWithItsNotification() {
        MainActivity activity = system.launch(new Intent(Intent.ACTION_MAIN));

        // Action titles in order; the middle one flips between Play and Pause with the playback
        // state.
        assertEquals("Alarm, Play, Song History", system.actions());
        assertEquals("Stopped", system.info());
        assertEquals(system.notification(), shadowOf(system.service.get()).getLastForegroundNotification());
        assertEquals("Play", ((Button) activity.findViewById(R.id.playButton)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sleepButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyButton).getVisibility());
    }

    @Test
    public void playButtonPlaysAndPausesThroughTheService() {
        MainActivity activity = system.launch(new Intent(Intent.ACTION_MAIN));
        Button play = (Button) activity.findViewById(R.id.playButton);

        play.performClick();
        system.deliver();
        // Checked right after delivery, before the 500 ms preparation, so both the button and the
        // notification still show buffering.
        assertEquals("Buffering...", play.getText().toString());
        assertEquals("Buffering...", system.info());

        // 1000 ms of clock covers the preparation, so playback has started.
        system.run(1000);
        assertEquals("Pause", play.getText().toString());
        assertEquals("Now Playing", system.info());
        assertEquals("Alarm, Pause, Song History", system.actions());

        play.performClick();
        system.deliver();
        assertEquals("Play", play.getText().toString());
        assertEquals("Stopped", system.info());
        assertEquals("Alarm, Play, Song History", system.actions());
        // Pausing takes the service out of the foreground but keeps its notification on screen.
        assertTrue(shadowOf(system.service.get()).isForegroundStopped());
        assertFalse(shadowOf(system.service.get()).getNotificationShouldRemoved());
    }

    @Test
    public void notificationActionsOpenTheirScreens() throws Exception {
        MainActivity activity = system.launch(new Intent(Intent.ACTION_MAIN));
        Notification notification = system.notification();

        // Index 0 is Alarm and 2 is Song History, following the order asserted in the first test.
        notification.actions[0].actionIntent.send();
        system.run(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SleepFragment);

        notification.actions[2].actionIntent.send();
        system.run(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongHistoryContentFragment);

        notification.contentIntent.send();
        system.run(100);
        // The main-screen intent pops the back stack, so the container holds no fragment.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
