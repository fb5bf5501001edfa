/*
 * Exercises the Track info action of a playlist row's context menu. Picking it shows a progress
 * dialog, a background task reads the track's metadata, and the result replaces or dismisses that
 * dialog. AsyncTask work is captured in a queue instead of running, so each test decides when it
 * happens by draining the queue with runTasks. A local HTTP server answers as a Shoutcast server
 * and counts requests per path, letting tests check both what the dialog shows and how often the
 * app asked.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Track info from a row's context menu: file tags, Shoutcast data, unreadable assets, cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String EOL = System.lineSeparator();
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * Concurrent because the HTTP handler updates it on the server's threads while tests read it
     * on the test thread. Keys are request paths and values are hit counts.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Each background Runnable an AsyncTask submits is appended to tasks instead of running,
        // until runTasks runs it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        driver = new AppDriver();
        // Port 0 lets the system pick a free port, which base() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // Only the exact path /7.html gets the Shoutcast-style page. Any other path, such as
            // /radio/7.html, gets an ordinary page.
            String page = path.equals("/7.html")
                    ? "<html><body>12,1,20,100,15,128,Some Artist - Some, Song</body></html>"
                    : "<html><p>It works!</p></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fileRowShowsItsTagsInDialog2() {
        Audio564883 screen = driver.start(Audio564883.class);
        int row = row(screen, AudioItem.TrackType.REMOTE_FILE);
        AudioItem episode = AppDriver.item(screen, row);
        // The shadow retriever returns these values only for a matching data source, so the source
        // is built from the episode's uri unchanged.
        DataSource source = DataSource.toDataSource(episode.uri, null);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        openTrackInfo(screen, row);
        Dialog info = runTasks();

        assertEquals(episode.title, text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(episode.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsShoutcastDataOrTheTitleAlone() {
        Audio564883 screen = driver.start(Audio564883.class);
        int live = row(screen, AudioItem.TrackType.LIVE_STREAM);
        AudioItem stream = AppDriver.item(screen, live);
        // Pointing the stream at the server's root makes the app's lookup land on /7.html.
        stream.uri = base() + "/";

        openTrackInfo(screen, live);
        Dialog info = runTasks();
        // For the page 12,1,20,100,15,128,..., the assertions map 12 to current, 15 to unique, 20
        // to peak, 100 to max and 128 to bitrate. The song text after the sixth field keeps its
        // own comma.
        assertEquals(stream.title + EOL + EOL + "Some Artist - Some, Song", text(info, R.id.title_text));
        assertEquals("Stream is online" + EOL + "Current listeners: 12 (15 unique)" + EOL + "Peak listeners: 20"
                + EOL + "Max listeners: 100" + EOL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(stream.description, text(info, R.id.description_text));
        close(screen, info);

        // A server that answers with another page gives the title alone, then is not asked again.
        stream.uri = base() + "/radio";
        // The dialog is opened twice, and the count below shows the second open sends no new
        // request for /radio/7.html.
        for (int i = 0; i < 2; i++) {
            openTrackInfo(screen, live);
            info = runTasks();
            assertTrue(info.isShowing());
            assertEquals(stream.title, text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            close(screen, info);
        }
        assertEquals(Integer.valueOf(1), requests.get("/radio/7.html"));
    }

    @Test
    public void assetThatCannotBeOpenedEndsAsTheScreenSays() {
        Audio564883 screen = driver.start(Audio564883.class);
        AudioItem asset = AppDriver.item(screen, row(screen, AudioItem.TrackType.ASSET));
        asset.uri = "missing.wav";
        openTrackInfo(screen, row(screen, AudioItem.TrackType.ASSET));
        Dialog info = runTasks();
        assertEquals(asset.title, text(info, R.id.title_text));
        assertEquals(asset.description, text(info, R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }

        // This screen handles the same failure differently: no info dialog replaces the progress
        // dialog as the latest one, and a toast shows the could_not_get_track_info text.
        Audio564944 other = driver.start(Audio564944.class);
        AppDriver.item(other, row(other, AudioItem.TrackType.ASSET)).uri = "missing.wav";
        Dialog progress = openTrackInfo(other, row(other, AudioItem.TrackType.ASSET));
        assertEquals(progress, runTasks());
        assertEquals(other.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingDialog3CancelsTheTask() {
        Audio564883 screen = driver.start(Audio564883.class);
        Dialog progress = openTrackInfo(screen, row(screen, AudioItem.TrackType.REMOTE_FILE));
        // The task is queued but not yet run. Idling after cancel lets the dialog's cancel
        // handling run on the main looper.
        BaseMetadataTask task = screen.metadataTask;
        progress.cancel();
        AppDriver.idle();
        assertTrue(task.isCancelled());
        // The queued work still runs, but the latest dialog stays the cancelled progress dialog,
        // now hidden.
        assertEquals(progress, runTasks());
        assertFalse(progress.isShowing());
    }

    /**
     * Returns the first of rows 0 to 19 whose item is non-null and has the given type, and fails
     * the test if none does.
     */
    private static int row(Activity screen, AudioItem.TrackType type) {
        for (int i = 0; i < 20; i++) {
            AudioItem item = AppDriver.item(screen, i);
            if (item != null && item.trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    /** Picks Track info in the row's context menu as the app does; returns the shown dialog 3. */
    private static Dialog openTrackInfo(Activity screen, int row) {
        RoboMenuItem trackInfo = new RoboMenuItem();
        trackInfo.setGroupId(6);
        trackInfo.setItemId(row);
        // The handler must accept group 6 with the row index as the item id.
        assertTrue(screen.onContextItemSelected(trackInfo));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Runs the queued background tasks and the main looper; returns the latest dialog. */
    private Dialog runTasks() {
        // Runs at most ten rounds. Each round runs one queued task and idles the looper, so its
        // results post and any task it queues is picked up in the next round. A queue still
        // non-empty after ten rounds fails the assertion below.
        for (int i = 0; i < 10 && !tasks.isEmpty(); i++) {
            tasks.remove(0).run();
            AppDriver.idle();
        }
        AppDriver.idle();
        assertTrue(tasks.isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Dismisses dialog 2. Robolectric's showDialog prepares a dialog only when it creates it, so
     * the dialog is dropped too, for the next showDialog to prepare it as Android does.
     */
    private static void close(Activity screen, Dialog dialog) {
        dialog.dismiss();
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field fails the test here instead of returning whatever text it holds.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private String base() {
        // Valid only after setUp has started the server.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
