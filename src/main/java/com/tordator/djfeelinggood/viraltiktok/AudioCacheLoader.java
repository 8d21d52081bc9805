/*
 * Loads one audio cache file on the IntentService worker thread. It reads the file into a fresh
 * map sized by AudioCacheService's default, and hands the map to the service only after the whole
 * read succeeds. It then answers with a local LOADED, FILE_NOT_FOUND or ERROR broadcast carrying
 * the file name and the echoed merge flag.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into a new map and stores it with
 * AudioCacheService.putCacheMap. MERGE_AND_DELETE is passed back untouched in the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.";
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = "com.tordator.djfeelinggood.viraltiktok.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.tordator.djfeelinggood.viraltiktok.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        // The name labels the worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // With no delete listener, items beyond the default size are evicted during the read
            // and their files deleted silently.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(new FileInputStream(getFileStreamPath(fileName)));
            AudioCacheService.putCacheMap(fileName, map);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }

        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag defaults to false when the request lacks it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
