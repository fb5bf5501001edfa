/*
 * Runs every case once for each activity in SCREENS. The cases check the rows a screen lists, that
 * it reloads its saved playlist file, and the track info dialog opened from a row's context menu.
 * AsyncTasks are queued into tasks rather than run, so trackInfo can first see the progress dialog
 * and then run the queued work itself. A local HttpServer answers /7.html with one comma-separated
 * line; the live stream case expects the dialog to turn it into listener lines and a song title.
 * One AppDriver starts the screens and runs their services for all cases.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list-and-track-info screens Audio564865 and Audio565483, each case on both. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio564865.class, Audio565483.class);
    /**
     * Expected dialog text joins its lines with the platform line separator, so the assertions
     * build it the same way.
     */
    private static final String EOL = System.lineSeparator();
    /**
     * Background work queued by the screens, waiting for trackInfo to run it in order.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private HttpServer server;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work is only queued here, so a dialog shown before the task finishes can be
        // observed.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        driver = new AppDriver();
        // Port 0 lets the system pick a free loopback port; the live stream test reads it back
        // through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Going by the live stream test, these values become the current, unique, peak and max
            // listener counts, the bitrate and the song title.
            byte[] body = "<html><body>3,1,9,50,7,64,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops with no grace delay so every test releases its port.
        server.stop(0);
    }

    @Test
    public void listsItsExpandedPlaylistThenLoadsItFromTheFile() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> first = Robolectric.buildActivity(type).setup();
            driver.runServices();
            List<String> rows = rows(first.get());
            // For example Audio564865 gives 564865, which appears in that screen's podcast episode
            // descriptions.
            String id = type.getSimpleName().substring("Audio".length());
            // Seven rows after expansion: three tones, one live stream and three feed episodes.
            assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live stream", "Episode 1", "Episode 2", "Episode 3"), rows);
            AudioItem episode = AppDriver.item(first.get(), 4);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, episode.trackType);
            assertEquals("Episode 1 of the " + id + " podcast.", episode.description);
            // Destroying the screen writes its expanded playlist to its file in the app's files
            // directory.
            first.pause().stop().destroy();

            File file = new File(driver.app.getFilesDir(), type.getSimpleName() + "_playlist.json");
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Renaming an entry in the file proves that the next start reads the saved file rather
            // than expanding the playlist again.
            Files.write(file.toPath(), json.replace("Episode 2", "Saved episode").getBytes(StandardCharsets.UTF_8));
            Activity next = driver.start(type);
            assertEquals("Saved episode", rows(next).get(5));
        }
    }

    @Test
    public void fileRowShowsItsTagsInDialog2() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = driver.start(type);
            AudioItem episode = AppDriver.item(screen, 4);
            // The key must equal the source the screen hands to the retriever, or the retriever
            // has no tags for it and those fields stay hidden.
            DataSource source = DataSource.toDataSource(episode.uri, null);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + type.getSimpleName());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            Dialog info = trackInfo(screen, 4);
            assertEquals(episode.title, text(info, R.id.title_text));
            assertEquals("Artist " + type.getSimpleName(), text(info, R.id.artist_text));
            assertEquals("Album", text(info, R.id.album_text));
            assertEquals("2001", text(info, R.id.year_text));
            assertEquals(episode.description, text(info, R.id.description_text));
            // A plain file has no listener section, so that view stays hidden.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void liveStreamRowShowsTheListenerLines() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = driver.start(type);
            AudioItem stream = AppDriver.item(screen, 3);
            assertEquals(AudioItem.TrackType.LIVE_STREAM, stream.trackType);
            // Points the stream at the local server root, so the dialog's request for /7.html
            // reaches the handler set up in setUp.
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort();
            Dialog info = trackInfo(screen, 3);
            // The title text is the item title, a blank line, then the song title from the
            // server's line.
            assertEquals(stream.title + EOL + EOL + "Night Song", text(info, R.id.title_text));
            assertEquals("Stream is online" + EOL + "Current listeners: 3 (7 unique)" + EOL + "Peak listeners: 9"
                    + EOL + "Max listeners: 50" + EOL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
            assertEquals(stream.description, text(info, R.id.description_text));
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescriptionAlone() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = driver.start(type);
            AudioItem asset = AppDriver.item(screen, 0);
            // No asset has this name, so reading tags fails. The dialog should then show only the
            // title and description.
            asset.uri = "missing.wav";
            Dialog info = trackInfo(screen, 0);
            assertEquals(asset.title, text(info, R.id.title_text));
            assertEquals(asset.description, text(info, R.id.description_text));
            // Every optional field is hidden when the source cannot be read.
            for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
                assertEquals(View.GONE, info.findViewById(id).getVisibility());
            }
        }
    }

    /**
     * Titles of every adapter row in order, taken from the items behind the rows rather than from
     * bound views.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(AppDriver.item(screen, i).title);
        }
        return titles;
    }

    /** Picks Track info in the row's context menu, runs the task dialog 3 starts; returns dialog 2. */
    private Dialog trackInfo(Activity screen, int row) {
        RoboMenuItem menuItem = new RoboMenuItem();
        // The item id carries the row position that the screen's context menu handler uses.
        menuItem.setGroupId(6);
        menuItem.setItemId(row);
        assertTrue(screen.onContextItemSelected(menuItem));
        // The progress dialog must be up before its background work runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Each task is followed by an idle so that results posted back to the main thread run; the
        // cap of ten stops the loop if tasks keep queueing more.
        for (int i = 0; i < 10 && !tasks.isEmpty(); i++) {
            tasks.remove(0).run();
            AppDriver.idle();
        }
        AppDriver.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // Both checks are needed: the latest dialog must be a different one from the progress
        // dialog, and it must still be showing.
        assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
        return info;
    }

    /**
     * Asserts the view is visible before reading it, so a hidden field fails the test instead of
     * returning leftover text.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
