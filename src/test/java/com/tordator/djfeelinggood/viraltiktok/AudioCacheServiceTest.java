/*
 * Each test starts the host, takes its running AudioCacheService and drives it through
 * startService intents or direct calls. It then waits for the matching local broadcasts before it
 * checks the cache map, the cache files and the foreground notification. Broadcasts are recorded
 * into lists before the step that sends them, so an early broadcast is not missed. await polls a
 * condition and fails the test if it never holds. Cache files are read and written with
 * AudioCacheMap directly, so the checks cover the file on disk as well as the service's in-memory
 * state.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache jobs, driven as the app drives AudioCacheService: its intents and its
 * AudioCacheApi, with the host helper running the services and the stand-in track server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's extras, actions and broadcasts; each full name is a prefix plus a
     * suffix, for example EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.tordator.djfeelinggood.viraltiktok.extra.";
    private static final String ACTION = "com.tordator.djfeelinggood.viraltiktok.AudioCache.action.";
    private static final String BROADCAST = "com.tordator.djfeelinggood.viraltiktok.AudioCache.broadcast.";
    /**
     * Three distinct tracks, so the queueing, switching and eviction tests can tell the items
     * apart.
     */
    private static final String TRACK = Host.BASE_URL + "feeling_good.wav";
    private static final String TRACK_2 = Host.BASE_URL + "last_dance.wav";
    private static final String TRACK_3 = Host.BASE_URL + "night_drive.wav";

    private Application app;
    private AudioCacheService service;

    /**
     * Host.start runs before app and service are taken, and Host.stop runs after every test, so
     * each test works with a freshly started host.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        app = Host.app();
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void downloadCachesTheTrackInAFreshFileAndSendsTheAutoplayIntent() throws Exception {
        // Recording starts before the download, so a DOWNLOADED broadcast sent quickly is still
        // caught.
        final List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // The call is accepted, and the progress notification must already be up, titled with
        // status_downloading, before the job ends.
        assertTrue(service.startDownload(TRACK, false, true, autoplay));
        final Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        await(has(downloaded, 1));

        // The file sits directly in the cache folder, keeps the URL's .wav ending and holds
        // exactly the bytes of feeling_good.wav.
        final File file = new File(service.getFilePath(TRACK));
        assertTrue(service.isItemCached(TRACK));
        assertEquals(file.getPath(), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheFolder()), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        assertArrayEquals(Files.readAllBytes(new File(Host.TRACKS, "feeling_good.wav").toPath()), Files.readAllBytes(file.toPath()));
        // Passing true with the autoplay PendingIntent makes the service fire that broadcast once
        // the download is done.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the job the service leaves the foreground and clears its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aTrackCachedOnDiskIsNotDownloadedAgain() throws Exception {
        // The first download puts TRACK on disk, so the second request must be answered from the
        // cache.
        final String path = download(TRACK);
        final List<Intent> already = Host.record(BROADCAST + "ALREADY_IN_CACHE");

        assertTrue(service.startDownload(TRACK, false, false, null));
        // No service intent was started, so no download job was queued.
        assertNull(shadowOf(app).peekNextStartedService());
        // no "downloading" notification raised, which nothing would take down
        assertNull(shadowOf(service).getLastForegroundNotification());
        await(has(already, 1));
        assertEquals(path, already.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFailedDownloadOrNoNetworkLeavesNoCachedFile() throws Exception {
        final List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo connected = connectivity.getActiveNetworkInfo();
        final ShadowConnectivityManager network = shadowOf(connectivity);

        // With no active network, startDownload returns false at once, queues no job and raises no
        // notification.
        network.setActiveNetworkInfo(null);
        assertFalse(service.startDownload(TRACK, false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        network.setActiveNetworkInfo(connected);
        final String missing = Host.BASE_URL + "missing.wav";
        // A missing file is still accepted up front; its failure shows up later as an ERROR status
        // change.
        assertTrue(service.startDownload(missing, false, false, null));
        // the server's listing of the tracks: a text/html answer
        assertTrue(service.startDownload(Host.BASE_URL, false, false, null));
        await(changed(changes, missing, "ERROR"));
        await(changed(changes, Host.BASE_URL, "ERROR"));
        assertFalse(service.isItemCached(missing));
        assertFalse(service.isItemCached(Host.BASE_URL));
        // An empty cache folder shows that neither failed request left a partial file behind.
        assertEquals(0, new File(service.getCacheFolder()).list().length);
    }

    @Test
    public void cancellingAQueuedDownloadEndsItCancelled() throws Exception {
        final List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        assertTrue(service.startDownload(TRACK, false, false, null));
        // queued behind TRACK: the downloader runs one request at a time
        assertTrue(service.startDownload(TRACK_2, false, false, null));
        // The cancel ends TRACK_2 as CANCELLED with no file at its path, while TRACK still
        // finishes and the foreground is left afterwards.
        service.cancelDownload(TRACK_2);

        await(changed(changes, TRACK_2, "CANCELLED"));
        assertFalse(service.isItemCached(TRACK_2));
        assertFalse(new File(service.getFilePath(TRACK_2)).exists());
        assertTrue(service.isItemCached(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final File file = new File(download(TRACK));
        final List<Intent> deleted = Host.record(BROADCAST + "DELETED");

        // DELETE is sent as an intent, and its DELETED broadcast carries the path of the removed
        // file.
        app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", TRACK));
        await(has(deleted, 1));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(TRACK));
    }

    @Test
    public void saveWritesTheCacheFileButNotUnchangedOnlyIfChanged() throws Exception {
        final List<Intent> saved = Host.record(BROADCAST + "SAVED");
        // Changing an item marks the map as changed, so the first save has something to write.
        service.setItemStatus(TRACK, CacheItem.CacheItemStatus.QUEUED);

        app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c6"));
        await(has(saved, 1));
        assertEquals("c6", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, readCacheFile("c6").getItem(TRACK).status);

        final File file = app.getFileStreamPath("c6");
        // Deleting the file shows whether the ONLY_IF_CHANGED save rewrites it; nothing changed
        // since the first save, so the file must not come back.
        assertTrue(file.delete());
        app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c6").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // a later save of another file: the saver runs its requests in order
        app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c6b"));
        // Because requests run in order, the second SAVED being c6b's proves the skipped save was
        // already handled and sent no SAVED of its own; only then does checking c6's absence mean
        // anything.
        await(has(saved, 2));
        assertEquals("c6b", saved.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(file.exists());
    }

    @Test
    public void loadCacheReadsTheFileAndAMissingFileIsAnError() throws Exception {
        final List<Intent> errors = Host.record(BROADCAST + "ERROR");
        final List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        // the current file, not written yet: its load fails
        service.switchFile("c7");
        // switchFile loads c7 straight away, and the missing file ends in an ERROR broadcast.
        await(has(errors, 1));

        // Once the file exists, an explicit LOAD_CACHE intent reads it and TRACK shows as cached.
        writeCacheFile("c7", TRACK);
        app.startService(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "c7"));
        await(has(loaded, 1));
        assertEquals("c7", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(TRACK));
    }

    @Test
    public void switchFileSavesTheOldFileAndLoadsTheNewOne() throws Exception {
        final List<Intent> saved = Host.record(BROADCAST + "SAVED");
        final List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        // c8a becomes current and gets a changed item, so switching away from it has something to
        // save.
        service.switchFile("c8a");
        service.setItemStatus(TRACK, CacheItem.CacheItemStatus.QUEUED);
        writeCacheFile("c8b", TRACK_2);

        service.switchFile("c8b");
        await(has(saved, 1));
        await(has(loaded, 1));
        // The old file is saved holding TRACK, and the new one replaces the current map, so TRACK
        // is no longer in it.
        assertEquals("c8a", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("c8a").contains(TRACK));
        assertEquals("c8b", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(TRACK_2));
        assertFalse(service.containsItem(TRACK));
    }

    @Test
    public void requestLoadMergesAnotherFileOnceAndDeletesIt() throws Exception {
        final List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        service.switchFile("c9");
        service.setItemStatus(TRACK, CacheItem.CacheItemStatus.QUEUED);
        writeCacheFile("c9old", TRACK_2);
        final File other = app.getFileStreamPath("c9old");

        // requestLoad merges c9old into the current c9 map instead of replacing it: TRACK stays
        // and TRACK_2 arrives.
        service.requestLoad("c9old");
        await(has(loaded, 1));
        assertTrue(service.containsItem(TRACK));
        assertTrue(service.isItemCached(TRACK_2));
        // c9old must be deleted once it is merged; it is polled because nothing here orders the
        // deletion before LOADED.
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !other.exists();
            }
        });

        // A second request for the merged, now deleted file must start no load at all.
        service.requestLoad("c9old");
        // no second load of the merged file
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        final List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        service.switchFile("c10a");
        assertTrue(service.startDownload(TRACK, false, false, null));
        // before the downloader even starts
        service.switchFile("c10b");

        // told once the updater has written c10a
        await(has(downloaded, 1));
        // The result is written to c10a, the file that was current when the download was queued:
        // cached, DOWNLOADED, its file on disk, and absent from c10b's map.
        final AudioCacheMap own = readCacheFile("c10a");
        assertTrue(own.isCached(TRACK));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, own.getItem(TRACK).status);
        assertTrue(new File(own.getFilePath(TRACK)).exists());
        assertFalse(service.containsItem(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemUpdatesAreBroadcastAndTheMapEvictsItsEldestItemWithItsFile() throws Exception {
        final List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        final List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        // the current file's map holds 2 items; stored as the loader stores a map
        AudioCacheService.putCacheMap("c11", new AudioCacheMap(2, null));
        service.switchFile("c11");
        // The calls below go through the AudioCacheApi interface, so the service must expose these
        // operations through it.
        final AudioCacheApi api = service;
        // Two downloads fill the map to its capacity of 2.
        download(TRACK);
        final File second = new File(download(TRACK_2));

        // TRACK becomes the most recently used item
        api.setItemStatusAndSize(TRACK, 7, CacheItem.CacheItemStatus.READY);
        // The status change is broadcast, and the size is stored as given.
        await(changed(changes, TRACK, "READY"));
        assertEquals(7, api.getItem(TRACK).size);

        // A third item goes over capacity, so TRACK_2, now the least recently used, is evicted
        // with its file, and a DELETED broadcast names its URL.
        download(TRACK_3);
        assertFalse(api.containsItem(TRACK_2));
        assertFalse(second.exists());
        assertEquals(TRACK_2, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(api.isItemCached(TRACK));
    }

    private Intent intent(String action) {
        // An explicit intent to the service; for example intent("DELETE") carries the action
        // ACTION + "DELETE".
        return new Intent(app, AudioCacheService.class).setAction(ACTION + action);
    }

    /** Downloads the track through a DOWNLOAD intent; returns its file's path. */
    private String download(String url) throws InterruptedException {
        // Each call records into a new list, so a count of 1 waits for this download's broadcast.
        final List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        await(has(downloaded, 1));
        return service.getFilePath(url);
    }

    /** Writes a cache file holding the key as cached. */
    private void writeCacheFile(String fileName, String key) throws IOException {
        // A path is set and the key is marked cached, which is what the loading tests then expect
        // isItemCached to report.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(key, new File(app.getFilesDir(), "track.wav").getPath());
        map.setCached(key, true);
        map.write(app.openFileOutput(fileName, Context.MODE_PRIVATE));
    }

    private AudioCacheMap readCacheFile(String fileName) throws IOException {
        // A separate map of capacity 10, apart from the service's map, so the check sees only what
        // is on disk.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(new FileInputStream(app.getFileStreamPath(fileName)));
        return map;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // runUntil reports false when done never held within the 10000 limit, and that fails the
        // test.
        assertTrue(Host.runUntil(done, 10000));
    }

    private static BooleanSupplier has(final List<Intent> received, final int count) {
        return new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // At least count, so extra broadcasts arriving later do not break the wait.
                return received.size() >= count;
            }
        };
    }

    /** Whether a STATUS_CHANGE of the key to the status was recorded. */
    private static BooleanSupplier changed(final List<Intent> changes, final String key, final String status) {
        return new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (Intent change : changes) {
                    // A change matches only when both the FILE extra and the STATUS name agree,
                    // for example key TRACK_2 with "CANCELLED".
                    if (key.equals(change.getStringExtra(EXTRA + "FILE")) && status.equals(change.getStringExtra(EXTRA + "STATUS"))) {
                        return true;
                    }
                }
                // Other changes of the same key are passed over, so only the awaited status ends
                // the wait.
                return false;
            }
        };
    }
}
