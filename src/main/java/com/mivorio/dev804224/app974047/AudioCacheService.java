/*
 * Runs an Android service that keeps a cache of audio files keyed by source URI in an
 * AudioCacheMap, and hands the actual work to four helper services: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Requests arrive as intents through
 * onStartCommand or as direct calls through the binder. Each helper reports back by local
 * broadcast to one of four inner receivers, which update the cache and send AudioCache.broadcast.*
 * events to the rest of the app. Maps reach the saver and loader through a static table keyed by
 * cache file name, not through intents. A pending-URI set and a download counter keep the
 * foreground notification up until the last download ends, and then the cache is saved if it has
 * changed.
 */
package com.mivorio.dev804224.app974047;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All fields below are shared between the public methods and the inner receivers.
 * LocalBroadcastManager delivers to those receivers on the main looper.
 */
public class AudioCacheService extends Service implements AudioCacheHost {
    /**
     * An empty value means no file has been chosen yet. In that case switchTo merges the current
     * items into the next file instead of saving them first.
     */
    private String currentFile = "";  //The file name that represents the cache map for this service
    /**
     * Name of a cache file to load once the running save finishes. The saver receiver starts its
     * loader on SAVED, CANCELLED or ERROR. startLoader and the LOADED handler set it back to empty
     * when that name's load is started or arrives.
     */
    private String queuedFile = "";
    /**
     * Static, so it outlives any one service instance and is visible to the saver and loader
     * services. It is created lazily by putCacheMap, so reads must allow for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private long lastSaveTime = 0;  //The time of the last save
    private long lastRequestTime = 0;  //The time of the last change to the cache
    /**
     * URIs whose downloads this service started or saw reported as DOWNLOADING. It is created
     * lazily and reset to null when the last entry is removed, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once for each download that starts. The receivers decrement it and clamp it at
     * zero. Reaching zero triggers saveIfModified and stopForeground.
     */
    private int activeDownloads;
    /**
     * When non-null, cacheStatusListener forwards each status change here after it has sent its
     * own broadcast.
     */
    private StatusListener statusListener;
    /**
     * Each of the four receiver fields is null while unregistered. onCreate registers a receiver
     * only when its field is null, and onDestroy unregisters it and nulls the field again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused. startDownload and the PROGRESS handler change its text and
     * progress on the same builder before each build.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file a saver was last started for. startSaver skips a request for the same name,
     * and saver results for any other name are ignored. It is reset to empty by each SAVED,
     * CANCELLED or ERROR that matches.
     */
    private String savingFile;
    /**
     * Name of the file a loader was last started for through startLoader. It blocks a duplicate
     * load of the same name until a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
     */
    private String loadingFile;

