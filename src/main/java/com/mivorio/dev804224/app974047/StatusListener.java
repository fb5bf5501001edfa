package com.mivorio.dev804224.app974047;

/**
 * Told by an AudioCacheMap when the status or cached flag of an item changes.
 */
public interface StatusListener
{
    /**
     * key names the changed item; newStatus is its status after the change.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
