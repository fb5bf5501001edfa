/*
 * Runs AudioCacheService and its helper services end to end under Robolectric against an
 * HttpServer on the loopback address. The server offers a 40000-byte track, an HTML page under an
 * .mp3 name and a track that stalls midway. setUp clears the static cache-map table, starts the
 * server and an AppDriver, and records every cache broadcast and autoplay broadcast, in order, in
 * broadcasts. Tests start the service, drain started services with driver.runServices or poll with
 * waitFor, then check items, files and broadcasts. firstChunkSent and release let a test cancel a
 * download while the slow response is stalled.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String ACTION = "com.mivorio.dev804224.app974047.AudioCache.action.";
    private static final String EXTRA = "com.mivorio.dev804224.app974047.extra.";
    private static final byte[] AUDIO = new byte[40000];
    static {
        // (byte) i wraps, so AUDIO holds 0 to 255 repeated, e.g. index 256 is 0; a copy that
        // drops, repeats or shifts a chunk then fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
    }
    /**
     * Every cache file name these tests and the screen use; each is removed from
     * AudioCacheService's static table before a test so no map carries over from an earlier one.
     */
    private static final String[] MAPS = {"audio_cache.dat", "Audio564883_cache.dat", "saved.dat", "main.dat", "other.dat", "first.dat", "second.dat"};

    private HttpServer server;
    private String base;
    private AppDriver driver;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        for (String name : MAPS)
            AudioCacheService.putCacheMap(name, null); // a new process has an empty table
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // Status 200 with a text/html type, so the download has to be rejected by its content
            // type rather than its status.
            byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // Sends a first chunk, then stalls until the test releases it
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked response with no declared length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 20000);
                out.flush();
                firstChunkSent.countDown();
                // Waits at most five seconds, so the handler thread ends even if the test never
                // releases it.
                release.await(5, TimeUnit.SECONDS);
                out.write(AUDIO, 20000, 20000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        driver = new AppDriver();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"})
            filter.addAction("com.mivorio.dev804224.app974047.AudioCache.broadcast." + name);
        // The filter includes CATEGORY_DEFAULT so broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(receiver, filter);
        // The autoplay PendingIntent is sent as an ordinary app broadcast, not a local one, so
        // this receiver is registered on the application.
        driver.app.registerReceiver(receiver, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Releasing first lets a stalled /slow.mp3 handler finish before the server stops.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: take this test's receivers off it
        LocalBroadcastManager.getInstance(driver.app).unregisterReceiver(receiver);
        driver.cacheService.onDestroy();
    }

    @Test
    public void downloadStoresTheFileAndPlays_deleteRemovesIt_htmlIsAnError() throws Exception {
        String uri = base + "track.mp3";
        // onStartCommand starts the download request for another service; runServices delivers it
        // and idles the main looper until no started service is left.
        driver.cacheService.onStartCommand(downloadIntent(uri, autoplayIntent()), 0, 1);
        driver.runServices();

        CacheItem item = driver.cacheService.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        String path = driver.cacheService.getItemPath(uri);
        assertTrue(path.startsWith(driver.cacheService.getDownloadDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent fires exactly once for the one download.
        assertEquals(1, count("test.AUTOPLAY"));
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());

        // A second download of a cached item is answered from the cache and posts no notification
        driver.cacheService.onStartCommand(downloadIntent(uri, null), 0, 2);
        driver.runServices();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());

        Intent delete = new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri);
        driver.cacheService.onStartCommand(delete, 0, 3);
        // Both the file and the downloaded flag must be gone before the status and the DELETED
        // broadcast are checked.
        waitFor(() -> !new File(path).exists() && !driver.cacheService.isItemDownloaded(uri));
        // Deleting keeps the item in the map, back at READY.
        assertEquals(CacheItem.CacheStatus.READY, driver.cacheService.getCacheItem(uri).status);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A server page in place of audio is not stored
        String page = base + "page.mp3";
        driver.cacheService.onStartCommand(downloadIntent(page, null), 0, 4);
        driver.runServices();
        assertEquals(CacheItem.CacheStatus.ERROR, driver.cacheService.getCacheItem(page).status);
        assertFalse(driver.cacheService.isItemDownloaded(page));
        assertFalse(new File(driver.cacheService.getItemPath(page)).exists());
        // The error message names the served type, text/html.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        driver.cacheService.onStartCommand(downloadIntent(uri, null), 0, 1);
        // The FileDownloader request is taken from the started-service queue and delivered by
        // hand, so runServices does not run the download to its end on the test thread.
        Intent request = shadowOf(driver.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The downloader's own worker thread runs the download, as on a device
        downloader.onStartCommand(request, 0, 1);
        // After the first 20000 bytes the server stalls until release, so the download is in
        // progress when it is cancelled.
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        waitFor(() -> driver.cacheService.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        // cancelDownload starts a CANCEL request for the downloader, checked by its action and
        // then delivered to the same downloader instance.
        driver.cacheService.cancelDownload(uri);
        Intent cancel = shadowOf(driver.app).getNextStartedService();
        assertEquals("com.mivorio.dev804224.app974047.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel was delivered, so the stalled read returns to a
        // downloader that has already been told to cancel.
        release.countDown();

        waitFor(() -> driver.cacheService.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        String path = driver.cacheService.getItemPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(driver.cacheService.isItemDownloaded(uri));
        downloader.onDestroy();
    }

    @Test
    public void savedCacheIsRestoredByANewService() throws Exception {
        String uri = base + "track.mp3";
        driver.cacheService.onStartCommand(downloadIntent(uri, null), 0, 1);
        driver.runServices();
        String path = driver.cacheService.getItemPath(uri);
        // A screen binding later names the cache; the download made before stays in it
        driver.cacheService.switchTo("saved.dat");
        driver.runServices();
        assertTrue(driver.cacheService.isItemDownloaded(uri));
        // SAVE_CACHE writes the current map to saved.dat in the app's files folder.
        driver.cacheService.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        driver.runServices();
        assertTrue(new File(driver.app.getFilesDir(), "saved.dat").exists());

        driver.cacheService.onDestroy();
        AudioCacheService.putCacheMap("saved.dat", null); // the new service runs in a new process
        AudioCacheService restored = Robolectric.setupService(AudioCacheService.class);
        // LOAD_CACHE with FILENAME loads saved.dat into the static table before any switch names
        // it.
        restored.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 1);
        driver.runServices();
        restored.switchTo("saved.dat");
        // switchTo finds saved.dat already in the table, so no load service is started.
        assertNull("the loaded map is used, not loaded again", shadowOf(driver.app).getNextStartedService());
        assertTrue(restored.isItemDownloaded(uri));
        assertEquals(path, restored.getItemPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restored.getCacheItem(uri).status);
        restored.onDestroy();
    }

    @Test
    public void loadAndMergeTakesInAnotherFileOnce() throws Exception {
        // other is filled and saved directly with AudioCacheMap, so other.dat exists on disk
        // before the service reads it.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://host/other.mp3", "/cache/other.mp3");
        other.setFlag("http://host/other.mp3", true);
        File otherFile = new File(driver.app.getFilesDir(), "other.dat");
        other.save(otherFile);

        driver.cacheService.switchTo("main.dat");
        driver.runServices();
        // main.dat's own item, which the merge must keep.
        driver.cacheService.setItemFlag("http://host/main.mp3", true);
        driver.cacheService.loadAndMerge("other.dat");
        driver.runServices();

        assertTrue(driver.cacheService.isItemDownloaded("http://host/main.mp3"));
        assertTrue(driver.cacheService.isItemDownloaded("http://host/other.mp3"));
        assertEquals("/cache/other.mp3", driver.cacheService.getItemPath("http://host/other.mp3"));
        // After the merge other.dat has no map of its own in the table, while main.dat does; the
        // merged file is then deleted from disk.
        assertNull(AudioCacheService.getCacheMap("other.dat"));
        assertNotNull(AudioCacheService.getCacheMap("main.dat"));
        waitFor(() -> !otherFile.exists());

        // Marked not found: a second merge of the name starts no load
        other.save(otherFile);
        driver.cacheService.loadAndMerge("other.dat");
        assertNull(shadowOf(driver.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String uri = base + "track.mp3";
        driver.cacheService.switchTo("first.dat");
        driver.runServices();
        driver.cacheService.onStartCommand(downloadIntent(uri, autoplayIntent()), 0, 1);
        // Switching before runServices means the download finishes while second.dat is the current
        // cache.
        driver.cacheService.switchTo("second.dat"); // before the download finishes
        driver.runServices();

        // The finished download is not added to second.dat, yet the DOWNLOADED broadcast and
        // autoplay still happen.
        assertFalse(driver.cacheService.hasItem(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, count("test.AUTOPLAY"));
        // first.dat on disk records the download, with a path whose file exists.
        AudioCacheMap saved = AudioCacheMap.load(new File(driver.app.getFilesDir(), "first.dat"), 10);
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getPath(uri)).exists());

        // Switching back loads first.dat, where the download is marked DOWNLOADED.
        driver.cacheService.switchTo("first.dat");
        driver.runServices();
        assertTrue(driver.cacheService.isItemDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, driver.cacheService.getCacheItem(uri).status);
    }

    @Test
    public void screenMarksACachedItemWithoutItsFileNotCached() throws Exception {
        ActivityController<Audio564883> controller = Robolectric.buildActivity(Audio564883.class).setup();
        // runServices lets the services the screen starts run, so its list has a first row to
        // read.
        driver.runServices();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        String uri = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri;
        // The first row's item is marked downloaded but pointed at a file in the download folder
        // that does not exist.
        driver.cacheService.setItemFlag(uri, true);
        driver.cacheService.getCacheItem(uri).fileName = new File(driver.cacheService.getDownloadDirectory(), "gone.mp3").getPath();

        // Coming back to the screen binds the cache again, which runs its sync task
        controller.pause().stop().restart().start().resume();
        waitFor(() -> !driver.cacheService.isItemDownloaded(uri));
        // The sync clears only the downloaded flag; the item stays in the map.
        assertTrue(driver.cacheService.hasItem(uri));
        controller.pause().stop().destroy();
    }

    private static Intent downloadIntent(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
        // AUTOPLAY and AUTOPLAY_INTENT are added together, and only when a PendingIntent is given.
        if (autoplay != null)
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        return intent;
    }

    private PendingIntent autoplayIntent() {
        // Request code 1 with FLAG_IMMUTABLE: the service can send this intent but not change it.
        return PendingIntent.getBroadcast(driver.app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private int count(String action) {
        int value = 0;
        // Counts every recorded broadcast with exactly this action, local or not.
        for (Intent intent : broadcasts)
            value += action.equals(intent.getAction()) ? 1 : 0;
        return value;
    }

    private Intent last(String name) {
        // Names starting with "test." are used as they are; others get the cache broadcast prefix,
        // e.g. "ERROR" becomes the cache ERROR broadcast action.
        String action = name.startsWith("test.") ? name : "com.mivorio.dev804224.app974047.AudioCache.broadcast." + name;
        // Searches from the end, so the most recent broadcast of that action is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        throw new AssertionError("no " + name + " broadcast");
    }

    // Idles the main looper until the condition holds, for at most five seconds
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before any sleep, so one that already holds returns at
            // once; once five seconds have passed this assertion fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            AppDriver.idle();
        }
    }
}