    /**
     * Set first thing in onCreate, because every broadcast and every receiver registration goes
     * through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns each file deletion the map reports into a DELETED broadcast on success, or into an
     * ERROR broadcast carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created when the service object is constructed, before onCreate runs. Its status listener
     * cannot be attached here, because cacheStatusListener is declared below and is still null at
     * this point; onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);  //The current cache. Use with caution. To add or delete items refer to cacheMaps

    /**
     * Receives every status change from whichever map is current, because switchCache and the
     * loader receiver attach it to each map they make current.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            // Stamping this time is what marks the cache dirty. hasUnsavedChanges compares it with
            // lastSaveTime.
            lastRequestTime = System.currentTimeMillis();

            //Broadcast this change
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum's name(), so a receiver can turn it back into the
            // value with CacheItem.CacheStatus.valueOf.
            intent.putExtra("com.mivorio.dev804224.app974047.extra.STATUS", newStatus.name());
            intent.putExtra("com.mivorio.dev804224.app974047.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Order matters here: the broadcast manager must exist before receivers are registered. The
     * status listener is attached to the cache before any receiver can change an item's status.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or download notifications would post to a channel that
        // does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Create the notification channel
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //If the cache is blank
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // The downloader receiver covers five FileDownloader outcomes: DOWNLOADED, DOWNLOADING,
        // PROGRESS, CANCELLED and ERROR. All are matched with the default category that the
        // senders are expected to add.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev804224.app974047.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev804224.app974047.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev804224.app974047.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app974047.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Registering the saver receiver also resets savingFile to empty, so the first startSaver
        // call for any name goes through.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // The loader receiver listens for LOADED, FILE_NOT_FOUND, CANCELLED and ERROR, and
        // loadingFile starts out empty so the first load is not blocked.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // The updater receiver hears about downloads that were recorded into a cache file other
        // than the current one.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action and expects a non-null intent that carries one. Actions it
     * does not recognise fall through and only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do no work here. They only bring the service up so that it can be
        // bound or used.
        if (action.equals("com.mivorio.dev804224.app974047.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev804224.app974047.AudioCache.action.SAVE_CACHE"))
        {
            // Without a FILENAME extra, the current file is used. If both are empty, startSaver
            // receives a null or empty name and does nothing.
            String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0))
                fileName = currentFile;
            // With ONLY_IF_CHANGED set, a save happens only when a status change has arrived since
            // the last SAVED. Without it, the save always goes ahead.
            boolean checkModified = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.ONLY_IF_CHANGED", false);
            if (!checkModified || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev804224.app974047.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0))
                fileName = currentFile;
            // The loader's LOADED result switches the cache only when the name still equals
            // currentFile at that time.
            startLoader(fileName);
        }
        else if (action.equals("com.mivorio.dev804224.app974047.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev804224.app974047.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", false);
            // The PendingIntent is carried through the downloader and is sent once the file
            // arrives, if autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev804224.app974047.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
            // The result of the delete is reported later by broadcast, not returned to the sender.
            deleteCachedFile(fromUri);
        }
        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call is paired with exactly one decrement in a receiver. Each call reuses the same
     * notification id as the PROGRESS updates, so all downloads share a single notification.
     */
    private void startDownloadForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when the last download ends, and in onDestroy. It always saves under currentFile.
     */
    private void saveIfModified()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Needs a non-empty name and a non-null map. Asking for a different name while a save is
     * running replaces savingFile, so only the newest save's result broadcasts are then acted on.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                //The map is handed over through the static map, not the intent
                putCacheMap(fileName, map);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.FILENAME", fileName);
                savingFile = fileName;
                // A foreground-service start requires the saver to call startForeground soon after
                // it starts on Android 8 and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Unlike loadAndMerge, this path records loadingFile, so a second request for the same name is
     * dropped until that load reports back. It uses a plain startService call.
     */
    final void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * Every map this service creates gets this size.
     */
    static int getDefaultCacheSize() { return 1024; }

