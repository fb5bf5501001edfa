/*
 * Runs each request on the IntentService worker thread. The map it reads goes into
 * AudioCacheService's static table, keyed by the file name, and the file name in the broadcast
 * tells receivers which key to read. Any request that is not null gets exactly one local broadcast
 * at the end.
 */
package com.mivorio.dev804224.app974047;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME from the app's files dir into AudioCacheService's static table
 * under the same name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME
 * and, when the request had it, MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * AudioCacheSaver reads the same key string.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app974047.extra.FILENAME";
    /**
     * This flag is only echoed back; the loader itself never acts on it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev804224.app974047.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent ends without any broadcast.
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Both a null and an empty name give ERROR, and the broadcast still carries that name.
        if (fileName == null || fileName.length() == 0) {
            result = "com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.ERROR";
        }
        else {
            File file = new File(getFilesDir(), fileName);
            if (!file.exists()) {
                result = "com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            else {
                try {
                    //The receiver takes the map from the table
                    AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
                    result = "com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.LOADED";
                } catch (InterruptedIOException e) {
                    result = "com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.CANCELLED";
                } catch (IOException e) {
                    result = "com.mivorio.dev804224.app974047.AudioCacheLoader.broadcast.ERROR";
                }
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // It is copied only when present, so receivers can tell an absent flag from false.
        if (intent.hasExtra(EXTRA_MERGE_AND_DELETE))
            broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
