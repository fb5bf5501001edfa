/*
 * Robolectric tests drive the playlist screens Audio564883 and Audio564944 through clicks, toolbar
 * actions and context menus, then check the rows, the saved playlist file, the kept modes, toasts,
 * shared intents and the audio service's state. Every screen is opened through open(), which
 * records its controller in opened and runs the services so their work is finished before any
 * assertion. After each action that posts work, the tests call driver.runServices or
 * AppDriver.idle before checking results. The @After method closes every screen a test left open
 * and then destroys both services.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens as a person uses them: the playlist on opening, the mode buttons and menu
 * items, Refresh, Share and Go to current track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Name of the file in the app's files directory where the playlist manager saves the expanded
     * items together with a timestamp.
     */
    private static final String FILE = "Audio564883_playlist.json";
    private final AppDriver driver = new AppDriver();
    /**
     * Controllers of screens still open; close() removes each one, so this list holds only the
     * screens a test did not close itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens and services left running would hear the broadcasts of later tests. */
    @After
    public void closeAll() {
        // The loop always takes element 0 and ends only because close() removes that controller;
        // without the removal it would never stop.
        while (!opened.isEmpty()) {
            close(opened.get(0));
        }
        // The services are destroyed only after every screen is closed, so no screen is left bound
        // to a destroyed service.
        driver.audioService.onDestroy();
        driver.cacheService.onDestroy();
    }

    @Test
    public void openingShowsThePlaylistExpandedThenLoadedThenReexpandedWhenStale() throws Exception {
        // Same path the manager writes, so the test can read and rewrite the saved playlist
        // between starts.
        File file = new File(driver.app.getFilesDir(), FILE);
        // First start: no file, so the manager expands the feed and saves the result.
        ActivityController<Audio564883> screen = open(Audio564883.class);
        assertEquals("Tone A|Tone B|Tone C|Live stream|Episode 1|Episode 2|Episode 3", rows(screen.get()));
        assertEquals("Tone A", ((TextView) row(screen.get(), 0).findViewById(R.id.title)).getText().toString());
        // A timestamp within 60,000 ms of now shows the file was written during this start rather
        // than left over.
        long saved = readJson(file).getLong("timestamp");
        assertTrue(Math.abs(System.currentTimeMillis() - saved) < 60_000);
        close(screen);

        // Next start within a day: the rows come from the file.
        JSONObject json = readJson(file);
        // The changed title marks the file: if row 0 shows "Saved A", the rows came from the file.
        // An age of 3,600,000 ms (one hour) is under the one-day limit.
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved A");
        json.put("timestamp", System.currentTimeMillis() - 3_600_000L);
        writeJson(file, json);
        screen = open(Audio564883.class);
        assertEquals("Saved A", AppDriver.item(screen.get(), 0).title);
        // The file still supplies all seven rows: three tones, the live stream and three episodes.
        assertEquals(7, list(screen.get()).getAdapter().getItemCount());
        close(screen);

        // A file older than a day is ignored and the feed is expanded again, then saved anew.
        json = readJson(file);
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved A");
        // 2 × 86,400,000 ms is two days, past the one-day limit, so the "Saved A" title must not
        // appear.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86_400_000L);
        writeJson(file, json);
        screen = open(Audio564883.class);
        assertEquals("Tone A|Tone B|Tone C|Live stream|Episode 1|Episode 2|Episode 3", rows(screen.get()));
        // A timestamp newer than one minute ago proves the file was saved again after the fresh
        // expansion.
        assertTrue(readJson(file).getLong("timestamp") > System.currentTimeMillis() - 60_000);
        assertEquals(PlaylistStatus.SAVED, Audio564883_PlaylistManager.readStatus(screen.get()));
        close(screen);
    }

    @Test
    public void modeButtonsAndMenuItemsCycleTheModesKeepThemAndSetTheIcons() {
        Audio564883 screen = open(Audio564883.class).get();
        // The screen keeps its modes in this preferences file, so the test reads the stored values
        // directly.
        SharedPreferences prefs = driver.app.getSharedPreferences("com.mivorio.dev804224.app974047.AudioActivity", 0);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Three clicks step through ONE_TRACK, ALL_TRACKS and OFF, so the cycle ends back at OFF.
        // Each step has its own toast. ALL_TRACKS and OFF are expected to use the same drawable.
        String[][] cycle = {{"ONE_TRACK", "Repeating current song"}, {"ALL_TRACKS", "Repeating all songs"}, {"OFF", "Repeat is off"}};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < cycle.length; i++) {
            repeat.performClick();
            assertEquals(cycle[i][0], prefs.getString("REPEAT_MODE", null));
            assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((ImageView) repeat).getDrawable()).getCreatedFromResId());
        }
        // The menu item sets the mode directly instead of cycling, and the button's icon follows
        // it.
        menu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) repeat).getDrawable()).getCreatedFromResId());
        // The next start takes the kept mode.
        ImageView again = (ImageView) open(Audio564883.class).get().findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(again.getDrawable()).getCreatedFromResId());

        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // The play button's color filter serves as a reference: the shuffle icon differs from it
        // while shuffle is off and matches it while shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void refreshReexpandsShowingProgressUntilDoneAndKeepsThePlayingTrack() {
        Audio564883 screen = open(Audio564883.class).get();
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Row 1 is Tone B; it must be playing before the refresh so the test can check that
        // playback survives the refresh.
        row(screen, 1).performClick();
        driver.runServices();
        Playlist before = driver.audioService.getPlaylist();
        MenuItem refresh = toolbarItem(screen, R.id.refresh);
        // The refresh item has no action view until a refresh starts. While the refresh runs, a
        // ProgressBar spinner replaces it, and it is removed once the services finish.
        assertNull(refresh.getActionView());
        menu(screen, R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        driver.runServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio564883_PlaylistManager.readStatus(screen));
        assertEquals(7, list(screen).getAdapter().getItemCount());
        // The new list replaces the old one in the player, which plays on with Tone B as current.
        assertNotSame(before, driver.audioService.getPlaylist());
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Tone B", driver.audioService.getPlaylist().getCurrentItem().title);
        // The activated row marks the current track, which keeps position 1 after the refresh.
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsTheTrackText() {
        Audio564883 screen = open(Audio564883.class).get();
        // The share text is built from the item's fields, so setting them here fixes the expected
        // text: Tone A with Tones and 2001 gives "Listening to Tone A (Tones, 2001)".
        AppDriver.item(screen, 0).album = "Tones";
        AppDriver.item(screen, 0).year = "2001";
        // Tone A is played and stopped, so it stays the current track while nothing plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(screen, 0).performClick();
        driver.runServices();
        assertTrue(driver.audioService.isPlaying());
        // Stopping leaves Tone A as the current track, so the toolbar Share still has a track to
        // describe.
        menu(screen, R.id.stop);
        driver.runServices();
        menu(screen, R.id.share);
        assertEquals("Listening to Tone A (Tones, 2001)", sharedText(screen));

        // On this screen the parentheses hold artist and year. The episode's text also ends with
        // its URL, while the text for Tone A has no link.
        AppDriver.item(screen, 4).artist = "Host";
        AppDriver.item(screen, 4).year = "2020";
        // Group 4 is the context-menu entry the helper checks is titled "Share".
        contextMenu(screen, 4, "Share");
        assertEquals("Listening to Episode 1 (Host, 2020) http://127.0.0.1:8000/episode1.mp3", sharedText(screen));
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both screen classes must behave the same, so each runs the same steps against the shared
        // service.
        for (Class<? extends Activity> type : List.of(Audio564883.class, Audio564944.class)) {
            Activity screen = open(type).get();
            menu(screen, R.id.goto_current_track);
            // Before any row is played, the action only shows this toast.
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
            row(screen, 4).performClick();
            driver.runServices();
            assertEquals("Episode 1", driver.audioService.getCurrentItem().title);
            // The list is scrolled to the top first, so a first visible row of 4 afterwards can
            // only come from the menu action.
            list(screen).scrollToPosition(0);
            AppDriver.idle();
            assertEquals(0, firstRowOnScreen(screen));
            // Clearing the toasts lets the null check below prove the second action showed none.
            ShadowToast.reset();
            menu(screen, R.id.goto_current_track);
            assertEquals(4, firstRowOnScreen(screen));
            assertNull(ShadowToast.getLatestToast());
        }
    }

    @Test
    public void autoPlayTrackPlaysOnOpeningButNotAgainWhenTheScreenIsRecreated() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Class<? extends Activity> type : List.of(Audio564883.class, Audio564944.class)) {
            // The AutoPlayTrack extra of 1 makes the screen play row 1, Tone B, as soon as it
            // opens.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                    new Intent(driver.app, type).putExtra("AutoPlayTrack", 1)).setup();
            opened.add(screen);
            driver.runServices();
            assertEquals("Tone B", driver.audioService.getCurrentItem().title);
            assertTrue(driver.audioService.isPlaying());
            menu(screen.get(), R.id.stop);
            driver.runServices();
            // A rotation after the user stopped must not start the launch's track again.
            screen.recreate();
            driver.runServices();
            // The recreated screen rebuilds all seven rows even though it does not play.
            assertEquals(7, list(screen.get()).getAdapter().getItemCount());
            assertFalse(driver.audioService.isPlaying());
            close(screen);
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresUncappedWhenNoAncestorHasItsRatioParentId() {
        // A plain Activity whose only view is the image, so no ancestor has the recycler id named
        // in ratio_parent.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratio_parent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        screen.setContentView(image);
        // With no ratio parent found, the 0.5 widthRatio has nothing to apply to, and the exact
        // 400 px width spec is kept.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(400, image.getMeasuredWidth());
    }

    @Test
    public void audio564944SharesItsRowWithDescribeItemAndSpinsWhileRefreshing() {
        Audio564944 screen = open(Audio564944.class).get();
        MenuItem refresh = toolbarItem(screen, R.id.refresh);
        menu(screen, R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        driver.runServices();
        assertNull(refresh.getActionView());

        // Audio564944 describes a row by album and artist, giving "(Casts, Host)" followed by the
        // URL.
        AppDriver.item(screen, 4).album = "Casts";
        AppDriver.item(screen, 4).artist = "Host";
        contextMenu(screen, 4, "Share");
        assertEquals("Listening to Episode 1 (Casts, Host) http://127.0.0.1:8000/episode1.mp3", sharedText(screen));
    }

    /**
     * setup() takes the screen through create, start and resume; running the services afterwards
     * finishes the playlist loading and any playback they were asked to start.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        driver.runServices();
        return controller;
    }

    /**
     * The controller is removed before it is destroyed, which keeps closeAll's loop finite.
     * Running the services afterwards handles whatever they receive when the screen shuts down.
     */
    private void close(ActivityController<?> controller) {
        opened.remove(controller);
        controller.pause().stop().destroy();
        driver.runServices();
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String rows(Activity screen) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            // Titles are joined with "|", with no leading separator, so seven rows compare as one
            // string.
            titles.append(i > 0 ? "|" : "").append(AppDriver.item(screen, i).title);
        }
        return titles.toString();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        // A RecyclerView creates view holders only after it is measured and laid out. The fixed
        // 480×1600 size lets positions up to at least 4 get holders, which
        // findViewHolderForAdapterPosition needs in order to return something other than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int firstRowOnScreen(Activity screen) {
        return ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static MenuItem toolbarItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void menu(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppDriver.idle();
    }

    /** Long-presses the row of the first episode and picks the entry of the given group. */
    private static void contextMenu(Activity screen, int group, String title) {
        // Always row 4, the first episode; only the chosen group varies.
        View row = row(screen, 4);
        assertTrue(row.performLongClick());
        AppDriver.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // The first entry whose group matches is checked for its title and then clicked. If no
        // entry matches, the test fails.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem entry = (MenuItem) items.getAdapter().getItem(i);
            if (entry.getGroupId() == group) {
                assertEquals(title, entry.getTitle().toString());
                shadowOf(items).performItemClick(i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private static String sharedText(Activity screen) {
        // getNextStartedActivity consumes the intent, so each share must be read exactly once.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static JSONObject readJson(File file) throws Exception {
        // The file is read as UTF-8, the same charset writeJson uses, so titles survive the round
        // trip.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void writeJson(File file, JSONObject json) throws Exception {
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
