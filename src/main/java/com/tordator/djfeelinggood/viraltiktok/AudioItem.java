package com.tordator.djfeelinggood.viraltiktok;

/**
 * One track of a playlist: a row of the playlist's resource arrays.
 */
public class AudioItem {
    public final String path;          //< the track's URL
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
