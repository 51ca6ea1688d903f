/*
 * Checks PlayerService under Robolectric with four tracks whose URLs contain a space, and with a
 * media info provider that makes every source play for LENGTH ms. Each test starts the service
 * through a ServiceController and runs the paused main looper with idle or idleFor, so receivers
 * and player callbacks execute. It then inspects what a phone would show: the broadcasts sent, the
 * last foreground notification and its inflated view, the static MediaPlayer's data source and
 * state, and the PreviewActivity button icon. setUp zeroes the static durt before each test.
 */
package com.brisania.mystyle.hiphop.bollywood.ayanakamura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Length in ms that every data source reports; tests compare maxDurations against it and idle
     * LENGTH + 1 ms to run past the end of a track.
     */
    private static final int LENGTH = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ItemListTrack> songs = new ArrayList<>();

    @Before
    public void setUp() {
        // Indices 0 to 3, so index 3 is the last and exercises wraparound; every URL contains a
        // space so the tests can check how it is encoded.
        for (int i = 0; i < 4; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://music.test/song " + i + ".mp3", "lyrics " + i));
        }
        // The device's player stand-in: every data source plays for LENGTH ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        PlayerService.durt = 0;
    }

    private PlayerService start(String activity, int selected) {
        return start(Robolectric.buildService(PlayerService.class, startIntent(activity, selected)).create());
    }

    /**
     * Takes the controller so a test can keep it, either to destroy the service or to deliver a
     * second start intent; idling afterwards lets posted start work finish before any assertion.
     */
    private PlayerService start(ServiceController<PlayerService> controller) {
        controller.startCommand(0, 1);
        idle();
        return controller.get();
    }

    private Intent startIntent(String activity, int selected) {
        return new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling delivers the broadcast to the service's registered receiver and runs whatever it
     * triggers.
     */
    private void press(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // Throws IndexOutOfBoundsException when no broadcast with that action was sent, which
        // fails the test.
        return found.get(found.size() - 1);
    }

    /** The notification's custom view as the phone would draw it. */
    private View shown(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String shownName(PlayerService service) {
        return ((TextView) shown(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private static String playing() {
        return shadowOf(PlayerService.mediaPlayer).getDataSource().toString();
    }

    /**
     * Produces the same DataSource form that ShadowMediaPlayer records, so expected URLs compare
     * with playing(); a space must be written exactly as the service is expected to use it, %20 or
     * literal.
     */
    private static String source(String url) {
        return DataSource.toDataSource(url).toString();
    }

    private PreviewActivity openFromNotification(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // Makes the activity's bindService call receive this running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(opened));
        // setup() drives the activity through create, start and resume, so onCreate has bound; the
        // idle then runs pending main-looper work before the activity is returned.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, opened).setup();
        idle();
        return controller.get();
    }

    private static int icon() {
        // Returns the resource id the button's current drawable was created from, which tests
        // compare with R.mipmap.pausse and R.mipmap.playys.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysTheSelectedTrackUnderItsNotification() {
        PlayerService service = start("list", 1);

        // SELECT on ACTION_PLAY_START must equal the SELECTED extra passed at start.
        assertEquals(1, last(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", shownName(service));
        // In list mode the played source has the space encoded as %20.
        assertEquals(source("http://music.test/song%201.mp3"), playing());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(LENGTH, service.maxDurations());
    }

    @Test
    public void nextAndPreviousWrapAtTheEndsOfTheList() {
        PlayerService service = start("list", 3);

        // From the last index 3, next wraps to 0, and the change broadcast carries track 0's id
        // and lyrics; previous from 0 then wraps back to 3.
        press(PlayerService.NOTIFY_NEXT);
        Intent change = last(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals("Song 0", shownName(service));
        assertEquals(source("http://music.test/song%200.mp3"), playing());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        press(PlayerService.NOTIFY_PREVIOUS);
        assertEquals(3, last(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("Song 3", shownName(service));
        assertEquals(source("http://music.test/song%203.mp3"), playing());
    }

    @Test
    public void pauseAndPlaySwapTheButtonsAndThePreviewIcon() {
        PlayerService service = start("list", 0);
        openFromNotification(service);
        assertEquals(R.mipmap.pausse, icon());
        assertEquals(View.GONE, shown(service).findViewById(R.id.player_play).getVisibility());

        // Twenty seconds of play give a nonzero position before the pause; playing again after
        // five more seconds must resume at that same position, so the paused time does not move
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        press(PlayerService.NOTIFY_PAUSE);
        int paused = PlayerService.mediaPlayer.getCurrentPosition();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, shown(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, shown(service).findViewById(R.id.player_pause).getVisibility());
        assertEquals(R.mipmap.playys, icon());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(paused, PlayerService.mediaPlayer.getCurrentPosition());
        assertEquals(View.GONE, shown(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, shown(service).findViewById(R.id.player_pause).getVisibility());
        assertEquals(R.mipmap.pausse, icon());
    }

    @Test
    public void anEndedTrackIsFollowedByTheNextWrappingToTheFirst() {
        PlayerService service = start("list", 3);

        // LENGTH + 1 ms runs past the end of track 3, and the completion broadcast already names
        // the wrapped-to track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
        Intent completed = last(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals("Song 0", shownName(service));
        assertEquals(source("http://music.test/song%200.mp3"), playing());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void aBoundClientSeesAndSteersThePlayer() {
        PlayerService service = start("list", 0);
        // The binder from onBind must return the very instance that was started, so bound calls
        // act on the running player.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent(app, PlayerService.class))).getService();
        assertSame(service, bound);

        // Positions are in ms, the same unit as LENGTH: seeking to 5000 must read back 5000.
        bound.seekPosition(5000);
        idle();
        assertEquals(5000, bound.currentPositions());
        assertEquals(LENGTH, bound.maxDurations());

        bound.changeTrack(2);
        idle();
        assertEquals(2, last(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals(source("http://music.test/song%202.mp3"), playing());

        bound.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void tappingTheNotificationOpensThePreviewWithItsTrack() {
        PlayerService service = start("list", 2);
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("SELECT", -1));
        assertEquals("notification", opened.getStringExtra("NOTI"));

        PreviewActivity preview = openFromNotification(service);
        assertEquals("lyrics 2", ((TextView) preview.findViewById(R.id.lyrics)).getText().toString());
        // A click goes through the bound connection, pauses playback and switches the icon to
        // playys.
        preview.findViewById(R.id.play_pause).performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, icon());
    }

    @Test
    public void stoppingTheServiceReleasesThePlayerAndTheReceiver() {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, startIntent("list", 0)).create();
        start(controller);
        MediaPlayer player = PlayerService.mediaPlayer;

        // After destroy the static player is null, the old player is in END state, and a later
        // NOTIFY_NEXT produces no change broadcast, showing the receiver is gone.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        press(PlayerService.NOTIFY_NEXT);
        assertTrue(sent(PlayerService.ACTION_PLAY_CHANGE).isEmpty());
    }

    @Test
    public void offlineKeepsTheStoredUrlWithItsSpaces() {
        // Offline mode must play the URL as stored, with its literal space, unlike the %20 seen in
        // list mode.
        start("offline", 1);
        assertEquals(source("http://music.test/song 1.mp3"), playing());
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(source("http://music.test/song 2.mp3"), playing());
    }

    @Test
    public void mainShufflesWithinTheList() {
        PlayerService service = start("main", 0);
        // Only checks that each pick is a valid index and that the player and the notification
        // follow it; which index gets picked is not asserted.
        for (int i = 0; i < 20; i++) {
            press(PlayerService.NOTIFY_NEXT);
            int picked = PlayerService.currentSelected;
            assertTrue(picked >= 0 && picked < songs.size());
            // Builds the expected source by replacing spaces with %20.
            assertEquals(source(songs.get(picked).getTrackUrl().replaceAll(" ", "%20")), playing());
            assertEquals("Song " + picked, shownName(service));
        }
    }

    @Test
    public void aSecondStartStopsTheFirstPlayerAndNextStillMovesOneTrack() {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, startIntent("list", 0)).create();
        start(controller);
        MediaPlayer first = PlayerService.mediaPlayer;

        // Delivers a second start with SELECTED 2 to the same service; the first player must end,
        // and next must then select 3, one past the new selection.
        controller.withIntent(startIntent("list", 2));
        start(controller);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        press(PlayerService.NOTIFY_NEXT);
        assertEquals(3, last(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
    }
}
