package com.tordator.djfeelinggood.viraltiktok;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the in-memory audio cache map of FILENAME to that file. Started as a foreground service,
 * so it shows the "saving" notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.tordator.djfeelinggood.viraltiktok.extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForegroundService requires this call, whatever the intent holds
        startForeground(R.id.audio_cache_notification, createNotification(this));
        try {
            if (intent == null) {
                return;
            }

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            boolean saved = false;
            if (map != null) {
                try {
                    map.write(openFileOutput(fileName, MODE_PRIVATE));
                    saved = true;
                } catch (IOException e) {
                    // reported as ERROR below
                }
            }

            final Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            stopForeground(true);
        }
    }
}
