/*
 * Exercises PlayerService end to end under Robolectric: playback, the notification's track and
 * artwork, quitting, task removal, stream errors, reconnects after an audio cut, and stops on lost
 * network or a ringing phone. Each test builds a fresh AndroidSystem, which resets the singleton
 * and serves a stream that prepares in 500 ms and never ends, unless the test swaps it through
 * setStream. The now-playing test runs a local StationServer and stops it in finally so later
 * tests find the port free.
 */
package com.calteto.ma3d6d7365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final AndroidSystem system = new AndroidSystem(Integer.MAX_VALUE, 500);

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nowPlayingPutsTheStationsTrackOnTheNotificationWhilePlaying() throws Exception {
        HttpServer server = StationServer.start(StationServer.PORT, StationServer.PLAYLIST);
        try {
            TextView play = (TextView) system.playing().findViewById(R.id.playButton);
            system.run(5000);
            String title = system.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            String artist = system.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            List<String> playlist = Files.readAllLines(Paths.get(StationServer.PLAYLIST));
            // The notification shows either an artist and title matching a playlist line written
            // as "artist - title", or a lone title when the artist is empty.
            assertTrue(playlist.contains(artist + " - " + title) || artist.isEmpty() && playlist.contains(title));
            // With the configured artwork, the large icon's corner pixel differs from the station
            // logo's colour.
            assertNotEquals(StationServer.LOGO_COLOR, system.notification().getLargeIcon().getBitmap().getPixel(0, 0));

            // Writes the package-private field directly; with "none", the next 5000 ms should
            // bring the logo back as the large icon.
            ConfigSingleton.getInstance().artwork = "none";
            system.run(5000);
            assertEquals(StationServer.LOGO_COLOR, system.notification().getLargeIcon().getBitmap().getPixel(0, 0));

            play.performClick();
            system.run(5000);
            assertEquals("", system.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(StationServer.LOGO_COLOR, system.notification().getLargeIcon().getBitmap().getPixel(0, 0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void quitStopsPlaybackRemovesTheNotificationAndStopsTheService() {
        system.playing();

        system.application.startService(new Intent(system.application, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        system.deliver();

        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertNull(system.notification());
        assertTrue(shadowOf(system.service.get()).isStoppedBySelf());
        // Ten more seconds of clock must not bring a notification back.
        system.run(10000);
        assertNull(system.notification());
        system.service.destroy();
        assertTrue(shadowOf(system.application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void removedTaskTearsEverythingDown() {
        system.playing();
        ConfigSingleton config = ConfigSingleton.getInstance();

        system.service.get().onTaskRemoved(null);

        assertFalse(config.isPlaying);
        assertNull(system.notification());
        assertTrue(shadowOf(system.application).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(system.service.get()).isForegroundStopped());
        assertTrue(shadowOf(system.service.get()).isStoppedBySelf());
        // Task removal resets the singleton, so getInstance now builds a new object.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void streamThatCannotBePreparedTurnsTheNotificationBackToPlay() {
        // A preparation time of -1 means the player never becomes prepared, so only the injected
        // error ends the attempt.
        AndroidSystem.setStream(Integer.MAX_VALUE, -1);
        system.playing();

        system.players.get(0).invokeErrorListener(1, -1004);

        assertEquals("Alarm, Play, Song History", system.actions());
        assertEquals("Stopped", system.info());
        assertTrue(shadowOf(system.service.get()).isForegroundStopped());
    }

    @Test
    public void audioCutReconnectsUntilPlayingAgain() throws Exception {
        // The stream ends 1000 ms after it starts, which is the audio cut this test needs.
        AndroidSystem.setStream(1000, 500);
        TextView play = (TextView) system.playing().findViewById(R.id.playButton);
        // The cut has happened and a reconnect is under way, so the button shows Buffering.
        system.run(1000);
        assertEquals("Buffering...", play.getText().toString());

        // From here new players get a stream that never ends, so the next attempt stays up.
        AndroidSystem.setStream(Integer.MAX_VALUE, 500);
        system.run(6000);

        assertEquals("Pause", play.getText().toString());
        assertEquals("Now Playing", system.info());
        // The first player plus one reconnect; ten more seconds must not create a third.
        assertEquals(2, system.players.size());
        system.run(10000);
        assertEquals(2, system.players.size());
        // ReconnectThread instances are plain threads outside the loopers, so the check waits in
        // real time for every one to end.
        system.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReconnectThread));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReconnectThread));
    }

    @Test
    public void audioCutGivesUpAfterFiveSilentTries() {
        AndroidSystem.setStream(1000, 500);
        system.playing();
        system.run(1000);

        // Every further attempt never prepares, so each reconnect stays silent.
        AndroidSystem.setStream(Integer.MAX_VALUE, -1);
        system.run(29000);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
        // Six players, the first plus five tries, and playback is still wanted after 29 seconds.
        assertEquals(6, system.players.size());

        system.run(2000);
        // Within two more seconds the service gives up: the wanted flag clears and the
        // notification offers Play again.
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Alarm, Play, Song History", system.actions());
        assertEquals(6, system.players.size());
    }

    @Test
    public void lostNetworkStopsPlayback() {
        system.playing();
        ConnectivityManager connectivity = (ConnectivityManager) system.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        system.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        system.run(100);

        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", system.info());
    }

    @Test
    public void ringingPhoneStopsPlayback() {
        system.playing();

        system.application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        system.run(100);

        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", system.info());
    }
}
