package com.mivorio.dev804224.app974047;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the map that AudioCacheService put in its static table under FILENAME to the file of
 * that name in the app's files dir, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app974047.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x53415645;

    //Requests started and not yet handled; the foreground state ends with the last one
    private final AtomicInteger pendingRequests = new AtomicInteger();

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start goes to the foreground at once, before
     * its request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Counted before any request can finish on the worker, so a concurrent finish cannot end
        // the foreground state for this start.
        pendingRequests.incrementAndGet();
        startForeground(NOTIFICATION_ID, buildWorkNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            if (intent != null) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                String result = "com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.ERROR";
                // Null when nothing is in the table under this name, or the name is missing; ERROR
                // is then sent and no file is written.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map != null) {
                    try {
                        map.save(new File(getFilesDir(), fileName));
                        result = "com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.SAVED";
                    } catch (InterruptedIOException e) {
                        result = "com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.CANCELLED";
                    } catch (IOException e) {
                        result = "com.mivorio.dev804224.app974047.AudioCacheSaver.broadcast.ERROR";
                    }
                }

                Intent broadcastIntent = new Intent(result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        } finally {
            // In finally, so a runtime exception from save still counts the request as handled.
            // stopForeground(true) also removes the notification.
            if (pendingRequests.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    /**
     * The small notification of the cache services' foreground work, on the "audio_cache"
     * channel that AudioCacheService also uses. Channels exist only from API 26.
     */
    static Notification buildWorkNotification(Context context)
    {
        String channelId = "audio_cache";
        String title = context.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating an existing channel again keeps the user's settings and only updates its
            // title.
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