    //Static map of cache maps, shared with the AudioCacheLoader and AudioCacheSaver by file name
    //A null map removes the entry for that file name
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        // An empty or null name is ignored. A null map removes the entry, since ConcurrentHashMap
        // does not accept null values.
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(fileName, map);
                }
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap value = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            value = cacheMaps.get(fileName);

        return value;
    }

    //A cache marked as not found is not loaded
    public final void loadAndMerge(String fileName) {
        // The name must be non-null. The current file is never merged into itself. No loadingFile
        // is recorded, so several merge loads of the same name are not de-duplicated.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {
            if (!fileName.equals(currentFile)) {
                //Just start a loader - we will merge when it's done loading
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    //Saves the current cache under the current file name
    private void persistCurrent()
    {
        // Called by switchTo just before it leaves a named file, so that file's items are written
        // out before the cache field moves on.
        putCacheMap(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Makes fileName current. A map already in the static table is reused and gets this service's
     * listeners. Otherwise a new map is registered under the name and a load is started, and
     * the LOADED receiver later calls this again with mergeExisting true. With mergeExisting,
     * items of the old cache are merged into the new one unless both are the same object.
     */
    private void switchCache(String fileName, boolean mergeExisting)
    {
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null)
        {
            //Not in memory: start a new cache (merging the old one) and load it from the file
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cache.statusListener = cacheStatusListener;
            if (mergeExisting && oldCache != null)
                cache.merge(oldCache);
            // Registering the map before the loader starts means a lookup of this name finds this
            // map even while the load is still running.
            putCacheMap(fileName, cache);
            startLoader(fileName);
        }
        else
        {
            // A map taken from the table may carry another instance's listeners or none at all.
            // Reattaching both ensures deletes and status changes reach this service.
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = cacheStatusListener;
            // Both maps can be the same object when the name was registered by this service's own
            // earlier switch. That case is skipped so a map is never merged into itself.
            if (mergeExisting && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        // Set in both branches, so receivers see the new name for broadcasts that arrive after the
        // switch.
        currentFile = fileName;
    }

    /**
     * For example, with currentFile "" and switchTo("a"), the items are merged into "a". With
     * currentFile "a" and switchTo("b"), "a" is saved and "b" starts without "a"'s items.
     * switchTo("a") while on "a" does nothing. With a null cache it switches straight to the new
     * file without merging. fileName must be non-null.
     */
    public final void switchTo(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    //No switch needed
                    return;
                }
                else
                {
                    if (currentFile == null || currentFile.length() <= 0)
                    {
                        //The current file is not set, so keep its items by merging
                        switchCache(fileName, true);
                        return;
                    }
                    else
                    {
                        persistCurrent();
                    }
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Both times start at 0, so a fresh service reports no changes until the first status change.
     * For example, a change at 5000 and a save at 4000 give true; the next SAVED sets lastSaveTime
     * to the current time and makes it false again.
     */
    private boolean hasUnsavedChanges()
    {
        //There is something to save if the last request time is greater than save time
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Adding the same URI twice has no effect because this is a set. startDownload and the
     * DOWNLOADING handler both add it.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI or when the set has not been created yet.
     */
    final boolean isPendingDownload(String fromUri)
    {
        boolean value = false;
        if (pendingDownloads != null && fromUri != null)
            value = pendingDownloads.contains(fromUri);
        return value;
    }

    /**
     * Starts a plain download with no overwrite and no autoplay, and returns startDownload's
     * result.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The "audio_cache" channel id is the one onCreate creates. The notification is ongoing and
     * alerts only once, so frequent progress rebuilds stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            int iconId = android.R.drawable.stat_sys_download;
            String downloading = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(downloading)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconId)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when a download for the URI is already pending, when the file is already cached
     * and still on disk, or when a new download was started. Returns false when there is no cache,
     * the URI is empty, or no network is available.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean value = false;

        // Checked before anything else, so a repeated request for a URI that is in flight starts
        // nothing, even when overwrite is set.
        if (isPendingDownload(fromUri))
        {
            //If the download is in motion, then we leave it
            //and return true for in-progress
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            //Without overwrite, an item already in the cache whose file exists is ready
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getPath(fromUri);
                // If the cached item's file has gone from disk, the method falls through and
                // downloads the file again.
                if (new File(path).exists()) {
                    // Setting the status to READY also stamps lastRequestTime through the status
                    // listener, so the cache counts as changed.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            //Don't start a download without a network connection
            if (NetworkChecks.isNetworkAvailable())
            {
                // Queued first, so listeners see QUEUED before the downloader reports DOWNLOADING.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                String downloadDirectory = cache.getDownloadDirectory();
                //Try to ensure the download directory exists
                new File(downloadDirectory).mkdirs();

                // The new path is stored on the item and read back for the TO_PATH extra.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev804224.app974047.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFile when results come back. If the
                // service has switched files meanwhile, a DOWNLOADED result is handed to
                // AudioCacheUpdater to be recorded in this file.
                intent.putExtra("com.mivorio.dev804224.app974047.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev804224.app974047.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground notification is posted, and activeDownloads is raised, only for
                // a download that starts. The receivers lower the counter only for URIs they treat
                // as pending or as belonging to the current file.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                value = true;
                addPendingDownload(fromUri);
            }
        }
        return value;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status changes only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheStatus value = cache.getStatus(fromUri);
            if (value == CacheItem.CacheStatus.QUEUED || value == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev804224.app974047.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev804224.app974047.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev804224.app974047.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    //Returns true if the delete was successfully initiated
    public final boolean deleteCachedFile(String fromUri)
    {
        // Returns true whenever the item counts as downloaded, even if its path is empty or the
        // file is already missing. The actual deletion runs in a FileDeleteTask and reports
        // through the callback.
        boolean value = false;
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
                if (cache.isDownloaded(fromUri)) {
                    value = true;
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    if (success) {
                                        //Clear the flag first
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        // The DELETED broadcast follows the flag and status
                                        // changes, so listeners see the updated item.
                                        broadcastDeleted(fromUri, path);
                                    } else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        } else {
                            //The file is already gone
                            //Clear the flag first
                            cache.setFlag(fromUri, false);
                            // No DELETED broadcast is sent when the file was already gone; only
                            // the item's state is reset.
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
        }
        return value;
    }

    /**
     * This and the accessors below fall back to a default — an empty string, false, or
     * CacheItem.empty() — when cache is null, as it is after onDestroy.
     */
    public final String getDownloadDirectory()
    {
        String value = "";
        if (cache != null)
            value = cache.getDownloadDirectory();
        return value;
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        CacheItem value;
        if (cache != null)
            value = cache.getItem(fromUri);
        else
            value = CacheItem.empty();
        return value;
    }

    public final boolean hasItem(String fromUri)
    {
        boolean value = false;
        if (cache != null)
            value = cache.containsItem(fromUri);
        return value;
    }

    public final boolean isItemDownloaded(String fromUri)
    {
        boolean value = false;
        if (cache != null)
            value = cache.isDownloaded(fromUri);
        return value;
    }

    public final void setItemFlag(String fromUri, boolean flag)
    {
        if (cache != null)
            cache.setFlag(fromUri, flag);
    }

    public final void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress, status);
    }

    //Lets the item be streamed instead of downloaded: a queued or new item becomes READY
    public final void allowStream(String fromUri)
    {
        if (cache != null)
        {
            CacheItem.CacheStatus value = cache.getStatus(fromUri);
            if (value == CacheItem.CacheStatus.QUEUED || value == CacheItem.CacheStatus.NONE)
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
    }

    public final void setPlaybackPosition(String fromUri, int position)
    {
        if (cache != null)
            cache.setPosition(fromUri, position);
    }

    public final String getItemPath(String fromUri)
    {
        String value = "";
        if (cache != null)
            value = cache.getPath(fromUri);

        return value;
    }

    public final String getItemFile(String fromUri)
    {
        String value = "";
        if (cache != null)
            value = cache.getFile(fromUri);

        return value;
    }

    //The full path of a cache file name inside the download directory
    public final String getCachePath(String fileName)
    {
        String value = "";
        if (cache != null)
            value = new File(cache.getDownloadDirectory(), new File(fileName).getName()).getPath();

        return value;
    }

    /**
     * Receivers are unregistered first, then a save is started if needed, while cache and
     * currentFile are still set. The saver receiver is already gone by then, so that save's result
     * is not heard.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();
        if (cache != null)
        {
            // Listeners are detached because the map may stay in the static table after the
            // service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service so that bound clients can call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Sent both from the downloader receiver and from the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev804224.app974047.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a "notfound_" + fileName flag in the private "AudioCacheService" preferences. apply
     * writes it in the background. isMarkedNotFound reads it, and loadAndMerge skips any file
     * marked this way.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            String prefsKey = "AudioCacheService";
            SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean value = false;
        if (fileName != null && fileName.length() > 0)
        {
            String prefsKey = "AudioCacheService";
            SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
            if (prefs != null)
                value = prefs.getBoolean("notfound_" + fileName, false);
        }
        return value;
    }

    /**
     * Each outcome is handled when the broadcast's cache file name equals currentFile, or when the
     * current cache already holds the URI. Only one action matches per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while on "a" and finishing after a switch to "b"
            // gives false. It is then handled here only if "b"'s map has the URI, and its
            // DOWNLOADED result is also passed to the updater for "a".
            boolean checkForPossibleMerge = (fileName != null && fileName.equals(currentFile));

            if ("com.mivorio.dev804224.app974047.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (checkForPossibleMerge || cache.containsItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Added again so the URI stays marked as in flight. Adding it twice has no
                        // effect.
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev804224.app974047.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean decrementCounters = false;
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (checkForPossibleMerge || cache.containsItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.TO_PATH");
                        // The flag is set before the status becomes DOWNLOADED, and the delete
                        // paths clear it again.
                        cache.setFlag(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try {
                                    // A cancelled PendingIntent is ignored. The download still
                                    // counts as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set; after removal,
                        // isPendingDownload would always return false.
                        if (checkForPossibleMerge || isPendingDownload(fromUri))
                            decrementCounters = true;

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrementCounters)
                        {
                            activeDownloads--;
                            // Clamped at zero, so extra decrements cannot push the count negative.
                            // At zero the cache is saved if changed, and the notification is
                            // removed with the foreground state.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    //A download for another cache file is handed to the updater
                    if (!checkForPossibleMerge)
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.TO_PATH");
                        // Forwarding requires a non-empty cache file name, URI and path.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updIntent = new Intent("com.mivorio.dev804224.app974047.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updIntent.putExtras(intent.getExtras());
                            updIntent.putExtra("com.mivorio.dev804224.app974047.extra.AUDIO_CACHE_FILENAME", fileName);
                            updIntent.putExtra("com.mivorio.dev804224.app974047.extra.KEY", fromUri);
                            updIntent.putExtra("com.mivorio.dev804224.app974047.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (checkForPossibleMerge || cache.containsItem(fromUri))
                    {
                        long progress = intent.getLongExtra("com.mivorio.dev804224.app974047.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev804224.app974047.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.TO_PATH");
                        //Show only the file name part of the path
                        String text = "";
                        if (toPath != null)
                        {
                            // Falls back to a backslash when there is no slash. For example,
                            // "/d/song.mp3" gives "song.mp3", and a path with neither separator is
                            // shown whole.
                            int p = toPath.lastIndexOf('/');
                            if (p < 0)
                                p  = toPath.lastIndexOf('\\');
                            if (p >= 0)
                            {
                                text = toPath.substring(p + 1);
                            }
                            else
                                text = toPath;
                        }

                        // The byte counts are cast to int for setProgress. When no total is sent,
                        // max and progress are both 0, and setProgress(0, 0, false) shows no bar.
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)max, (int)progress, false).build();
                        // Uses the foreground notification's id, so this replaces that
                        // notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (checkForPossibleMerge || cache.containsItem(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // As with DOWNLOADED, the counter drops only for downloads of the current
                        // file or URIs this service still counts as pending.
                        if (checkForPossibleMerge || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (checkForPossibleMerge || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.ERROR_MESSAGE");
                        // The message broadcast carries no FILE extra. Without a message, the
                        // generic broadcastError is sent instead.
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev804224.app974047.extra.ERROR_MESSAGE", message);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (checkForPossibleMerge || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFile. All three outcomes clear savingFile and
     * start the queued load, if any; only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stamped at receive time, which makes hasUnsavedChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev804224.app974047.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev804224.app974047.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    //Check to see if we have another map to load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    //Check to see if we have another map to load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    //Check to see if we have another map to load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads started by startLoader or switchCache, and merge
     * loads started by loadAndMerge and flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean merge = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        // For example, on "b" merging "a": "a"'s map absorbs "b"'s items, is
                        // stored as "b"'s map, and "a" is deleted, marked not found and dropped
                        // from the table. Nothing happens if no map is stored under the loaded
                        // name.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCacheMap(fileName);
                            if (loadedCache != null)
                            {
                                loadedCache.deleteListener = mapDeleteListener;
                                loadedCache.statusListener = cacheStatusListener;

                                if (loadedCache != cache && cache != null)
                                    loadedCache.merge(cache);
                                cache = loadedCache;

                                //Keep the merged cache under the current file name
                                putCacheMap(currentFile, cache);

                                //Delete the merged file and mark it as not found
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files live.
                                String filePath = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean b) {
                                            //The result is not used
                                        }
                                    }).execute(filePath);

                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                // Stamped so the merged items count as unsaved.
                                lastRequestTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only if its name is still current. switchCache
                        // then finds the map in the table and merges the in-memory items into it.
                        if (fileName.equals(currentFile)) {
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFile))
                                queuedFile = "";

                            lastRequestTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked, so loadAndMerge will not try it again. A
                // missing plain load is reported as an error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater's results for downloads recorded into a cache file other than the
     * current one. KEY holds the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.PATH");

                    //Handle the autoplay option
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                        // When the current cache also held the URI, the downloader receiver has
                        // already removed it from the pending set and decremented the counter.
                        // Here it is then only broadcast, so each download decrements the counter
                        // once.
                        if (isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            broadcastDownloaded(key, path);

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                        else
                            broadcastDownloaded(key, path);
                }

            }

            if ("com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.KEY");
                if (key != null && key.length() > 0) {

                    //Decrement the counters if this was a pending download
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.KEY");
                if (key != null && key.length() > 0) {

                    //Decrement the counters if this was a pending download
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
