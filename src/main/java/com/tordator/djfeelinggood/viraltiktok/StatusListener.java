package com.tordator.djfeelinggood.viraltiktok;

/**
 * Told of every status change of an audio cache item.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
}
