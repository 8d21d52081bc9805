package com.tordator.djfeelinggood.viraltiktok;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, by key (the track's URL), in access order. Past its size the
 * eldest item is dropped and its file deleted.
 *
 * The service's main thread and the saver, loader and updater worker threads all use a map, so
 * its methods are synchronized. Listeners are told outside the lock, except for evictions, which
 * happen inside a put.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String FOLDER_NAME = "audio_cache";
    private static final String SEPARATOR = "\t";
    private static final String CHARSET = "UTF-8";

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;

        // access order: get and put move an item to the young end
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        if (item.path != null && item.path.length() > 0) {
            final File file = new File(item.path);
            // a file that is already gone counts as deleted
            final boolean success = file.delete() || !file.exists();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(item.key, item.path, success);
            }
        }
    }

    /**
     * Returns the item, adding a new one when the key is missing.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the item, or CacheItem.empty() when the key is missing
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    /**
     * @return the item's file path, or an empty string when the key is missing
     */
    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * @return the path the downloader writes to before renaming, or an empty string when the
     * item has no file path
     */
    public String getTempPath(String key) {
        final String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * @return the item's status, READY when the key is missing
     */
    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.READY;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setStatusAndSize(String key, int size, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            final CacheItem item = obtain(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * @return the folder holding the cached files, "audio_cache" in the app's files folder
     */
    public String getFolder() {
        return new File(AudioPlayerApplication.getContext().getFilesDir(), FOLDER_NAME).getAbsolutePath();
    }

    /**
     * Makes a path for a new file in the cache folder. The file is not created; its name is unique
     * and keeps the extension of the key's last path segment, if any.
     */
    public String newFilePath(String key) {
        String name = key != null ? key : "";
        // drop query and fragment, then keep the last path segment
        int i = name.indexOf('#');
        if (i >= 0) name = name.substring(0, i);
        i = name.indexOf('?');
        if (i >= 0) name = name.substring(0, i);
        name = name.substring(name.lastIndexOf('/') + 1);

        i = name.lastIndexOf('.');
        final String extension = i >= 0 ? name.substring(i) : "";
        return new File(getFolder(), UUID.randomUUID().toString() + extension).getAbsolutePath();
    }

    /**
     * Puts copies of the other map's items over this map's own.
     */
    public void merge(AudioCacheMap other) {
        // copied under the other map's lock first, so the two locks are never held together
        final List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.key, item);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem result = new CacheItem(item.key);
        result.path = item.path;
        result.size = item.size;
        result.cached = item.cached;
        result.status = item.status;
        return result;
    }

    /**
     * Writes the items, eldest first, one line each: key, path, size, cached, status separated by
     * tabs. Closes the stream.
     */
    public void write(OutputStream out) throws IOException {
        final StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                text.append(item.key).append(SEPARATOR)
                        .append(item.path).append(SEPARATOR)
                        .append(item.size).append(SEPARATOR)
                        .append(item.cached).append(SEPARATOR)
                        .append(item.status.name()).append('\n');
            }
        }
        try {
            out.write(text.toString().getBytes(CHARSET));
        } finally {
            out.close();
        }
    }

    /**
     * Reads items written by write() and puts them over this map's own. Closes the stream.
     *
     * @throws IOException when the stream fails or a line is malformed
     */
    public void read(InputStream in) throws IOException {
        final List<CacheItem> read = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                final String[] fields = line.split(SEPARATOR, -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed audio cache line: " + line);
                }
                final CacheItem item = new CacheItem(fields[0]);
                item.path = fields[1];
                try {
                    item.size = Integer.parseInt(fields[2]);
                    item.status = CacheItem.CacheItemStatus.valueOf(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed audio cache line: " + line);
                }
                item.cached = Boolean.parseBoolean(fields[3]);
                read.add(item);
            }
        } finally {
            reader.close();
        }
        synchronized (this) {
            for (CacheItem item : read) {
                items.put(item.key, item);
            }
        }
    }
}
