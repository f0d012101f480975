/*
 * Runs a foreground media service that drives playback through ConfigSingleton and mirrors its
 * state in one ongoing media notification, a MediaSessionCompat playback state and local
 * broadcasts. onCreate builds the shared notification builder, the pending intents, the media
 * session and the two receivers. onStartCommand then acts on the intent's action; the
 * ConfigSingleton listeners and the now-playing poll thread exist only after INTENT_START has
 * arrived. The listeners switch the notification's buttons between the Play and Pause layouts,
 * while the poll thread rewrites title, artist and large icon on the same builder every 5 seconds.
 * Shutdown runs through INTENT_QUIT (stopSelf, then onDestroy) or through onTaskRemoved, which
 * also ends the process.
 */
package com.calteto.ma3d6d7365;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * Action on the intent that opens MainActivity when the body of the notification is tapped.
     */
    public static final String ACTION_MAIN = "com.calteto.ma3d6d7365.player.action.main";

    /**
     * Actions that onStartCommand handles; PLAY, PAUSE and QUIT are also sent by the
     * notification's buttons.
     */
    public static final String INTENT_START = "com.calteto.ma3d6d7365.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.ma3d6d7365.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.ma3d6d7365.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.ma3d6d7365.player.intent.quit";

    /**
     * Local broadcasts to in-app listeners: UPDATE after each successful now-playing poll, and the
     * AUDIO_ ones when playback starts, stops or begins buffering.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.ma3d6d7365.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.ma3d6d7365.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.ma3d6d7365.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.ma3d6d7365.player.broadcast.audio.buffering";

    /**
     * Actions on the MainActivity intents behind the notification's Alarm and Song History
     * buttons.
     */
    public static final String INTENT_ALARM = "com.calteto.ma3d6d7365.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.ma3d6d7365.player.intent.history";

    /**
     * Built once in onCreate and reused every time the button row is rebuilt.
     */
    private PendingIntent historyIntent;
    private PendingIntent alarmIntent;

    private ConfigSingleton configSingleton;

    /**
     * One id shared by startForeground and every notify call, so each update replaces the same
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1337;

    private NotificationManager notificationManager;

    private NetworkStateReceiver networkStateReceiver;

    private PhoneStateReceiver phoneStateReceiver;

    /**
     * The single builder that every get*Notification method and the poll thread change in place.
     * Each build() captures whatever the last caller left, so a title set by the poll survives a
     * change of buttons, and the reverse.
     */
    private android.support.v4.app.NotificationCompat.Builder builder;

    /**
     * Decoded bitmaps keyed by URL string; a URL already cached is not downloaded again on the
     * next 5-second poll.
     */
    private MemoryCache cache = new MemoryCache();

    /**
     * The now-playing poll thread: null until INTENT_START, interrupted on quit or task removal.
     */
    private Thread thread = null;

    /**
     * Its token is attached to the MediaStyle notification, and its playback state is set on
     * buffering, play and stop.
     */
    private MediaSessionCompat mSession;

    /**
     * Runs when the user swipes the app away. It stops media, removes the notification and ends
     * the poll thread. It then resets ConfigSingleton and kills the process, so none of the
     * singleton's state outlives the task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if(thread != null) {
            thread.interrupt();
        }

        // Wrapped so that a failure while unregistering does not skip the shutdown steps that
        // follow.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);

        stopSelf();

        ConfigSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);

        // Comes last so that the singleton reset and super.onTaskRemoved have already run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDestroy() {
        // Reached after INTENT_QUIT's stopSelf. onTaskRemoved unregisters the receivers itself and
        // ends the process before this can run.
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    public PlayerService() {

    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();

        phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers are registered here and unregistered in onTaskRemoved or onDestroy.
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification starts MainActivity in a fresh task; CLEAR_TASK drops the
        // activities already in it.
        Intent notificationPressIntent = new Intent(this, MainActivity.class);
        notificationPressIntent.setAction(ACTION_MAIN);
        notificationPressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All of these pending intents use request code 0, but each Intent has a different action,
        // so the system keeps them as separate PendingIntents.
        PendingIntent pressIntent = PendingIntent.getActivity(this, 0, notificationPressIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmActivityIntent = new Intent(this, MainActivity.class);
        alarmActivityIntent.setAction(INTENT_ALARM);
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, alarmActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyActivityIntent = new Intent(this, MainActivity.class);
        historyActivityIntent.setAction(INTENT_HISTORY);
        historyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder. Low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id passed to the builder below.
            final String id = "media_playback_channel";
            final String name = "Playback Notification";
            final int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(mChannel);
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Base notification with empty title and text until the first poll. It is ongoing, so it
        // cannot be swiped off, and the MediaStyle cancel button sends INTENT_QUIT. The compact
        // view shows indices 0, 1 and 2, which are the three actions each get*Notification method
        // adds.
        builder = new android.support.v4.app.NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pressIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mSession.getSessionToken()))
                        .setContentInfo("Stopped")
                        .setShowWhen(false
                        );

        super.onCreate();
    }

    /**
     * Stopped-state layout: Alarm, Play, Song History. mActions is cleared first because addAction
     * appends, so without it every state change would add three more buttons. The order must stay
     * fixed because the compact view shows the actions by index.
     */
    private android.support.v4.app.NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the stopped layout, with the content info set to bold "Buffering..." through
     * Html.fromHtml.
     */
    private android.support.v4.app.NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing-state layout: the middle button becomes Pause and sends INTENT_PAUSE.
     */
    private android.support.v4.app.NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only text and icon, so the button row set by the last state method stays in place.
     */
    private android.support.v4.app.NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap bitmap) {
        return builder
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(bitmap);
    }

    private void updateNowPlaying(String title, String artist, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, bitmap).build());
    }

    /**
     * The actions are tested with separate ifs, but an intent carries one action, so at most one
     * branch runs. The parent context is refreshed on every command before that branch runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            configSingleton.setParentContext(getBaseContext());

            if (intent.getAction().equals(INTENT_START)){
                // Goes to the foreground before starting the poll thread and registering the
                // listeners that post to the same notification id.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                startUpdaterThread();
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                // Reports buffering to the broadcast listeners and the session before startMedia.
                // The playing state arrives later through the OnPlayMediaListener set in
                // bindAudioEvents.
                PlaybackState.Builder b = new PlaybackState.Builder();

                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(b.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Only stops media; the notification, broadcast and session updates come from the
            // OnStopMediaListener.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // stopSelf leads to onDestroy, which unregisters the receivers; unlike onTaskRemoved,
            // the process is left running.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                if(thread != null) {
                    thread.interrupt();
                }
                stopForeground(true);
                stopSelf();
            }
        }

        // With START_STICKY the system may recreate the service with a null intent, and the null
        // check above makes that call do nothing.
        return START_STICKY;
    }
    /**
     * Connects ConfigSingleton's playback callbacks to the notification, the local broadcasts and
     * the session. One PlaybackState.Builder is shared by the listeners, and each sets its state
     * with position 0 and speed 0.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder b = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Leaves the foreground but keeps the notification showing, so the system may stop
                // the service while it is stopped.
                stopForeground(false);
                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(b.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(b.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        // On a connection error the notification goes back to the Play layout; no broadcast is
        // sent and the session state is left unchanged.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // When the stream ends, listeners are told it is buffering, and the retries go to a new
        // ReconnectThread. Each completion starts its own thread.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });
    }

    /**
     * The poll thread prepares its own Looper so that Handler.postDelayed works off the main
     * thread. The first run comes after 5 s and then every 5 s. The network fetch and the bitmap
     * download happen on this thread, not the UI thread.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler h = new Handler();

                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An interrupt from INTENT_QUIT or onTaskRemoved ends the thread before the
                        // notification is posted again.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        // While playing, it fetches NowPlaying and splits the title. While
                        // stopped, it shows blank text with the logo.
                        if (configSingleton.isPlaying) {
                            JSONObject data = APIManager.getDataFromServer("NowPlaying");

                            if (data != null) {
                                try {
                                    JSONObject currentTrack = data.getJSONObject("current_track");

                                    String title = "";
                                    String subtitle = "";

                                    // The part before " - " becomes the artist and the next part
                                    // the title. "Artist - Song" gives title "Song", subtitle
                                    // "Artist". "A - B - C" gives title "B", subtitle "A", and
                                    // drops "C".
                                    if (currentTrack.getString("title").contains(" - ")) {
                                        String[] parts = currentTrack.getString("title").split(" - ");

                                        // Possible because split drops trailing empty strings: a
                                        // title of exactly " - " yields an empty array, and "Song
                                        // - " yields ["Song"].
                                        if (parts.length == 0) {
                                            title = "";
                                            subtitle = "";
                                        } else {
                                            if (parts.length == 1) {
                                                title = parts[0];
                                                subtitle = "";
                                            } else {
                                                title = parts[1];
                                                subtitle = parts[0];
                                            }
                                        }
                                    } else {
                                        title = currentTrack.getString("title");
                                        subtitle = "";
                                    }

                                    // A live stream with artwork set to anything but "none" uses
                                    // the track's large artwork; every other case uses the logo
                                    // image.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, subtitle, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, subtitle, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager
                                        .getInstance(getApplicationContext())
                                        .sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // An interrupt during the poll stops the next reschedule.
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);

                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Checks the cache first and otherwise downloads synchronously on the caller's thread. An
     * IOException, including a malformed URL, returns null and caches nothing.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            Bitmap cachedBitmap = cache.get(strURL);

            if (cachedBitmap != null) {
                return cachedBitmap;
            }

            URL url = new URL(strURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();
            cache.put(strURL, myBitmap);

            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A started-only service; binding returns no interface.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
