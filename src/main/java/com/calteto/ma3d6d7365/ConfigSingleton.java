/*
 * Keeps the app's shared playback state in one lazily created object: station settings read once
 * from resources, the wanted-play flag, the single MediaPlayer and the sleep timer. startMedia and
 * reconnectMedia both go through prepareMedia, which releases any old player, builds a new one and
 * prepares it asynchronously. The player's callbacks then start it and report play, error or audio
 * cut to the one registered listener of each kind. stopMedia and forceStop clear the flag and
 * release the player, and the sleep timer ends by sending a pause intent to PlayerService.
 */
package com.calteto.ma3d6d7365;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * The app's one shared state: the station settings, the stream's MediaPlayer and the sleep timer.
 */
public class ConfigSingleton {
    /**
     * Built on the first getInstance call; after resetInstance the next call builds a fresh object
     * with no settings, player, listeners or timer.
     */
    private static ConfigSingleton instance;

    /**
     * The wanted state: true from startMedia until stopMedia or forceStop, also while the stream
     * is buffering or reconnecting.
     */
    public boolean isPlaying = false;

    // Settings, read from res/values/settings.xml when the first context is handed in.
    String streamUrl;
    String apiUrl;
    String logoImage;
    String artwork;
    boolean live;

    /**
     * At most one player exists, because prepareMedia releases the old one before creating the
     * next; null before the first start and after each stop.
     */
    private MediaPlayer mediaPlayer;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left, refreshed on each tick and set to 0 when the timer finishes;
     * cancelCountDownTimer leaves the last value in place.
     */
    private long countDownRemains;

    /**
     * One listener of each kind; a later setter call replaces the earlier one, and while a slot is
     * null its event is dropped.
     */
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        // Only the first call reads resources, so later contexts change nothing until
        // resetInstance clears the settings.
        if (streamUrl == null) {
            streamUrl = context.getString(R.string.stream_url);
            apiUrl = context.getString(R.string.api_url);
            logoImage = context.getString(R.string.logo_image);
            artwork = context.getString(R.string.artwork);
            live = context.getResources().getBoolean(R.bool.live);
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getLive() {
        return live;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Differs from getIsMusicPlaying while the stream buffers or reconnects: isPlaying is then
     * true but this returns false.
     */
    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startMedia() {
        isPlaying = true;
        prepareMedia();
    }

    /**
     * Leaves isPlaying as it is, so the wanted state survives and listeners hear nothing until the
     * new player is prepared.
     */
    public void reconnectMedia() {
        prepareMedia();
    }

    public void stopMedia() {
        isPlaying = false;
        releaseMedia();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Gives up after the failed reconnects.
     */
    public void forceStop() {
        isPlaying = false;
        releaseMedia();
        connectionError();
    }

    /**
     * Prepares the stream asynchronously on a fresh player, which starts once prepared.
     */
    private void prepareMedia() {
        releaseMedia();
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                return true;
            }
        });

        // A live stream ends by itself only when the audio is cut.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A completion after stopMedia or forceStop cleared isPlaying is not reported as a
                // cut.
                if (isPlaying && onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });

        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void releaseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void connectionError() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer. At its end PlayerService is told to pause.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Cancelling first keeps a single timer, so an earlier one cannot send a second pause.
        cancelCountDownTimer();
        countDownRemains = millis;
        // countDownRemains starts at millis and drops by about 1000 per tick, e.g. 60000 and then
        // about 59000 a second later.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so a null getCountDownTimer means no timer is
                // running.
                countDownTimer = null;
                countDownRemains = 0;
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
