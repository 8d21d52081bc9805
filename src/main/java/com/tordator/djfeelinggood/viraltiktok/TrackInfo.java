package com.tordator.djfeelinggood.viraltiktok;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, as read from the track itself.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of the track at url off the main thread and hands them to callback on the
     * main thread; null when they could not be read.
     *
     * @param url      the track's URL
     * @param callback told of the result
     */
    static void read(String url, TrackInfoCallback callback) {
        new Reader(callback).execute(url);
    }

    private static class Reader extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;

        Reader(TrackInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(String... urls) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                final TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                return info;
            } catch (RuntimeException e) {
                // unreachable or unreadable track
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            callback.onTrackInfo(info);
        }
    }
}
