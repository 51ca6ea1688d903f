/*
 * Drives PlayerService from the command line under Robolectric: it reads pipe-separated track
 * lines, starts the service with SONGS, SELECTED and ACTIVITY extras, then applies each
 * comma-separated press word and prints one report per word. Buttons are imitated by broadcasting
 * their action strings. The end word advances the looper clock past the track's remaining time,
 * and the open word fires the notification's content intent into a PreviewActivity bound to the
 * live service. Each report lists only the broadcasts sent since the previous one.
 */
package com.brisania.mystyle.hiphop.bollywood.ayanakamura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): Robolectric hosts PlayerService on the tracks in the file that
 * -Dsongs names (one a line: id|name|url|lyrics) and does what a phone would for each word of
 * -Dpress. Surefire's default includes skip it; run it with -Dtest=PlayerServiceExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService service;
    /**
     * Number of broadcast intents already printed or deliberately skipped; report prints the
     * sublist from this index to the end.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs")))) {
            if (!line.trim().isEmpty()) {
                // The limit of 4 keeps any further pipes inside the lyrics, so a|b|c|d|e gives
                // lyrics d|e; three fields give empty lyrics, and fewer than three throw
                // ArrayIndexOutOfBoundsException.
                String[] f = line.split("\\|", 4);
                songs.add(new ItemListTrack(f[0], f[1], f[2], f.length > 3 ? f[3] : ""));
            }
        }
        // The device's player stand-in: every data source plays, for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Intent start = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.getInteger("selected", 0))
                .putExtra("ACTIVITY", System.getProperty("activity", "list"));
        service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        report("start", "");
        // An unset -Dpress splits into a single empty word, which the empty case skips, so only
        // the start report is printed.
        for (String word : System.getProperty("press", "").split(",")) {
            String lyrics = "";
            switch (word.trim()) {
                case "next": press(PlayerService.NOTIFY_NEXT); break;
                case "previous": press(PlayerService.NOTIFY_PREVIOUS); break;
                case "pause": press(PlayerService.NOTIFY_PAUSE); break;
                case "play": press(PlayerService.NOTIFY_PLAY); break;
                case "close": press(PlayerService.NOTIFY_CLOSE); break;
                case "end":
                    // Idles the remaining milliseconds plus one so playback passes its end; at
                    // position 0 of 180000 ms this idles 180001 ms.
                    shadowOf(Looper.getMainLooper()).idleFor(
                            Duration.ofMillis(service.maxDurations() - service.currentPositions() + 1));
                    break;
                case "open":
                    Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
                    // Makes bindService hand back this running service's binder, so the activity's
                    // connection gets this instance and not a fresh one.
                    shadowOf(app).setComponentNameAndServiceForBindService(
                            new ComponentName(app, PlayerService.class), service.onBind(opened));
                    PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
                    lyrics = " | lyrics: " + ((TextView) preview.findViewById(R.id.lyrics)).getText();
                    break;
                case "": continue;
                default: throw new IllegalArgumentException("unknown press: " + word);
            }
            report(word.trim(), lyrics);
        }
    }

    /** Sends a notification button's broadcast, which is left out of the next report. */
    private void press(String action) {
        app.sendBroadcast(new Intent(action));
        // Moving printed to the current size is what keeps the pressed intent itself out of the
        // next report.
        printed = shadowOf(app).getBroadcastIntents().size();
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private void report(String word, String lyrics) {
        // Runs pending main-looper work first, so queued broadcasts and notification updates are
        // visible before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Inflates the RemoteViews the way the notification shade would, to read the song name
        // that is actually displayed.
        TextView name = notification().contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.player_song_name);
        StringBuilder sent = new StringBuilder();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent intent : broadcasts.subList(printed, broadcasts.size())) {
            sent.append(' ').append(intent.getAction()).append(" ").append(intent.getExtras());
        }
        printed = broadcasts.size();
        // mediaPlayer and track_url_start are read as static fields of PlayerService, not through
        // the service instance.
        System.out.println(word + " | song: " + name.getText() + " | playing: " + PlayerService.mediaPlayer.isPlaying()
                + " | url: " + PlayerService.track_url_start + " | sent:" + sent + lyrics);
    }
}
