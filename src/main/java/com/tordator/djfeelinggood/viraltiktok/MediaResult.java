package com.tordator.djfeelinggood.viraltiktok;

/**
 * Outcome of a media fetch: the local file's path on success, else an error message.
 */
public class MediaResult {
    public final String path;
    public final String errorMessage;

    MediaResult(String path, String errorMessage) {
        this.path = path;
        this.errorMessage = errorMessage;
    }
}
