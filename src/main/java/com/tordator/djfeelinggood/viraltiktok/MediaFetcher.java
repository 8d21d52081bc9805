package com.tordator.djfeelinggood.viraltiktok;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the audio cache: binds AudioCacheService, makes the given cache
 * file current, asks for the track and reports the outcome to a Listener on the main thread.
 * One fetcher serves one track; it unbinds once the outcome is known.
 */
public class MediaFetcher implements ServiceConnection {

    private static final String BROADCAST_PREFIX = "com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.tordator.djfeelinggood.viraltiktok.extra.FILE";
    private static final String EXTRA_STATUS = "com.tordator.djfeelinggood.viraltiktok.extra.STATUS";

    /**
     * Told of a failed fetch (modifier -1 for an error, -3 for a cancellation) and of its outcome.
     */
    interface Listener {
        void onStatus(String path, int modifier);

        void onResult(MediaResult result);
    }

    private final Context context;
    private final String cacheFileName;
    private final AudioItem item;
    private final Listener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
                if (item.path.equals(intent.getStringExtra(EXTRA_FILE))) {
                    final String status = intent.getStringExtra(EXTRA_STATUS);
                    if (CacheItem.CacheItemStatus.ERROR.name().equals(status)) {
                        fail(-1);
                    } else if (CacheItem.CacheItemStatus.CANCELLED.name().equals(status)) {
                        fail(-3);
                    }
                }
            } else if (item.path.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                // ALREADY_IN_CACHE or DOWNLOADED
                finish(new MediaResult(intent.getStringExtra(EXTRA_TO_PATH), null));
            }
        }
    };

    /**
     * @param context       the screen asking
     * @param cacheFileName the screen's own audio cache file
     * @param item          the track to fetch
     * @param listener      told of the outcome, on the main thread
     */
    MediaFetcher(Context context, String cacheFileName, AudioItem item, Listener listener) {
        this.context = context.getApplicationContext();
        this.cacheFileName = cacheFileName;
        this.item = item;
        this.listener = listener;
    }

    /**
     * Starts the fetch by binding the audio cache.
     */
    void fetch() {
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        final AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
        service.switchFile(cacheFileName);

        // registered before asking, so that an ALREADY_IN_CACHE sent right away is not missed
        final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        if (!service.startDownload(item.path, false, false, null)) {
            fail(-1);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void fail(int modifier) {
        listener.onStatus(item.path, modifier);
        final String track = item.title != null && item.title.length() > 0 ? item.title : item.path;
        finish(new MediaResult(null, context.getString(R.string.unable_to_download_track, track)));
    }

    private void finish(MediaResult result) {
        listener.onResult(result);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
    }
}
