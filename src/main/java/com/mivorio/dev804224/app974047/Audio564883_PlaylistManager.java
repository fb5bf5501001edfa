/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the last loaded or expanded playlist is kept in
 * a static field that code anywhere in the process can read. A load reads a file through a
 * PlaylistLoader and accepts it only if it is young enough. An expand rebuilds the current
 * playlist with tracks from four string-array resources and can then save it, and a save writes
 * the current playlist to a file. Each outcome records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static is* helpers can report progress without a running
 * service. A cancel intent is caught in onStartCommand on the calling thread, where it flags the
 * running loader or builder, and the worker checks those flags after its current step.
 */
package com.mivorio.dev804224.app974047;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564883_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix; the extra keys used in
     * intents have a different base and do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Shared by all instances and threads; this class sets it just before sending a loaded or
     * expanded broadcast so receivers can read it with getPlaylist, and expand and save requests
     * take it as their input.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * once true it is never reset for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The builder of the latest expand, kept so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so a cancel after
     * that reaches the saver rather than an earlier loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; the STATUS extra of the broadcasts is taken from
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio564883_PlaylistManager() {
        super("Audio564883_PlaylistManager");
    }

    /**
     * Gives UNKNOWN when nothing was stored yet; a stored name that is no enum constant makes
     * valueOf throw IllegalArgumentException. The stored value outlives the service instance, so
     * it is whatever setStatus last wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file at any age; onHandleIntent falls back to
     * its default age only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio564883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every broadcast helper; onCreate runs before the first onHandleIntent, so the
        // worker always finds it set.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loader that is still
        // pending or running is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // A pending or running expander is cancelled too, so work on the worker thread can see
        // that the service is going away.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect at once instead
        // of waiting behind queued work; the intent still goes to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            String fileName;
            long maxAgeMillis;
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is missing: 86400000 ms, which is 24
                // hours.
                maxAgeMillis = intent.getLongExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty name fails before any loader is made; the error broadcast
                // carries ERROR_LOADING and, for an empty name, the FILENAME extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over the result, so even a playlist that did load is dropped
                // as CANCELLED_LOADING. Otherwise a null result goes out as not-loaded, with the
                // status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING, as the
                // reason.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the expand works on the playlist that was current at its start
                // even if the static changes meanwhile.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    String origPlaylistId = origPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not empty; a null name passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null && (resources = getResources()) != null) {
                        // Id and title go through the constructor and the other header fields are
                        // copied below, so the result keeps the original's header and takes its
                        // tracks from the four arrays.
                        this.expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                        if (this.expander != null) {
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descriptionList = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList = resources.getStringArray(trackTypesResId);
                            this.expander.author = origPlaylist.author;
                            this.expander.copyright = origPlaylist.copyright;
                            this.expander.description = origPlaylist.description;
                            this.expander.imageUrl = origPlaylist.imageUrl;
                            expandedPlaylist = this.expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                    // A cancel of the builder during the build turns the outcome into
                    // CANCELLED_EXPANDING whatever build returned; otherwise a built playlist
                    // means success and a null one ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the original playlist;
                            // broadcastPlaylistExpanded then makes the expanded one current.
                            AudioService.onPlaylistExpanded(origPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpand) {
                                // Saving replaces the EXPANDED status with SAVING and then SAVED
                                // or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                // Reached only when no playlist was current, so the error carries neither a file
                // name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the playlist current when the request is handled, not when it was sent;
                // savePlaylist rejects a null playlist or file name.
                playlist = currentPlaylist;
                fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, a missing file, an I/O error or a stale file, each with its
     * status set except a plain cancel, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the age.
                long nowMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // On cancel or failure null is returned; a failure is reported as a load error.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                Playlist loadedPlaylist;
                long ageMillis = nowMillis - this.loader.timestamp;
                // A max age of 0 or less accepts any age. With the one-day default, a file 3600000
                // ms old gives 3600000 <= 86400000 and is FRESH, while one 90000000 ms old is
                // STALE; a timestamp in the future gives a negative age and is STALE too.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    loadedPlaylist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is passed to AudioService.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to the
     * ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a cancel reach this saver, while onDestroy skips it as long
            // as the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                // Reached only when save returned without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is set before sending, so a receiver calling getPlaylist gets this
            // playlist; the intent itself carries only the file name and id.
            setPlaylist(playlist);
            intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason loadPlaylist recorded, such as NOT_FOUND or STALE.
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setPlaylist(playlist);
            intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Every caller sets the status first, so the STATUS extra names the failure; a null file name
     * or id is simply left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the field and the stored copy together, so the broadcasts and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", this.status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the new status is stored before
                // the next step runs.
                edit.commit();
            }
        }
    }
}
