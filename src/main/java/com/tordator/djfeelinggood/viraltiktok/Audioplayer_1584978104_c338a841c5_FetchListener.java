/*
 * Relays one track's fetch outcome from MediaFetcher to its player screen, which plays the file or
 * tells why not.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_c338a841c5_FetchListener implements MediaFetcher.Listener {
    final Audioplayer_1584978104_c338a841c5 activity;
    final AudioItem item;

    Audioplayer_1584978104_c338a841c5_FetchListener(Audioplayer_1584978104_c338a841c5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult result) {
        Audioplayer_1584978104_c338a841c5.playFetchedTrack(activity, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // -1 is an error and -3 a cancellation; MediaFetcher passes the track's path as the
        // message.
        if (code == -3 || code == -1) {
            activity.lastErrorMessage = message;
        }
    }
}
