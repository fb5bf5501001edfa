/*
 * Checks the four screens' playlist managers listed in MANAGERS, plus the Playlist builder, next
 * and previous order, and TimeFormat. For the managers it checks the status each one stores and
 * the local broadcasts it sends. The receiver registered in listen reduces each broadcast to its
 * action suffix and extras and adds that line to heard. Both run and handleOn clear heard, handle
 * one intent, idle the looper, and return the status followed by the list of lines, so each
 * assertion compares a single string. run handles the intent on a fresh service, while handleOn
 * calls onHandleIntent on a service the test has already cancelled or given other resources.
 * Within a test, each manager's steps build on the file the previous steps left in the files
 * directory.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * What the screens rely on: each PlaylistManager's statuses and broadcasts, the feed
 * parsing, the play order of a playlist and the time format.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Prefix shared by every manager's extra keys; the receiver and the intent builders append
     * names such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev804224.app974047.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms, the default age limit that the load test probes on either side of.
     */
    private static final long DAY = 86_400_000L;
    /**
     * The first item has no enclosure and is dropped; the second has a CDATA description whose
     * markup and ampersand should come through unchanged.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss><channel><title>Loop cast</title><link>http://x.test/</link>"
            + "<item><title>Notes</title></item><item><title>One</title><description><![CDATA[<b>first</b> & best]]></description>"
            + "<enclosure url=\"http://x.test/1.mp3\"/></item></channel></rss>";

    /** One screen's manager, reached through its own static members. */
    private record Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status) {
        String file() {
            return screen + "_playlist.json";
        }
    }

    /**
     * The managers name their accessors differently, so method references give the tests one
     * shape; two read the status with readStatus and two with getStatus.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio564883", Audio564883_PlaylistManager.class, Audio564883_PlaylistManager::setPlaylist,
                Audio564883_PlaylistManager::getPlaylist, Audio564883_PlaylistManager::readStatus),
        new Manager("Audio564944", Audio564944_PlaylistManager.class, Audio564944_PlaylistManager::setLastPlaylist,
                Audio564944_PlaylistManager::getLastPlaylist, Audio564944_PlaylistManager::readStatus),
        new Manager("Audio564865", Audio564865_PlaylistManager.class, Audio564865_PlaylistManager::setCurrentPlaylist,
                Audio564865_PlaylistManager::getCurrentPlaylist, Audio564865_PlaylistManager::getStatus),
        new Manager("Audio565483", Audio565483_PlaylistManager.class, Audio565483_PlaylistManager::setCurrentPlaylist,
                Audio565483_PlaylistManager::getCurrentPlaylist, Audio565483_PlaylistManager::getStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Turns each broadcast into one line: the action after its last dot, then status, filename and
     * playlist_id in that fixed order, each only if present. For example a save of
     * Audio564883_playlist.json becomes PLAYLIST_SAVED filename=Audio564883_playlist.json.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String line = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String extra : new String[]{"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                if (intent.hasExtra(EXTRA + extra)) {
                    line += " " + extra.toLowerCase() + "=" + intent.getStringExtra(EXTRA + extra);
                }
            }
            heard.add(line);
        }
    };
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            // Registers the same five broadcast names for each of the four managers, 20 actions in
            // all.
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev804224.app974047." + m.screen() + ".PlaylistManager.broadcast." + name);
            }
        }
        // A filter matches an intent only if it holds every category the intent carries, so this
        // lets broadcasts sent with the default category through; intents with no categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Unregistering keeps this test's list from collecting broadcasts sent after it ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void managersSaveThenLoadByAgeAndReportMissingFilesAndEmptyNames() throws Exception {
        for (Manager m : MANAGERS) {
            String f = m.file();
            String id = "rules/" + m.screen();
            // An empty file name is an error, and the broadcast still carries the empty name.
            assertEquals("ERROR_LOADING [ERROR status=ERROR_LOADING filename=]", run(m, load(m, "")));
            // Nothing has been saved under this name yet in this test, so the load reports
            // NOT_FOUND rather than an error.
            assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED status=NOT_FOUND filename=" + f + "]", run(m, load(m, f)));
            m.setPlaylist().accept(null);
            // Saving with no current playlist fails and writes nothing.
            assertEquals("ERROR_SAVING [ERROR status=ERROR_SAVING filename=" + f + "]", run(m, save(m, f)));
            Playlist saved = tracks(id, "a.wav", "b.wav");
            // Index 1 is saved so the final load can show the current track survives the round
            // trip.
            saved.setCurrentIndex(1);
            m.setPlaylist().accept(saved);
            assertEquals("SAVED [PLAYLIST_SAVED filename=" + f + "]", run(m, save(m, f)));

            // Without a max age a day is allowed, counted from the file's own timestamp.
            for (long age : new long[]{0, DAY - 60_000, DAY + 60_000, -3_600_000}) {
                stamp(f, System.currentTimeMillis() - age);
                assertEquals(m.screen() + " aged " + age, age >= 0 && age <= DAY ? "FRESH [PLAYLIST_LOADED filename=" + f + " playlist_id=" + id + "]"
                        : "STALE [PLAYLIST_NOT_LOADED status=STALE filename=" + f + "]", run(m, load(m, f)));
            }
            // A max age of 0 takes a file of any age; the loaded copy keeps the current track.
            stamp(f, System.currentTimeMillis() - 30 * DAY);
            assertEquals("FRESH [PLAYLIST_LOADED filename=" + f + " playlist_id=" + id + "]",
                    run(m, load(m, f).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            Playlist loaded = m.playlist().get();
            // The loaded playlist is a new object built from the file, not the one handed to
            // setPlaylist.
            assertNotSame(saved, loaded);
            assertEquals(2, loaded.size());
            assertEquals("b.wav", loaded.getCurrentItem().uri);
        }
    }

    @Test
    public void managersExpandTheFeedThenSaveOrReportWhatIsMissing() throws Exception {
        for (Manager m : MANAGERS) {
            m.setPlaylist().accept(null);
            // Expanding with no playlist fails before any file is touched, so the broadcast
            // carries no file name.
            assertEquals("ERROR_EXPANDING [ERROR status=ERROR_EXPANDING]", run(m, expand(m, m.file())));
            // A playlist with an id and no tracks; the expand intent fills it from the screen's
            // resource arrays.
            Playlist start = tracks(m.screen() + "/playlist_2");
            m.setPlaylist().accept(start);
            assertEquals("SAVED [PLAYLIST_EXPANDED playlist_id=" + start.id + ", PLAYLIST_SAVED filename=" + m.file() + "]",
                    run(m, expand(m, m.file())));
            Playlist expanded = m.playlist().get();
            assertEquals(7, expanded.size());
            // substring(5) drops the five letters of Audio, so Audio564883 gives Podcast 564883.
            assertEquals("Podcast " + m.screen().substring(5) + "|Episode 3", expanded.title + "|" + expanded.getItem(6).title);
            assertEquals(7, new JSONObject(read(m.file())).getJSONArray("items").length());
            // An empty file name expands without saving.
            m.setPlaylist().accept(start);
            // With an empty file name the manager expands, skips the save and sends only the
            // expanded broadcast.
            assertEquals("EXPANDED [PLAYLIST_EXPANDED playlist_id=" + start.id + "]", run(m, expand(m, "")));
        }
    }

    @Test
    public void managersReportAFeedThatCannotBeReadAndKeepTheSavedFile() throws Exception {
        String feed;
        // The socket gets a free loopback port and is closed at once, so nothing should be
        // listening there when the managers try it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            feed = "http://127.0.0.1:" + closed.getLocalPort() + "/feed";
        }
        // The screens' arrays, with their feed entry at an address where nothing listens.
        Resources real = app.getResources();
        // Replaces each array entry that ends in .rss with the unreachable feed and leaves the
        // other entries as they are.
        Resources unreachable = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] items = real.getStringArray(id);
                for (int i = 0; i < items.length; i++) {
                    items[i] = items[i].endsWith(".rss") ? feed : items[i];
                }
                return items;
            }
        };
        // The service's base context is swapped through ContextWrapper's field so that
        // getResources on the service returns the override.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        for (Manager m : MANAGERS) {
            m.setPlaylist().accept(tracks("rules/" + m.screen(), "a.wav"));
            // A saved file is written first so the test can show a failed expansion leaves it
            // unchanged.
            run(m, save(m, m.file()));
            String saved = read(m.file());
            Playlist start = tracks(m.screen() + "/playlist_2");
            m.setPlaylist().accept(start);
            IntentService service = Robolectric.buildService(m.type()).create().get();
            // Wraps the base context the service already had, so everything except its resources
            // behaves as before.
            base.set(service, new ContextWrapper((Context) base.get(service)) {
                @Override
                public Resources getResources() {
                    return unreachable;
                }
            });
            assertEquals("ERROR_EXPANDING [ERROR status=ERROR_EXPANDING playlist_id=" + start.id + "]", handleOn(m, service, expand(m, m.file())));
            assertEquals(saved, read(m.file()));
            service.onDestroy();
        }
    }

    @Test
    public void aCancelledManagerReportsItsLoadAndExpandAsCancelledOnce() throws Exception {
        for (Manager m : MANAGERS) {
            m.setPlaylist().accept(tracks("rules/" + m.screen(), "a.wav"));
            run(m, save(m, m.file()));
            IntentService service = Robolectric.buildService(m.type()).create().get();
            // The cancel is sent before the load and expand are handled; each is then reported as
            // cancelled with a single broadcast.
            service.onStartCommand(intent(m, "CANCEL"), 0, 1);
            assertEquals("CANCELLED_LOADING [ERROR status=CANCELLED_LOADING filename=" + m.file() + "]", handleOn(m, service, load(m, m.file())));
            // The playlist id is the one set just above, so the cancelled expand still names the
            // playlist it would have worked on.
            assertEquals("CANCELLED_EXPANDING [ERROR status=CANCELLED_EXPANDING playlist_id=rules/" + m.screen() + "]",
                    handleOn(m, service, expand(m, m.file())));
            service.onDestroy();
        }
    }

    @Test
    public void feedsFromTheAssetsAndTheNetworkBecomeTracksAndFillTheChannelFields() throws Exception {
        // A builder made from a context reads assets; the feed asset yields three episodes, which
        // with the tone makes four items.
        Playlist asset = new Playlist.PlaylistBuilder(app).addTracks(new String[]{"tone_a.wav", "podcast_Audio564883.rss"},
                new String[]{"Tone A", "Feed"}, new String[]{"440 Hz", "episodes"}, new String[]{"ASSET", "PODCAST_FEED"}).build();
        assertEquals("Tone A|ASSET", asset.getItem(0).title + "|" + asset.getItem(0).trackType);
        AudioItem episode = asset.getItem(1);
        assertEquals("Episode 1|Episode 1 of the 564883 podcast.|http://127.0.0.1:8000/episode1.mp3|REMOTE_FILE",
                episode.title + "|" + episode.description + "|" + episode.uri + "|" + episode.trackType);
        assertEquals(4, asset.size());
        assertEquals("Podcast 564883|Test podcast of screen Audio564883.|http://127.0.0.1:8000/|Public domain|Mivorio|http://127.0.0.1:8000/podcast.png",
                asset.title + "|" + asset.description + "|" + asset.link + "|" + asset.copyright + "|" + asset.author + "|" + asset.imageUrl);

        // Over HTTP: an item without an enclosure is left out and the builder's own title stays.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        String base = serve(asked, answer);
        answer.countDown();
        // Empty title and description arrays are allowed. The builder's own title Mine stays while
        // the feed's link fills the empty link field.
        Playlist net = new Playlist.PlaylistBuilder("net", "Mine").addTracks(new String[]{base + "/feed", "tone_b.wav"},
                new String[0], new String[0], new String[]{"PODCAST_FEED", "ASSET"}).build();
        assertEquals(2, net.size());
        AudioItem one = net.getItem(0);
        assertEquals("One|<b>first</b> & best|http://x.test/1.mp3|tone_b.wav", one.title + "|" + one.description + "|" + one.uri + "|" + net.getItem(1).uri);
        assertEquals("Mine|http://x.test/", net.title + "|" + net.link);
        // A feed cut off after its items fails the whole build.
        assertNull(new Playlist.PlaylistBuilder("net", "Mine").addTracks(new String[]{"tone_b.wav", base + "/cut"},
                new String[0], new String[0], new String[]{"ASSET", "PODCAST_FEED"}).build());

        // A cancel while the feed is on its way drops it and every entry after it.
        String feed = serve(asked = new CountDownLatch(1), answer = new CountDownLatch(1)) + "/feed";
        Playlist.PlaylistBuilder slow = new Playlist.PlaylistBuilder("slow", null);
        assertTrue(slow.isPending());
        Thread worker = new Thread(() -> slow.addTracks(new String[]{"tone_a.wav", feed, "tone_b.wav"}, new String[0], new String[0],
                new String[]{"ASSET", "PODCAST_FEED", "ASSET"}));
        worker.start();
        // Once the server has the request, the worker is blocked fetching the feed, which is the
        // moment to cancel.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        assertTrue(slow.isRunning());
        slow.cancel();
        // The answer is released only after the cancel, so the fetched feed arrives too late to be
        // used.
        answer.countDown();
        worker.join(5000);
        assertFalse(slow.isRunning());
        Playlist cut = slow.build();
        // Only the entry before the feed is kept; the feed and tone_b.wav after it are dropped.
        assertEquals(1, cut.size());
        assertEquals("tone_a.wav", cut.getItem(0).uri);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist p = tracks("order", "0", "1", "2");
        Playlist.AdvanceMode end = Playlist.AdvanceMode.AUTOMATIC;
        Playlist.AdvanceMode press = Playlist.AdvanceMode.MANUAL;
        // With repeat off, automatic steps go 0, 1, 2 and then −1 at the end, while the current
        // index stays at 2.
        assertEquals("0 1 2 -1", steps(p, end, end, end, end));
        assertEquals(2, p.getCurrentIndex());
        // A manual next from the last track wraps to 0 even with repeat off.
        assertEquals("0", steps(p, press));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on automatic steps, but a manual next still moves
        // on.
        assertEquals("0 0 1", steps(p, end, end, press));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS goes from 1 to 2 and then wraps to 0 on automatic steps; previous then wraps
        // the other way from 0 to 2.
        assertEquals("2 0", steps(p, end, end));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        p.setCurrentIndex(-1);
        // With no current track, previous starts from the last one.
        assertEquals(2, p.previous());
        assertEquals(-1, tracks("none").next(press));
        assertEquals(-1, tracks("none").previous());

        // Shuffled, the current track leads and every other one comes once before the end.
        Playlist s = tracks("shuffled", "0", "1", "2", "3", "4", "5", "6", "7");
        s.setCurrentIndex(5);
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 5 current puts 5 first, so the next seven automatic steps visit the
        // other seven tracks, each exactly once.
        s.shuffle();
        String[] played = steps(s, end, end, end, end, end, end, end).split(" ");
        assertEquals("[0, 1, 2, 3, 4, 6, 7]", new TreeSet<>(Arrays.asList(played)).toString());
        assertEquals(-1, s.next(end));
        // Previous from the last shuffled track returns the one played just before it, played[5].
        assertEquals(played[5], String.valueOf(s.previous()));
        s.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        s.setCurrentIndex(3);
        // Back in sequential mode, next follows index order from wherever the current index is.
        assertEquals("4 5", steps(s, end, end));
    }

    @Test
    public void timesReadAsMinutesAndSecondsOrHours() {
        // Negative times read as zero, and the 999 ms in 59999 is dropped rather than rounded.
        assertEquals("0:00", TimeFormat.format(-1500));
        assertEquals("0:59", TimeFormat.format(59_999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("59:59", TimeFormat.format(3_599_999));
        // An hour field appears only from 3600000 ms; 36123000 ms is 10 h 2 min 3 s.
        assertEquals("1:00:00", TimeFormat.format(3_600_000));
        assertEquals("10:02:03", TimeFormat.format(36_123_000));
    }

    /**
     * Each uri also serves as the track's title and description, and every track is an ASSET.
     */
    private static Playlist tracks(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistBuilder(id, null).addTracks(uris, uris, uris, types).build();
    }

    /**
     * Calls next once per mode and joins the returned indices with spaces, so −1 shows where the
     * playlist ran out.
     */
    private static String steps(Playlist p, Playlist.AdvanceMode... modes) {
        StringBuilder out = new StringBuilder();
        for (Playlist.AdvanceMode mode : modes) {
            out.append(out.length() > 0 ? " " : "").append(p.next(mode));
        }
        return out.toString();
    }

    private Intent intent(Manager m, String action) {
        // The action is scoped to the screen, and the component is set to that screen's manager
        // class.
        return new Intent("com.mivorio.dev804224.app974047." + m.screen() + ".PlaylistManager.action." + action, null, app, m.type());
    }

    private Intent load(Manager m, String file) {
        return intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file);
    }

    private Intent save(Manager m, String file) {
        return intent(m, "SAVE").putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(Manager m, String file) {
        // SAVE_AFTER_EXPANDING is always true here; the expand cases still see no save when the
        // file name is empty.
        Intent intent = intent(m, "EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds names such as Audio564883_track_files and Audio564883_track_types;
            // getIdentifier returns 0 when no such array exists.
            String name = m.screen() + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** Handles the intent on a new service, as a start would; returns the status and broadcasts. */
    private String run(Manager m, Intent intent) {
        heard.clear();
        AppDriver.handle(m.type(), intent);
        // Idling the main looper delivers any local broadcasts the handler posted before heard is
        // read.
        AppDriver.idle();
        return m.status().apply(app) + " " + heard;
    }

    private String handleOn(Manager m, IntentService service, Intent intent) throws Exception {
        heard.clear();
        // onHandleIntent is protected, so reflection is needed to call it on a service the test
        // prepared.
        Method onHandleIntent = m.type().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        AppDriver.idle();
        return m.status().apply(app) + " " + heard;
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the timestamp stored inside the JSON file, which is what the age check measures from.
     */
    private void stamp(String file, long timestamp) throws Exception {
        JSONObject json = new JSONObject(read(file)).put("timestamp", timestamp);
        Files.write(new File(app.getFilesDir(), file).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves RSS at /feed, the same cut off inside its last tag at /cut, and 404 elsewhere, once the answer latch opens; returns the base URL. */
    private String serve(CountDownLatch asked, CountDownLatch answer) throws Exception {
        // Stops any earlier server so every call gets its own port and its own latches.
        if (server != null) {
            server.stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counts down before waiting so the test learns a request arrived even while the reply
            // is held back.
            asked.countDown();
            try {
                // The wait is capped at five seconds, after which the server replies even if
                // answer never opened.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/cut") ? RSS.substring(0, RSS.indexOf("</channel>") + 4) : RSS).getBytes(StandardCharsets.UTF_8);
            boolean found = path.equals("/feed") || path.equals("/cut");
            // The 404 reply is sent with a length of −1, meaning no body follows.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
