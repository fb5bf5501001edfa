package com.mivorio.dev804224.app974047;

/**
 * One entry of an AudioCacheMap. The map owns the entries; callers read the fields and change
 * them through the map or AudioCacheService.
 */
public class CacheItem
{
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String fileName = "";  //The cached file's path, as stored by AudioCacheMap.setPath
    public boolean cached;  //True once the file is downloaded, as set by AudioCacheMap.setFlag
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public int position;  //The playback position in the cached file

    /**
     * A new blank item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty()
    {
        // Each call returns a new object, so spot an empty item by its fields, never by identity.
        return new CacheItem();
    }
}
