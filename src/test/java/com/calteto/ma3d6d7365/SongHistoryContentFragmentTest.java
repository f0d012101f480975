/*
 * Drives the song-history screen against the stub station server and checks what its list shows.
 * It launches the screen from the history intent and waits for rows. Each row is then matched to a
 * playlist line, and the first row's artwork must replace the grey placeholder. With the server
 * down, a resume must leave the rows as they were. After the server restarts with a shorter
 * playlist, the list must change only once the UI thread handles the fetched result.
 */
package com.calteto.ma3d6d7365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongHistoryContentFragmentTest {
    private final AndroidSystem system = new AndroidSystem(Integer.MAX_VALUE, 500);

    @Test
    public void listsTheStationsHistorySplitAndKeepsItWhenAFetchFails() throws Exception {
        HttpServer server = StationServer.start(StationServer.PORT, StationServer.PLAYLIST);
        List<String> playlist = Files.readAllLines(Paths.get(StationServer.PLAYLIST));
        ListView list = (ListView) system.launch(new Intent(PlayerService.INTENT_HISTORY)).findViewById(R.id.lvMain);
        system.waitFor(() -> list.getAdapter().getCount() > 0);

        // The stub's History lists every track but the current one, so a playlist of n lines gives
        // n - 1 rows.
        assertEquals(playlist.size() - 1, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.songTitle)).getText().toString();
            String artist = ((TextView) row.findViewById(R.id.songArtist)).getText().toString();
            // A row passes if it splits "Artist - Title" into its two fields, or if it shows an
            // empty artist with the whole playlist line as its title.
            assertTrue(playlist.contains(artist + " - " + title) || artist.isEmpty() && playlist.contains(title));
        }
        system.run(100);
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.songImage);
        IntSupplier centre = () -> {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        };
        // The stub serves each artwork as one solid colour, so once the image has loaded, the
        // centre pixel is that colour and no longer this placeholder grey.
        int avatarGrey = 0xFF9E9E9E;
        system.waitFor(() -> centre.getAsInt() != avatarGrey);
        assertNotEquals(avatarGrey, centre.getAsInt());

        // With the server stopped, any fetch that the resume starts fails, and the rows fetched
        // earlier must stay.
        server.stop(0);
        system.activity.pause().resume();
        Thread.sleep(500);
        system.run(100);
        assertEquals(playlist.size() - 1, list.getAdapter().getCount());

        // This restarts on the same port with only the first three playlist lines, so History now
        // returns 3 - 1 = 2 tracks.
        server = StationServer.start(StationServer.PORT, Files.write(Files.createTempFile("playlist", ".txt"), playlist.subList(0, 3)).toString());
        system.activity.pause().resume();
        // Waits at most 100 × 50 ms = 5 s and stops early once the main looper has queued work or
        // the list and its adapter disagree on the count, that is, once a fetch result has been
        // posted.
        for (int i = 0; i < 100 && shadowOf(getMainLooper()).isIdle() && list.getCount() == list.getAdapter().getCount(); i++) {
            Thread.sleep(50);
        }
        // Until the UI thread takes the fetched rows, the list's data stays as the list knows it.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Running the clock lets the posted result reach the list, which drops from the earlier
        // row count to 2.
        system.run(100);
        assertEquals(2, list.getCount());
        // Frees the port, because each test starts its own server on it.
        server.stop(0);
    }
}
