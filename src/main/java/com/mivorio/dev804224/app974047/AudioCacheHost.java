/*
 * Declares, as plain Java methods, the cache operations a client can call. Most members take a
 * source URI string as the item key, while loadAndMerge, switchTo and getCachePath take a cache
 * file name, and getDownloadDirectory takes nothing.
 */
package com.mivorio.dev804224.app974047;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers its bound clients.
 */
public interface AudioCacheHost
{
    void loadAndMerge(String fileName);

    void switchTo(String fileName);

    boolean download(String fromUri);

    /**
     * The PendingIntent travels with the autoplay flag; the start reports success as a boolean.
     */
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    String getDownloadDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void allowStream(String fromUri);

    void setPlaybackPosition(String fromUri, int position);

    String getItemPath(String fromUri);

    String getItemFile(String fromUri);

    String getCachePath(String fileName);
}
