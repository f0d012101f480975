/*
 * Wires the main screen to playback: it loads the station settings into the singleton, starts
 * PlayerService, and sends it play or pause on each button click. The button text follows the
 * service's local broadcasts for play, buffering and stop rather than the click itself. The sleep
 * and history buttons, and the notification's intents arriving at launch or later through
 * onNewIntent, swap fragments into the container on the back stack.
 */
package com.calteto.ma3d6d7365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Main screen: the play button and the ways to the sleep timer and song history screens. Starts
 * PlayerService and opens the screen that the notification asks for.
 */
public class MainActivity extends AppCompatActivity {
    Button playButton;

    /**
     * Registered only for play, stop and buffering, so the final branch handles the stop
     * broadcast.
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            } else {
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final ConfigSingleton configSingleton = ConfigSingleton.getInstance();
        // Only the first call loads the settings; later activities reuse them.
        configSingleton.setParentContext(getApplicationContext());

        startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));

        playButton = (Button) findViewById(R.id.playButton);
        // Taken from the wanted state, so while the stream is still buffering this reads Pause
        // until a broadcast corrects it.
        playButton.setText(configSingleton.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decided by the wanted state, so a click during buffering sends pause, not a
                // second play.
                String action = configSingleton.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY;
                startService(new Intent(MainActivity.this, PlayerService.class).setAction(action));
            }
        });

        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SleepFragment());
            }
        });

        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered for the activity's whole life, not just while it is visible, and removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        openScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification intents for an existing activity arrive here instead of onCreate, so both
        // paths go through openScreen.
        openScreen(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /**
     * The notification's actions: Alarm opens the sleep timer, Song History the history, a tap on
     * the notification the main screen.
     */
    private void openScreen(Intent intent) {
        if (PlayerService.INTENT_ALARM.equals(intent.getAction())) {
            showFragment(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(intent.getAction())) {
            showFragment(new SongHistoryContentFragment());
        } else if (PlayerService.ACTION_MAIN.equals(intent.getAction())) {
            // Pops every back stack entry, leaving the container as it was before any fragment was
            // shown.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void showFragment(Fragment fragment) {
        // Each call adds its own back stack entry, even when the same screen is shown twice.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
