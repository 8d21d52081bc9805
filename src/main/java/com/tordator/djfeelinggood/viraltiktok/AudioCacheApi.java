/*
 * Declares the calls a client of the bound audio cache service can make on a track named by its
 * item string: starting, cancelling and deleting its audio, reading its entry, cached flag and
 * file paths, and setting its size, status and pinned flag.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.PendingIntent;

/**
 * What the bound AudioCacheService offers its clients.
 */
public interface AudioCacheApi {
    boolean download(String item);

    boolean startDownload(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String item);

    boolean deleteAudio(String item);

    CacheItem getItem(String item);

    boolean containsItem(String item);

    boolean isItemCached(String item);

    String getFilePath(String item);

    String getTempPath(String item);

    void setItemSize(String item, int size);

    void setItemStatus(String item, CacheItem.CacheItemStatus status);

    void setItemStatusAndSize(String item, int size, CacheItem.CacheItemStatus status);

    void setItemPinned(String item, boolean pinned);
}
