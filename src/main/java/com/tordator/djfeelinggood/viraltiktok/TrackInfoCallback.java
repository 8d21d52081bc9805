package com.tordator.djfeelinggood.viraltiktok;

/**
 * Receives the tags read from a track, on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
