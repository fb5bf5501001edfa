package com.mivorio.dev804224.app974047;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded map of uri -> CacheItem. Items are kept in least recently used order; when the map
 * grows past its size the eldest item is dropped and its cached file is deleted. All members are
 * synchronized, as the screens' sync tasks use the map from worker threads.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    //Marks a cache that was never set up
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
        // Access order: every get or put moves the key to the newest end, so lookups count as use
        // and delay eviction.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after every put, inside the caller's lock. With size 0, as in EMPTY, the
                // entry just added is evicted at once, so obtain hands back an item the map does
                // not keep.
                boolean evict = size() > AudioCacheMap.this.size;
                if (evict)
                    deleteFile(eldest.getKey(), eldest.getValue());
                return evict;
            }
        };
    }

    //The evicted item's file goes with it
    private void deleteFile(String fromUri, CacheItem item)
    {
        String path = item.fileName;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                boolean success = file.delete();
                // The listener hears only about files that existed; an item with no file is
                // dropped without a callback.
                if (deleteListener != null)
                    deleteListener.onFileDeleted(fromUri, path, success);
            }
        }
    }

    //Returns the item for fromUri, adding a blank one if there is none
    private CacheItem obtain(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    /**
     * Android sets java.io.tmpdir to the app's cache directory, so without a Context the downloads
     * go to the "audio_cache" folder in there.
     */
    public String getDownloadDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the download directory for fromUri: a hash of the whole URI keeps names apart,
     * and the last path segment keeps the extension.
     */
    public String createPath(String fromUri)
    {
        String name = fromUri;
        int queryStart = name.indexOf('?');
        if (queryStart >= 0)
            name = name.substring(0, queryStart);
        int lastSlash = name.lastIndexOf('/');
        if (lastSlash >= 0)
            name = name.substring(lastSlash + 1);
        // Example: "a b%20.mp3" becomes "a_b_20.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        String fileName = Integer.toHexString(fromUri.hashCode());
        if (name.length() > 0)
            fileName = fileName + "_" + name;
        return new File(getDownloadDirectory(), fileName).getPath();
    }

    public synchronized boolean containsItem(String fromUri)
    {
        return fromUri != null && items.containsKey(fromUri);
    }

    //An unknown URI gives a blank item that is not in the map
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem value = null;
        if (fromUri != null)
            value = items.get(fromUri);
        if (value == null)
            value = CacheItem.empty();
        return value;
    }

    public synchronized boolean isDownloaded(String fromUri)
    {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return item != null && item.cached;
    }

    //The full path of the cached file, "" when there is none
    public synchronized String getPath(String fromUri)
    {
        String value = "";
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        if (item != null && item.fileName != null)
            value = item.fileName;
        return value;
    }

    public synchronized void setPath(String fromUri, String path)
    {
        if (fromUri != null)
            obtain(fromUri).fileName = (path != null) ? path : "";
    }

    //The name part of the cached file's path, "" when there is none
    public synchronized String getFile(String fromUri)
    {
        String path = getPath(fromUri);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri)
    {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    //The status listener is told only when the status changes
    public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (fromUri != null && status != null) {
            CacheItem item = obtain(fromUri);
            if (item.status != status) {
                item.status = status;
                notifyStatus(fromUri, status);
            }
        }
    }

    //A changed flag is reported with the item's current status, so it counts as a change to save
    public synchronized void setFlag(String fromUri, boolean flag)
    {
        if (fromUri != null) {
            CacheItem item = obtain(fromUri);
            if (item.cached != flag) {
                item.cached = flag;
                notifyStatus(fromUri, item.status);
            }
        }
    }

    public synchronized void setProgress(String fromUri, int progress)
    {
        if (fromUri != null)
            obtain(fromUri).progress = progress;
    }

    public synchronized void setProgress(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        // Both steps run under one lock, so no other thread sees the new progress with the old
        // status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    //Only an item already in the map has a position to set
    public synchronized void setPosition(String fromUri, int position)
    {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        if (item != null)
            item.position = position;
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        // Copied under the lock so save and merge can walk the items without holding it.
        return new LinkedHashMap<>(items);
    }

    /**
     * Adds the items of other to this map. On a URI in both, the item of other wins: other is the
     * map in use, so it holds the newer state.
     */
    public void merge(AudioCacheMap other)
    {
        if (other != null && other != this) {
            //Copy first so the two maps are never locked together
            Map<String, CacheItem> otherItems = other.copyItems();
            synchronized (this) {
                // putAll moves each merged key to the newest end and can evict this map's eldest
                // items, deleting their files.
                items.putAll(otherItems);
            }
        }
    }

    /**
     * Writes the map as a java.io Data stream: version, count, then per item uri, path, cached
     * flag, status name, progress and position. A temporary file is renamed over the target, so
     * a failed write leaves the old file.
     */
    public void save(File file) throws IOException
    {
        Map<String, CacheItem> snapshot = copyItems();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        // Made in the target's directory, so the rename stays within one file system.
        File temp = File.createTempFile("cache", ".tmp", dir);
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(FILE_VERSION);
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    // writeUTF rejects null, hence "". A string over 65535 encoded bytes fails the
                    // whole save with an IOException.
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status != null ? item.status.name() : CacheItem.CacheStatus.NONE.name());
                    out.writeInt(item.progress);
                    out.writeInt(item.position);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to write " + file.getPath());
        } finally {
            // After a good rename the temp file is gone; this only clears what a failed write
            // left.
            if (temp.exists())
                temp.delete();
        }
    }

    /**
     * Reads a map written by save. An item saved while DOWNLOADING comes back QUEUED, as that
     * download ended with the process that ran it.
     */
    public static AudioCacheMap load(File file, int size) throws IOException
    {
        // The loaded map has no listeners, so evictions during loading give no callbacks.
        AudioCacheMap map = new AudioCacheMap(size, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int version = in.readInt();
            // Any other version fails the load; the loader reports it as ERROR.
            if (version != FILE_VERSION)
                throw new IOException("Unknown cache file version " + version);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                String status = in.readUTF();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    // An unknown status name is read as NONE rather than failing the load.
                    item.status = CacheItem.CacheStatus.NONE;
                }
                if (item.status == CacheItem.CacheStatus.DOWNLOADING)
                    item.status = CacheItem.CacheStatus.QUEUED;
                item.progress = in.readInt();
                item.position = in.readInt();
                // Put goes through eviction. Items were saved eldest first, so a file holding more
                // than size items keeps the newest size items and deletes the files of the rest.
                map.items.put(fromUri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
