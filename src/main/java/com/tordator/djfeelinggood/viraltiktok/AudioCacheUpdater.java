package com.tordator.djfeelinggood.viraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the audio cache file it belongs to, for downloads that end after
 * AudioCacheService switched to another file. Started as a foreground service, like the saver.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.tordator.djfeelinggood.viraltiktok.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.tordator.djfeelinggood.viraltiktok.extra.KEY";
    static final String EXTRA_PATH = "com.tordator.djfeelinggood.viraltiktok.extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForegroundService requires this call, whatever the intent holds
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        try {
            if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                setDownloaded(intent);
            }
        } finally {
            stopForeground(true);
        }
    }

    private void setDownloaded(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);

        boolean saved = false;
        try {
            // the map in memory, else the one in its file, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.read(new FileInputStream(getFileStreamPath(fileName)));
                } catch (FileNotFoundException e) {
                    // no file yet: the new map gets the item
                }
            }

            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(openFileOutput(fileName, MODE_PRIVATE));
            saved = true;
        } catch (IOException e) {
            // reported as ERROR below
        }

        final Intent broadcast;
        if (saved) {
            broadcast = new Intent(BROADCAST_SAVED);
            // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
            broadcast.putExtras(intent);
        } else {
            broadcast = new Intent(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_KEY, key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
