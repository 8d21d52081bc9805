/*
 * Keeps the audio download cache for one current cache file and drives the services that fill and
 * store it. Downloads go to FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader,
 * and downloads made for other cache files go to AudioCacheUpdater. Each job is started with an
 * intent and reports back through local broadcasts, which the four inner receivers turn into
 * status changes on the current AudioCacheMap and into AudioCache broadcasts for the rest of the
 * app. The maps are shared with those services through a static map keyed by cache file name, and
 * a save is given only the file name. While downloads are pending a foreground notification is
 * held; activeTasks counts them, and when the count reaches zero the cache is saved if it changed
 * and the notification is removed.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle callbacks and LocalBroadcastManager receivers all run on the main thread, so
 * onStartCommand and the receivers update the fields below one after another.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives this instance and is shared with other classes in the process;
     * putCacheMap creates it on first use, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;   //< static map of audio cache maps, key being the filename

    /**
     * Name of the cache file that cache belongs to; empty until switchFile sets it. Download
     * intents carry it so that results can be matched back through isCurrent.
     */
    private String currentFileName = "";
    /**
     * File whose save is running, or empty. startSaver sets it, any saver result for that file
     * clears it, and results for other files are dropped by comparing against it.
     */
    private String savingFileName;
    /**
     * File whose plain load is running, or empty. Merge loads started by requestLoad do not set
     * it, so their results are told apart by the MERGE_AND_DELETE extra instead.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends; each saver result handler starts it and then clears
     * it.
     */
    private String queuedFileName = "";
    /**
     * Start time of the last save that finished, compared with lastChangeTime in isSaveNeeded.
     */
    private long lastSaveTime;
    private long saveStartTime;   //< when the running save started
    /**
     * Set on every status change and after a load or merge, so that a later saveIfChanged writes
     * the file.
     */
    private long lastChangeTime;

    /**
     * Registered in onCreate and unregistered in onDestroy; a null field means not registered,
     * which keeps each receiver to a single registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Raised by each started download and lowered once for each pending download that finishes, is
     * cancelled or fails, and clamped so it never goes below zero.
     */
    private int activeTasks;   //< number of downloads holding the foreground notification

    /**
     * Map of the current cache file. It is replaced when the file changes or a merge completes,
     * and set to null in onDestroy, after which the API methods return their empty defaults.
     */
    private AudioCacheMap cache;
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Null when nothing is pending: each removal that empties the set puts the field back to null,
     * and isPending treats null as empty.
     */
    private Set<String> pendingUrls;  //< set of urls we requested downloading, including unfinished queued up downloads
    private static final int DEFAULT_CACHE_SIZE = 1024; //< default cache size
    /**
     * Created on first use by getNotificationBuilder and then reused, so text set on it stays
     * until it is changed again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Called by an AudioCacheMap after it tried to delete an item's file. Success becomes a
     * DELETED broadcast and failure an ERROR broadcast with the localized message. It is attached
     * to every map this service adopts, starting with the one made in the constructor.
     */
    private AudioCacheMap.DeleteListener removeListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean success) {

            if (success) {
                broadcastDeleted(fileName, path);
            }
            else {

                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Handles FileDownloader progress and results. A result is used when the download was started
     * for the current cache file (isCurrent) or when the URI is already an item of the current
     * map. Other results are ignored, except DOWNLOADED, which is also forwarded to
     * AudioCacheUpdater for the cache file named in the intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUDIO_CACHE_FILENAME");
            // False when the intent names no file or names a cache file other than the current
            // one, for example one that was switched away from after the download started.
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI");
                // Marks the item as downloading and adds it to the pending set. The set ignores
                // duplicates, so a URI that startDownload already added is still held only once.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {

                    final String toPath = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH");
                    cache.setStatus(fromUri,CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingKey(fromUri);

                    // Re-sent under the AudioCache action so that app listeners need not know
                    // about FileDownloader.
                    final Intent bi = new Intent();
                    bi.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.DOWNLOADING");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI",fromUri);
                    bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH",toPath);
                    broadcastManager.sendBroadcast(bi);
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // This block and the forwarding block below can both run for one intent: a URI
                    // may be in the current map while the download was made for another cache
                    // file.
                    if (isCurrent || cache.contains(fromUri)) {

                        final String toPath = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH");
                        // Records the file as present and the item as downloaded in the current
                        // map.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri,CacheItem.CacheItemStatus.DOWNLOADED);

                        // With autoplay, the caller's PendingIntent is fired once the file is
                        // present; a cancelled PendingIntent is silently skipped.
                        if (intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY", false)) {

                            final PendingIntent pi = intent.getParcelableExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // no way to inform the user
                                }
                            }
                        }

                        // Read before the pending set is cleared below, because isPending would
                        // return false afterwards.
                        final boolean pending = isCurrent || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // release the foreground slot taken for this download
                        if (pending) {
                            // With two downloads running, activeTasks is 2. The first result
                            // lowers it to 1 and keeps the notification. The second lowers it to
                            // 0, saves the cache if it changed and removes the notification. The
                            // clamp keeps the count at zero if results outnumber starts.
                            activeTasks--;
                            if (activeTasks <= 0) {

                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download made for another cache file, the forwarded intent keeps every
                    // original extra and adds the file name, key and path. AudioCacheUpdater's
                    // SAVED reply then releases the pending key, unless the block above has
                    // already done so.
                    if (!isCurrent) {

                        // let the updater record the download in the cache file it belongs to
                        final String toPath = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH");
                        // Forwards only when the file name, URI and target path are all non-empty.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            final Intent ui = new Intent("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            if (null != intent) {
                                ui.putExtras(intent.getExtras());
                            }

                            ui.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUDIO_CACHE_FILENAME", fileName);
                            ui.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.KEY", fromUri);
                            ui.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on Android 8.0 and later,
                            // which obliges the started service to call startForeground soon after
                            // it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, ui);
                        }
                    }
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        // Both values default to zero when absent; setProgress(0, 0, false)
                        // removes the progress bar.
                        final long progressBytes = intent.getLongExtra("com.tordator.djfeelinggood.viraltiktok.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.tordator.djfeelinggood.viraltiktok.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH");
                        // Shows only the last path segment: '/a/b/song.mp3' gives 'song.mp3'. A
                        // path without '/' is split on its last backslash, and a path with neither
                        // separator is shown whole.
                        String displayPath = toPath != null ? toPath : "";
                        int i = displayPath.lastIndexOf('/');
                        if (i < 0) i = displayPath.lastIndexOf('\\');

                        if (i >= 0) {
                            displayPath = displayPath.substring(i + 1);
                        }

                        // The shared builder keeps the title and flags. setProgress takes ints, so
                        // the byte counts are cast; for example, 3000 of 10000 bytes shows a bar
                        // at 30 percent.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayPath)
                                .setProgress((int)totalBytes,(int)progressBytes, false)
                                .build();

                        // Uses the id passed to startForeground, so the foreground notification
                        // itself is updated and no second one is posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        // The cancellation is recorded in the map for any matching item, but the
                        // foreground slot is released only for pending or current-file downloads.
                        cache.setStatus(fromUri,CacheItem.CacheItemStatus.CANCELLED);

                        // Released the same way as for DOWNLOADED: the URI leaves the pending set
                        // and the count drops, and at zero the cache is saved and the notification
                        // removed.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            activeTasks--;
                            if (activeTasks <= 0) {

                                activeTasks = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cache.contains(fromUri)) {

                        // A message from the downloader is passed on together with the URI;
                        // without one, a generic ERROR broadcast with an empty file is sent.
                        cache.setStatus(fromUri,CacheItem.CacheItemStatus.ERROR);

                        final String errorMessage = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {

                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            activeTasks--;
                            if (activeTasks <= 0) {

                                activeTasks = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the result for savingFileName counts. Each outcome
     * clears savingFileName and then starts any queued load, so a queued file is read only after
     * the save of the previous file ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
                // Results for files other than the one being saved are ignored. lastSaveTime is
                // what isSaveNeeded() compares against: the save's start, so changes made while
                // it ran are saved again.
                if (fileName != null && fileName.equals(savingFileName)) {

                    lastSaveTime = saveStartTime;

                    // Tells app listeners which file was written.
                    final Intent bi = new Intent();
                    bi.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME",fileName);
                    broadcastManager.sendBroadcast(bi);

                    savingFileName = "";

                    // if some other file had been queued, start loading it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // On cancel or error lastSaveTime is not moved, so isSaveNeeded stays true and the
            // next saveIfChanged writes the file again.
            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    savingFileName = "";

                    // if some other file had been queued, start loading it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // Reported as a generic ERROR with an empty file name.
            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    // if some other file had been queued, start loading it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds. Plain loads of the current file are started
     * by startLoader. Merge loads, marked by MERGE_AND_DELETE and started by requestLoad, fold
     * their items into the current map before the file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.MERGE_AND_DELETE",false)) {

                        boolean success = false;

                        // A merge of the current file into itself is refused, so the current file
                        // is never deleted here.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // The loader's map is looked up under the loaded file's name; if none
                            // is stored there, nothing changes and no LOADED broadcast is sent.
                            final AudioCacheMap newCache = getCacheMap(fileName);
                            if (newCache != null) {

                                // The loaded map is adopted, so deletions and status changes on it
                                // report through this service.
                                newCache.deleteListener = removeListener;
                                newCache.statusListener = statusBroadcaster;

                                if (newCache != cache && cache != null) {
                                    // merge the current cache contents into the loaded one
                                    newCache.merge(cache);
                                }

                                // the merged map becomes the current file's map
                                cache = newCache;
                                // When currentFileName is empty, putCacheMap ignores the call and
                                // the merged map is held only as cache.
                                putCacheMap(currentFileName,cache);

                                // if cache file exists, delete it
                                File f = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleter, and its
                                // result is not used.
                                final String cache_path = f.getAbsolutePath();
                                if (f.exists()) {

                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(cache_path);
                                }

                                // remember the merged file as gone so it is not loaded again
                                markNotFound(AudioCacheService.this,fileName);

                                // drop the merged file's map from the static map
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                success = true;
                            }
                        }

                        if (success) {

                            // Records a change so that the merged items are written to the current
                            // file by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {

                        // setCurrentFile adopts the map stored under this name and merges the
                        // current items into it only when it is a different object from cache.
                        setCurrentFile(fileName,true);

                        // A queue entry for the same file is dropped, since the load has already
                        // happened.
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // mark the cache as changed so it gets saved
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
                // Cancel, not-found and error results count only for the plain load in progress.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");

                // A missing merge file is recorded so that requestLoad does not ask for it again.
                if (intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.MERGE_AND_DELETE",false)) {

                    // file already gone, remember it not to try again and again
                    markNotFound(AudioCacheService.this,fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
                // Merge-load errors are ignored; merge loads never set loadingFileName.
                if (!intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.MERGE_AND_DELETE",false) && fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver, with
     * the URI in the KEY extra. If the URI is still pending, its foreground slot is released the
     * same way as for a direct download, so a URI already released by the downloader receiver is
     * not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    final String toPath = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.PATH");

                    if (intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY", false)) {

                        final PendingIntent pi = intent.getParcelableExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // no way to inform the user
                            }
                        }
                    }

                    // Read before removal, as in the downloader receiver; it is false when that
                    // receiver already released this URI.
                    boolean pending = isPending(fromUri);

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    // Re-broadcast with the target path taken from the PATH extra.
                    broadcastDownloaded(fromUri, toPath);

                    // release the foreground slot taken for this download
                    if (pending) {
                        activeTasks--;
                        if (activeTasks <= 0) {

                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // Cancel and error only release the pending slot; nothing is broadcast and the
                    // current map is not touched.
                    if (isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeTasks--;
                        if (activeTasks <= 0) {

                            activeTasks = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isPending(fromUri)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeTasks--;
                        if (activeTasks <= 0) {

                            activeTasks = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set as statusListener on every map this service adopts. Each call records lastChangeTime,
     * which is what makes isSaveNeeded true after a status change. It then broadcasts the status
     * by its enum name and forwards it to listener if one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {

        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {

            lastChangeTime = System.currentTimeMillis();

            final Intent si = new Intent();
            si.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.STATUS_CHANGE");
            si.addCategory(Intent.CATEGORY_DEFAULT);
            si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.STATUS",status.name());
            si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILE",fileName);
            broadcastManager.sendBroadcast(si);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Builds the download notification once, on the audio_cache channel created in onCreate. It is
     * ongoing, alerts only once and shows no time, so progress updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {

        // One increment per started download; the matching decrement happens in the receivers when
        // that download ends. startForeground with the same id replaces the notification instead
        // of adding another.
        activeTasks++;

        startForeground(R.id.audio_download_notification,notification);
    }

    private void addPendingKey(String key) {

        if (pendingUrls == null) {
            // Allocated on demand; the receivers set the field back to null whenever a removal
            // empties the set.
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(key);
    }

    /**
     * Writes a notfound_ flag for the file name into private preferences named after this class;
     * requestLoad reads the same key. apply() writes in the background. Static, so it needs only a
     * context. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {

            final SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

            if (sp != null) {
                final SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Field initializers run before this body, so removeListener is already set; the status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {

        cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removeListener);
    }

    /**
     * Publishes the map for a file name, or removes the entry when the map is null. Null or empty
     * names are ignored, and the ConcurrentHashMap is created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                cacheMaps.put(fileName, audioCacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    static int getDefaultCacheSize() {

        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients this service itself through LocalBinder.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must happen before the receivers below are registered and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0 on, and the id must match the one in
        // getNotificationBuilder. The channel has low importance, is hidden on the lock screen,
        // and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final NotificationChannel nc = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);

            notificationManager.createNotificationChannel(nc);
        }

        // The constructor normally has already made a map; this covers a null or EMPTY one, then
        // attaches statusBroadcaster, which the constructor left unset.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removeListener);
        }
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null, so it cannot be registered
        // twice.
        if (downloaderReceiver == null) {

            // to know whether files got downloaded / cancelled or errors occurred
            final IntentFilter cif = new IntentFilter("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.DOWNLOADED");
            cif.addAction("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.DOWNLOADING");
            cif.addAction("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.PROGRESS");
            cif.addAction("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.CANCELLED");
            cif.addAction("com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.ERROR");
            cif.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, cif);
        }

        if (saverReceiver == null) {

            // to know when files have been succesfully saved / cancelled / failed
            final IntentFilter sif = new IntentFilter("com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.SAVED");
            sif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.CANCELLED");
            sif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheSaver.broadcast.ERROR");
            sif.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, sif);

            savingFileName = "";
        }

        if (loaderReceiver == null) {

            // to know when files have been loaded / cancelled or errors occurred
            final IntentFilter sif = new IntentFilter("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.LOADED");
            sif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            sif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.CANCELLED");
            sif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheLoader.broadcast.ERROR");
            sif.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, sif);

            loadingFileName = "";
        }

        if (updaterReceiver == null) {

            // to know when files have been succesfully saved / cancelled / failed
            final IntentFilter uif = new IntentFilter("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.SAVED");
            uif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.CANCELLED");
            uif.addAction("com.tordator.djfeelinggood.viraltiktok.AudioCacheUpdater.broadcast.ERROR");
            uif.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, uif);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction is called without a null check, so every start intent must carry an action;
        // actions not listed below are ignored.
        String action = intent.getAction();

        // START only brings the service up; onCreate has already done the setup.
        if (action.equals("com.tordator.djfeelinggood.viraltiktok.AudioCache.action.START")) {
        }
        else if (action.equals("com.tordator.djfeelinggood.viraltiktok.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
            // An empty file name falls back to the current file. With neither, saveCache passes
            // the empty name on, and startSaver does nothing with it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, nothing is saved unless a change happened after the start of
            // the last completed save.
            if (!intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.ONLY_IF_CHANGED",false) || isSaveNeeded())
                saveCache(fileName);
        }
        else if (action.equals("com.tordator.djfeelinggood.viraltiktok.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            startLoader(fileName);
        }
        else if (action.equals("com.tordator.djfeelinggood.viraltiktok.AudioCache.action.DOWNLOAD")) {

            // Missing extras default to no overwrite, no autoplay and a null PendingIntent.
            startDownload(intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI"),intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.OVERWRITE",false),intent.getBooleanExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY",false),intent.getParcelableExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.tordator.djfeelinggood.viraltiktok.AudioCache.action.DELETE")) {

            deleteAudio(intent.getStringExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the system kills the service after this returns, it is not
        // recreated unless start intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that no result arrives during teardown, and the save
        // and load markers are reset along with them.
        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was cleared above, so this final save starts even if a save of the same
        // file was still running. startSaver publishes the map under the file name before cache is
        // dropped below.
        saveIfChanged();

        // drop cache
        if (cache != null) {
            // Detaching the listeners stops a map kept in the static map from calling back into
            // this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }


    /**
     * Asks AudioCacheLoader to read fileName so that it can be merged into the current cache and
     * then deleted. fileName must not be null. Files flagged as not found and the current file are
     * skipped, and loadingFileName is left untouched, so a plain load can run alongside.
     */
    public void requestLoad(String fileName) {

        // skip files already known to be gone and the current file
        if (fileName.length() > 0) {

            boolean notFound = false;

            final SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + fileName, false);
            }

            if (!notFound && !fileName.equals(currentFileName)) {

                final Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME",fileName);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.MERGE_AND_DELETE",true);

                // The merge result arrives later on the loader receiver with MERGE_AND_DELETE set.
                startService(intent);
            }
        }
    }

    /**
     * Makes fileName the current cache file, saving the previous one first.
     *
     * @param fileName name of the cache file to switch to
     */
    public void switchFile(String fileName) {

        if (fileName.length() > 0) {
            // Without a map, the switch goes straight to setCurrentFile without merging.
            if (cache != null) {

                if (fileName.equals(currentFileName)) {

                    // already active cache, do nothing
                    return;
                } else {

                    // With no previous file name there is nothing to save, so the items gathered
                    // so far move into the new file.
                    if (currentFileName == null || currentFileName.length() <= 0) {

                        // no file yet: keep the current items in the new file
                        setCurrentFile(fileName, true);
                        return;
                    }

                    // Keeping the old map under its own name lets a later switch back reuse it
                    // through getCacheMap instead of loading the file again.
                    putCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                }
            }

            // No merge here: the new file keeps only its own items.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * These broadcasts carry CATEGORY_DEFAULT, so a receiving filter must list that category, as
     * the filters in onCreate do.
     */
    void broadcastDownloaded(String key, String path) {
        final Intent bi = new Intent();
        bi.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.DOWNLOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI",key);
        bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bi);
    }

    void broadcastDeleted(String key, String path) {
        final Intent bi = new Intent();
        bi.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.DELETED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI",key);
        bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent bi = new Intent();
        bi.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.ALREADY_IN_CACHE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI",key);
        bi.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Uses the same ERROR action as broadcastError; here FILE holds the key or file name and
     * ERROR_MESSAGE holds the text.
     */
    void broadcastErrorMessage(String fileName, String messageOrName) {

        final Intent si = new Intent();
        si.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.ERROR");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.ERROR_MESSAGE",messageOrName);
        si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILE",fileName);
        broadcastManager.sendBroadcast(si);
    }

    void broadcastLoaded(String fileName) {

        final Intent si = new Intent();
        si.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.LOADED");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(si);
    }

    void broadcastCancelled(String fileName) {

        final Intent si = new Intent();
        si.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.CANCELLED");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(si);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE extra is set.
     */
    void broadcastError() {

        final Intent si = new Intent();
        si.setAction("com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.ERROR");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILE","");
        broadcastManager.sendBroadcast(si);
    }

    private boolean isSaveNeeded() {
        // Both values are wall-clock milliseconds. For example, a change at 1000 and a save at
        // 1500 give false, and a further change at 1600 gives true. A change in the same
        // millisecond as the save's start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves whether or not anything changed; callers that want the check use saveIfChanged or the
     * ONLY_IF_CHANGED extra.
     */
    private void saveCache(String fileName) {

        startSaver(fileName,cache);
    }

    /**
     * Always saves under currentFileName; with an empty name startSaver does nothing and the
     * change stays unsaved.
     */
    private void saveIfChanged() {

        if (isSaveNeeded()) {

            startSaver(currentFileName,cache);
        }
    }

    /**
     * A map already in the static map is adopted, takes over this service's listeners and, with
     * merge, receives the old items. Otherwise a fresh map is stored and the file is loaded into
     * it. The loader's LOADED result then calls back here with merge, finds that stored map and
     * adopts it.
     */
    private void setCurrentFile(String fileName, boolean merge) {

        AudioCacheMap newCache = getCacheMap(fileName);

        if (newCache == null) {

            // no map in memory yet: start with an empty one and load the file into it
            cache = new AudioCacheMap(getDefaultCacheSize(), removeListener);
            cache.statusListener = statusBroadcaster;

            putCacheMap(fileName, cache);
            startLoader(fileName);
        }
        else {
            // the map may have been loaded by another service, take over its listeners
            newCache.deleteListener = removeListener;
            newCache.statusListener = statusBroadcaster;

            // keep the items of the current cache in the new one
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        // Set last. The LOADED result of a load started above arrives later as a broadcast, when
        // this already holds the new name, so it passes the currentFileName check.
        currentFileName = fileName;
    }

    /**
     * Publishes the map under the file name, because the saver intent carries only the name. A
     * second request for the file being saved is dropped. A request for another file replaces
     * savingFileName, so the earlier save's result no longer matches and is ignored. saveStartTime
     * becomes lastSaveTime when SAVED arrives.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                // do not start saving if a save is already running for this file
                if (!fileName.equals(savingFileName)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, cache);
                    intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME", fileName);

                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();

                    // On Android 8.0 and later this uses startForegroundService, so the saver has
                    // to call startForeground soon after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Starts a plain load and records it in loadingFileName. A repeat request for the file already
     * loading is skipped, and a matching queue entry is cleared. Null or empty names do nothing.
     */
    final void startLoader(String fileName) {

        if (fileName != null && fileName.length() > 0) {

            if (fileName.equals(loadingFileName)) {

                // already loading, no need to call loader again
            }
            else {

                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FILENAME", fileName);

                loadingFileName = fileName;

                startService(intent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Null-safe: false for a null key or when nothing is pending.
     */
    boolean isPending(String key) {

        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean download(String item) {

        return this.startDownload(item,false,false,null);
    }

    /**
     * Returns true when the item is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the item is null or empty, or
     * there is no network. Each started download takes a foreground slot and a pending key, which
     * the receivers release when it ends.
     */
    @Override
    public boolean startDownload(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(item)) {

            // already downloading
            return true;
        }

        if (cache != null && item != null && item.length() > 0) {

            // With overwrite the cached check is skipped. A cached item whose file is gone falls
            // through and is downloaded again.
            if (!overwrite && cache.isCached(item)) {

                final String path = cache.getFilePath(item);
                if (new File(path).exists()) {

                    cache.setStatus(item,CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(item,path);
                    return true;
                }
            }

            if (NetworkUtils.isConnected()) {

                // The status becomes QUEUED before the intent is sent; DOWNLOADING follows from
                // the downloader's broadcast.
                cache.setStatus(item, CacheItem.CacheItemStatus.QUEUED);

                final File folder = new File(cache.getFolder());
                folder.mkdirs();

                // A new target path is stored in the map and then read back for the intent.
                final String path = cache.newFilePath(item);
                cache.setFilePath(item,path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI", item);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TO_PATH", cache.getFilePath(item));
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY",autoplay);
                // Carries the current file name so that results can be matched through isCurrent,
                // or forwarded to AudioCacheUpdater if the current file has changed in the
                // meantime.
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUDIO_CACHE_FILENAME",currentFileName);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.OVERWRITE",false);

                // Lists text/html as an unacceptable MIME type for the downloader.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.tordator.djfeelinggood.viraltiktok.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);

                // The text is reset because the shared builder still holds the last progress file
                // name. The foreground slot is taken before the downloader starts, and the pending
                // key is added afterwards; results arrive later as main-thread broadcasts.
                this.showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                );
                startService(intent);

                addPendingKey(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Get current cache folder.
     *
     * @return the cache folder, or an empty string if there is no cache
     */
    public String getCacheFolder() {
        return cache != null ? cache.getFolder() : "";
    }

    @Override
    public void cancelDownload(String item) {
        // Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
        // then updates the status and releases the slot.
        if (cache != null && item != null && item.length() > 0) {
            final CacheItem.CacheItemStatus status = cache.getStatus(item);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {

                Intent intent = new Intent("com.tordator.djfeelinggood.viraltiktok.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.FROM_URI", item);
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.tordator.djfeelinggood.viraltiktok.extra.AUDIO_CACHE_FILENAME",currentFileName);

                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteAudio(final String item) {
        // Returns false unless there is a map, a non-empty item, a network connection and a cached
        // item. Otherwise it returns true, even when the stored path is empty and nothing is done,
        // and before the background delete has finished.
        if (cache != null && item != null && item.length() > 0 && NetworkUtils.isConnected() && cache.isCached(item)) {

            final String path = cache.getFilePath(item);
            if (path != null && path.length() > 0) {

                if (new File(path).exists()) {

                    // On success the item is unpinned, set to READY and a DELETED broadcast is
                    // sent; on failure an ERROR broadcast carries the localized message.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {

                            if (result) {

                                cache.setCached(item, false);
                                cache.setStatus(item,CacheItem.CacheItemStatus.READY);

                                broadcastDeleted(item, path);
                            }
                            else {

                                broadcastErrorMessage(item,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    }).execute(path);
                } else {

                    // A file that is already gone only clears the flag and the status; no DELETED
                    // broadcast is sent.
                    cache.setCached(item, false);
                    cache.setStatus(item,CacheItem.CacheItemStatus.READY);
                }
            }
        } else {

            return false;
        }

        return true;
    }

    @Override
    public CacheItem getItem(String item) {

        // After onDestroy cache is null, and these accessors return empty defaults:
        // CacheItem.empty(), false or an empty string.
        return cache != null ? cache.getItem(item) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String item) {

        return cache != null ? cache.contains(item) : false;
    }

    @Override
    public boolean isItemCached(String item) {

        return cache != null ? cache.isCached(item) : false;
    }

    @Override
    public String getFilePath(String item) {

        return cache != null ? cache.getFilePath(item) : "";
    }

    @Override
    public String getTempPath(String item) {

        return cache != null ? cache.getTempPath(item) : "";
    }

    /**
     * Like the other setters, this does nothing while cache is null.
     */
    @Override
    public void setItemSize(String item, int size) {
        if (cache != null) {
            cache.setSize(item,size);
        }
    }

    @Override
    public void setItemStatus(String item, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(item,status);
        }
    }

    @Override
    public void setItemStatusAndSize(String item, int size, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatusAndSize(item,size,status);
        }
    }

    @Override
    public void setItemPinned(String item, boolean pinned) {
        if (cache != null) {
            // Pinning is stored through setCached, the same flag that a finished download sets.
            cache.setCached(item,pinned);
        }
    }
}
