package com.mivorio.dev804224.app974047;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * KEY is set downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is then saved. The
 * result broadcast (SAVED, CANCELLED or ERROR) carries all extras of the request, so KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev804224.app974047.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev804224.app974047.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev804224.app974047.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev804224.app974047.extra.PATH";
    private static final int NOTIFICATION_ID = 0x55504454;

    //Requests started and not yet handled; the foreground state ends with the last one
    private final AtomicInteger pendingRequests = new AtomicInteger();

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so every start goes to the foreground at once, before
     * its request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        pendingRequests.incrementAndGet();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildWorkNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            // Any other action is ignored but still counted down below.
            if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction()))
                setDownloaded(intent);
        } finally {
            if (pendingRequests.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    /**
     * A map of that name still in AudioCacheService's table is updated in place, so a later
     * switch back to it sees the item; otherwise the file is loaded, or a new map is started.
     */
    private void setDownloaded(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.ERROR";

        // All three are required; otherwise ERROR goes out, still with the request's extras so the
        // receiver knows which download it was.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            File file = new File(getFilesDir(), fileName);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // A map loaded or created here is not put in the table; it is only saved. With
                    // no file yet, save creates it.
                    if (file.exists())
                        map = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize());
                    else
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // The path is set before flag and status, so a status listener on a table map
                // already sees the path when it is told.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(file);
                result = "com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.SAVED";
            } catch (InterruptedIOException e) {
                // Caught before IOException, which it extends.
                result = "com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.CANCELLED";
            } catch (IOException e) {
                result = "com.mivorio.dev804224.app974047.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied on every outcome, failures included.
        Bundle extras = intent.getExtras();
        if (extras != null)
            broadcastIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
