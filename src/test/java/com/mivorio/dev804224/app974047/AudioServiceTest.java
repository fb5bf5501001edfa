/*
 * Drives the Audio564883 activity under Robolectric and checks three things together:
 * AudioService's state, the MediaPlayer it creates, and the views the screen updates in reply.
 * setUp makes AsyncTasks run inline and keeps the newest MediaPlayer in the player field. Each
 * test acts only through the helpers tapRow, press and complete. These helpers run pending
 * services or idle the main looper, so the service's work and its broadcasts have reached the
 * screen before any assertion reads it. The helpers depend on the driver, screen and player fields
 * being set by setUp first.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback through Audio564883: its rows, buttons, menu and seek bar drive AudioService, and the
 * service's broadcasts drive the screen. Every media source lasts 61 s and, unless a test says
 * otherwise, prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The error test makes this source fail to open and then taps row 3, so the Live stream row
     * must use exactly this URI for that failure to be seen.
     */
    private static final String STREAM_URI = "http://127.0.0.1:8000/stream";

    /**
     * Runs the services the screens start and exposes the running AudioService as audioService;
     * most steps call runServices so intents sent by the screen are handled before checks.
     */
    private AppDriver driver;
    private ActivityController<Audio564883> controller;
    private Audio564883 screen;
    /**
     * Always the most recently created MediaPlayer, because the create listener overwrites it.
     * Tests copy it into a local before an action that may replace it, then compare with
     * assertSame or assertNotSame.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // 61000 ms is why the total time reads 1:01 and the seek bar maximum is 61000; the second
        // argument is the preparation delay, so 0 prepares without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // Background tasks run synchronously on the calling thread, so a task started by a click
        // has finished by the time performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver = new AppDriver();
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and can be clicked.
        controller = Robolectric.buildActivity(Audio564883.class).setup();
        screen = controller.get();
        driver.runServices(); // LOAD finds no file, EXPAND builds the 7 rows
    }

    @Test
    public void tappingRowPlaysTrackAndScreenShowsPauseTitleAndTotalTime() {
        // Row 1 of the expanded playlist is Tone B; tapRow also runs the services so playback has
        // started before the checks.
        tapRow(screen, 1);

        assertTrue(driver.audioService.isPlaying());
        assertEquals("Tone B", driver.audioService.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone B", text(R.id.track_title));
        // 61000 ms formats as one minute and one second.
        assertEquals("1:01", text(R.id.time_total));
    }

    @Test
    public void foregroundNotificationOpensOwningScreenFromNotification() {
        tapRow(screen, 0);

        // The foreground notification's content intent is a PendingIntent; its saved Intent shows
        // which activity it opens and with which extras.
        Notification notification = shadowOf(driver.audioService).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio564883.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals("Tone A", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void controlButtonsAndStopMenuItemActOnService() {
        tapRow(screen, 1);
        // Kept before pausing so the resume can be shown to reuse this exact player.
        MediaPlayer first = player;

        press(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertFalse(first.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        press(R.id.play); // the paused track resumes in the same player
        assertTrue(driver.audioService.isPlaying());
        assertSame(first, player);
        assertTrue(first.isPlaying());

        // Next from Tone B goes to Tone C and previous comes back, with repeat and shuffle left at
        // their starting modes.
        press(R.id.next);
        assertEquals("Tone C", driver.audioService.getCurrentItem().title);
        assertTrue(driver.audioService.isPlaying());
        press(R.id.prev);
        assertEquals("Tone B", driver.audioService.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The stop item is dispatched through the toolbar menu as a user selection would be;
        // runServices then lets the service handle the resulting intent.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.stop, 0));
        driver.runServices();
        assertTrue(driver.audioService.isStopped());
        assertNull(driver.audioService.getCurrentItem());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After a stop the current time resets to zero rather than keeping the last position.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseWhileStreamPreparesLeavesItPausedOncePrepared() {
        // A 2000 ms preparation delay keeps the stream in Preparing until the looper clock passes
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 2000));
        tapRow(screen, 3);
        assertEquals(AudioService.State.Preparing, driver.audioService.getState());
        press(R.id.pause); // the screen shows pause while the stream buffers

        // Three seconds passes the 2 s delay, so the prepared callback fires; the earlier pause
        // must make the service stay paused instead of starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(driver.audioService.isPaused());
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(R.id.play);
        assertPlaying("Live stream");
    }

    @Test
    public void draggingSeekBarSeeksPlayer() {
        tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());

        // A press and release at half the bar's width sets progress near the middle of 0..61000.
        // The bounds 20000..40000 leave room for padding and thumb offset in the mapping from
        // pixels to progress.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f);
        // Idling delivers the seek to the player and the service's position broadcast to the
        // screen.
        AppDriver.idle();

        int progress = seekBar.getProgress();
        assertTrue("progress " + progress, progress > 20000 && progress < 40000);
        // The same progress value must reach the player, the service and the formatted
        // current-time label.
        assertEquals(progress, player.getCurrentPosition());
        assertEquals(progress, driver.audioService.getCurrentPosition());
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
    }

    @Test
    public void endOfTrackPlaysNextRepeatsOneOrStopsAtEndOfPlaylist() {
        tapRow(screen, 0);
        // With repeat off, the end of Tone A plays the next row, Tone B.
        complete();
        assertPlaying("Tone B");

        press(R.id.indicator_repeat); // OFF -> ONE_TRACK
        MediaPlayer before = player;
        complete();
        assertPlaying("Tone B");
        // A repeated track is replayed in a new player, so the reference changes even though the
        // title stays the same.
        assertNotSame(before, player);

        press(R.id.indicator_repeat); // ONE_TRACK -> ALL_TRACKS: past the last row comes the first
        // With seven rows the last index is 6, which holds Episode 3.
        int last = screen.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount() - 1;
        tapRow(screen, last);
        assertPlaying("Episode 3");
        complete();
        assertPlaying("Tone A");

        press(R.id.indicator_repeat); // ALL_TRACKS -> OFF: playback stops after the last row
        tapRow(screen, last);
        // With repeat off, completing the last row leaves nothing to play, so the service stops
        // and the screen swaps back to the play button.
        complete();
        assertTrue(driver.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void unplayableItemGivesErrorAndScreenShowsItsMessage() {
        // A source the player cannot open...
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URI), new IOException("unreachable"));
        // The failure happens while opening the source, so the service never leaves the stopped
        // state, and the screen shows the error text in the title field.
        tapRow(screen, 3);
        assertTrue(driver.audioService.isStopped());
        assertEquals("Cannot play Live stream", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // ...and a player that fails while playing.
        tapRow(screen, 0);
        assertTrue(driver.audioService.isPlaying());
        // Simulates a player failure during playback; idling delivers the resulting error
        // broadcast to the screen.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppDriver.idle();
        assertTrue(driver.audioService.isStopped());
        assertEquals("Cannot play Tone A", text(R.id.track_title));
    }

    @Test
    public void playAfterDownloadLoadsOtherPlaylistAndPlaysWhenManagerDeliversIt() {
        controller.pause().stop().destroy(); // the expanded playlist is saved to its file
        // Runs the save that the destroyed screen queued, so the playlist file exists before the
        // other screen starts.
        driver.runServices();
        Audio564944 other = Robolectric.buildActivity(Audio564944.class).setup().get();
        // Lets the second screen's own playlist load or expand before its row is tapped, so the
        // service holds a different playlist.
        driver.runServices();
        tapRow(other, 0);
        assertEquals("Audio564944/playlist_0", driver.audioService.getPlaylist().id);

        // The PLAY intent that Audio564883 hands the cache service for "download and play".
        Intent load = Audio564883_PlaylistManager.createLoadIntent(driver.app, "Audio564883_playlist.json");
        // TRACK_INDEX 1 selects Tone B once the playlist with id Audio564883/playlist_2 arrives;
        // the PendingIntent wraps the load request that should deliver it.
        Intent play = new Intent(driver.audioService.getPlayAction(), null, driver.app, AudioService.class)
                .putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_ID", "Audio564883/playlist_2")
                .putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(driver.app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // Called directly so the service handles the intent now; it must keep the current playlist
        // until the load completes.
        driver.audioService.onStartCommand(play, 0, 1);
        assertEquals("Audio564944/playlist_0", driver.audioService.getPlaylist().id); // waits for the load

        driver.runServices(); // the manager loads the file and hands the playlist to the service
        assertEquals("Audio564883/playlist_2", driver.audioService.getPlaylist().id);
        assertPlaying("Tone B");
    }

    /**
     * Clicks the row at position as a user would, then runs services so the resulting play request
     * is handled.
     */
    private void tapRow(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the window at its own size makes RecyclerView bind the row it
        // scrolled to; without this the view holder lookup can come back null.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        driver.runServices();
    }

    private void press(int id) {
        assertTrue(screen.findViewById(id).performClick());
        driver.runServices();
    }

    /**
     * Ends the current track as if it had played through, then idles so the service's next step
     * and broadcasts take effect.
     */
    private void complete() {
        shadowOf(player).invokeCompletionListener();
        AppDriver.idle();
    }

    private void assertPlaying(String title) {
        assertTrue(driver.audioService.isPlaying());
        assertTrue(player.isPlaying());
        assertEquals(title, driver.audioService.getCurrentItem().title);
    }

    /**
     * Sends one touch event at x, vertically centred; metaState is 0, and the event is recycled
     * once dispatched.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads a label on the Audio564883 screen, so it does not work for other activities.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
