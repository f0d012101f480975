/*
 * Runs the single start test through JUnitCore from main, so that the Robolectric runner builds
 * the Android environment the test needs. It prints each failure's stack trace and exits with a
 * status that reflects the result.
 */
package com.calteto.ma3d6d7365;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StationServer;

/**
 * The start. Robolectric hosts the app here, and this plays the Android system's part: it starts
 * the stub station server, launches MainActivity, taps Play and lets the clock run, then prints
 * what the screen and the notification show and saves the screen to target/screen.png.
 * Not a test: `mvn -q test-compile exec:exec` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status tells the caller, such as mvn exec:exec, whether the run succeeded; any
        // failure's trace has already been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HttpServer server = StationServer.start(StationServer.PORT, StationServer.PLAYLIST);
        AndroidSystem system = new AndroidSystem(Integer.MAX_VALUE, 1000);
        MainActivity activity = system.playing();
        system.run(6000);
        // Switches to the history list, so the screen captured below shows the fetched tracks.
        activity.findViewById(R.id.historyButton).performClick();
        system.run(100);
        ListView list = (ListView) activity.findViewById(R.id.lvMain);
        // Thread.sleep gives real-time work, such as the HTTP requests to the stub server and
        // artwork downloads, a chance to finish; run(1000) then lets the results be handled before
        // anything is printed.
        system.waitFor(() -> list.getAdapter().getCount() > 0);
        Thread.sleep(1000);
        system.run(1000);
        // Everything printed below comes from state that was already fetched, because the server
        // is gone from here on.
        server.stop(0);

        System.out.println("Screen:");
        print(activity.getWindow().getDecorView());
        Notification notification = system.notification();
        System.out.println("Notification: title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\", info \"" + system.info() + "\", actions " + system.actions());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view after layout, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the NATIVE graphics mode set on the class; without it,
        // Robolectric would not render actual content.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Walks the view tree depth first and prints every shown TextView, including subclasses such
     * as Button, with its class name. isShown also requires every ancestor to be visible, so text
     * inside hidden groups is skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
