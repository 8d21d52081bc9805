package com.tordator.djfeelinggood.viraltiktok;

/**
 * One item of the audio cache: the URL it is kept under and the local file holding it.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public int size;
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
