/*
 * Plays a list of tracks in a started, bound foreground service, and keeps playback state in
 * static fields that other classes read directly. onStartCommand takes the list, the selected
 * index and a mode string from the intent. It posts the ongoing notification and starts
 * asynchronous preparation of a fresh MediaPlayer. changeTrack, onCompletion and the notification
 * receiver repeat the same release, create and prepare sequence for another index, and each sends
 * a broadcast naming the index. Buttons in the notification's custom view send the NOTIFY_*
 * broadcasts to playerReceiver, which is registered in onCreate and unregistered in onDestroy.
 */
package com.brisania.mystyle.hiphop.bollywood.ayanakamura;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Actions of the notification button broadcasts. setListeners() builds its intents with these
     * constants and onCreate() filters on them, so both sides use the same values.
     */
    public static final String NOTIFY_PREVIOUS  = "com.brisania.mystyle.hiphop.bollywood.ayanakamura.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_CLOSE  = "com.brisania.mystyle.hiphop.bollywood.ayanakamura.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE  = "com.brisania.mystyle.hiphop.bollywood.ayanakamura.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_PLAY  = "com.brisania.mystyle.hiphop.bollywood.ayanakamura.PlayerServicemusicplayer.play";
    public static final String NOTIFY_NEXT = "com.brisania.mystyle.hiphop.bollywood.ayanakamura.PlayerServicemusicplayer.next";
    /**
     * Static, so other classes can read playback state without binding; the service replaces the
     * instance on each track change, and leaves it null when a track's source cannot be set.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * currentSelected indexes songArray. durt is the duration in milliseconds of the last prepared
     * track and is set only in the prepared callbacks, so it keeps the previous track's length
     * until the new track is ready.
     */
    public static int currentSelected, durt = 0;
    /**
     * Replaced as a whole on each start intent. songArray.get(currentSelected) is read throughout,
     * so the list must hold at least one item and currentSelected must be in range.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * Mode string from the start intent. "offline" keeps track URLs as given, and "main" draws
     * random indices on change and completion; any other value gets space-encoded URLs and
     * sequential order.
     */
    public static String currentActivity;
    public static String track_url_start;
    public static final String INTENT_BASE_NAME ="com.brisania.mystyle.hiphop.bollywood.ayanakamura.PlayerService";
    /**
     * These two actions are bare strings, while ACTION_PLAY_COMPLETED is prefixed with
     * INTENT_BASE_NAME, so receivers must match the constant values exactly as written.
     */
    public final static String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public final static String ACTION_PLAY_START = "PLAY_START";
    public final static String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static  String trackID;

    /**
     * Returned to every client by onBind; PlayerBinder.getService() then gives bound components
     * direct calls into this instance.
     */
    final IBinder mBinder = new PlayerBinder();
    /**
     * Null until noti() first runs from onStartCommand. changeTrack and onCompletion check it
     * before updating the title.
     */
    NotificationCompat.Builder not;
    RemoteViews contentView;


    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The start intent must carry "SONGS" (an ArrayList of ItemListTrack) and an "ACTIVITY"
        // string; "SELECTED" defaults to index 0.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the earlier notification before noti() posts one for this selection.
        stopForeground(true);
        // Spaces become %20 so that a remote URL can be passed to setDataSource; for example "a
        // b.mp3" becomes "a%20b.mp3". Offline mode overwrites this with the raw path, because a
        // local file path must keep its real characters.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAY_START);
        i.putExtra("SELECT", currentSelected);
        sendBroadcast(i);
        noti(songArray, currentSelected);
        // Stops the player of an earlier start, so that only the new selection plays.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A newly created player is not playing, so this branch runs every time.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once. Preparation finishes later and reports to the
                // listener set next, which starts playback and records the duration for
                // maxDurations().
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Discards the failed player, so mediaPlayer stays null until the next track
                // change.
                release();
            }
        }
        // The system does not recreate the service with a null intent after killing it, so
        // onStartCommand only runs with a caller's intent, whose extras it reads directly.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay, resuming at the player's own current position. It then
     * shows the pause icon on PreviewActivity's button after playback starts and the play icon
     * after it pauses, touching the button only when that static view exists.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable play_pause;
            if (mPausePlay(currentPositions())) {
                Resources res = getResources();
                // The themed getDrawable overload exists from API 21; older versions use the
                // unthemed one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    play_pause = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme() );
                } else {
                    play_pause = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(play_pause);
            } else {
                Resources res = getResources();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    play_pause = res.getDrawable(R.mipmap.playys,getApplicationContext().getTheme() );
                } else {
                    play_pause = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(play_pause);
            }
        }
    }

    /**
     * In "main" mode the passed index is replaced by a random one. With 10 tracks, nextInt(10)
     * gives 0 to 9 and can repeat the current track. SELECT carries the requested index, while
     * TRACKID and LYRICS come from the index that actually plays.
     */
    public void changeTrack(int selected) {
        currentSelected = selected;
        // The "main" list plays in shuffle order
        if (currentActivity.equals("main")) {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAY_CHANGE);
        i.putExtra("SELECT", selected);
        i.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        i.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(i);
        // The old player is stopped and released before the new one is made, so two tracks never
        // play together and its native resources are freed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                release();
            }
        }
        // Reposting under id 5, the same id that noti() and the receiver use, updates the existing
        // notification in place instead of adding a second one.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    // Toggles playback; returns true if playback was started
    public boolean mPausePlay(int position) {
        boolean playing;
        // Needs a non-null mediaPlayer. pauseTrack passes the current position, so resuming
        // continues where playback paused.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            playing = true;
        }
        return playing;
    }

    /**
     * Always resumes playback after the seek, even if the player was paused.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns 0 until the first track is prepared.
     */
    public int maxDurations() {

        return durt;
    }

    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances in a cycle: with 5 tracks, index 4 wraps to 0 and any other index adds 1.
        // "main" mode then replaces the result with a random index. Unlike changeTrack, SELECT
        // here is the index that actually plays.
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected = currentSelected + 1;
        }
        if (currentActivity.equals("main")) {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAY_COMPLETED);
        i.putExtra("SELECT", currentSelected);
        i.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(i);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                release();
            }
        }
        // Shows the track that now plays, as changeTrack() does.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Does nothing when mediaPlayer is already null, so both onStartCommand's first call and its
     * catch block can run it. stop() is called only while the player is playing.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player and removes the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);
        // Routes the notification button broadcasts built in setListeners() to playerReceiver,
        // once per service, as onDestroy() unregisters it once.
        registerReceiver(playerReceiver, filter);
    }

    /**
     * getService() is package-private, so only classes in this package can reach the service
     * through the binder.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Handles the notification buttons. PLAY and PAUSE both call pauseTrack, which toggles
     * whatever the current state is, and then swap which of the two buttons is visible. Edits to
     * the builder's content view show only when startForeground reposts the built notification.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // NEXT and PREVIOUS wrap around: with 5 tracks, next from 4 gives 0 and previous
                // from 0 gives 4. changeTrack may then replace that index in "main" mode.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected = ++currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process rather than stopping only this service.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected = --currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
        }
    };

    /**
     * Builds a new builder and custom view for the given track and posts them as foreground
     * notification 5. Tapping the notification opens PreviewActivity with the SELECT, LYRICS and
     * NOTI extras. Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
     * it with the latest extras.
     */
    public void noti(final ArrayList<ItemListTrack> searchArray, final int position) {
        Intent resultIntent = new Intent(this, PreviewActivity.class);
        resultIntent.putExtra("SELECT", position);
        resultIntent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        resultIntent.putExtra("NOTI", "notification");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());
        setListeners(contentView);
        startForeground(5, not.build());
    }

    /**
     * Each button gets a broadcast PendingIntent with request code 0. The intents differ by
     * action, so they stay distinct pending intents, and as implicit broadcasts they reach
     * playerReceiver through the filter set in onCreate.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);
            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pClose);
            PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);
            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);
            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pplay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pplay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
