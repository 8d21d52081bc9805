/*
 * Runs the four playlist managers through load, expand, save and cancel, and through their status
 * checks. Each Manager record bundles one manager class's static entry points, so one test body
 * covers all four. run() records broadcasts, starts intents through the app and lets Host.runUntil
 * deliver them until the service instance stops. check() compares broadcast names in order and the
 * final status, both as stored in the manager's preferences and as sent with a last ERROR or
 * NOT_LOADED broadcast. Files are named per manager class, so the managers never see each other's
 * files.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs, each run against the four playlist managers: intents started as the
 * app starts them, delivered by the host helper; results read from the managers' broadcasts,
 * their current playlist and their stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extras' key prefix is the same for all managers, unlike the action prefix. For example,
     * EXTRA + "STATUS" holds the status name.
     */
    private static final String EXTRA = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.";

    /** A manager: its class, prefix, load intent, current playlist, status checks, and the metadata its expand copies. */
    private record Manager(Class<? extends Service> cls, String prefix, BiFunction<Context, String, Intent> loadIntent,
                           Supplier<Playlist> current, Consumer<Playlist> setCurrent, Predicate<ContextWrapper> loading,
                           Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding, String... copied) {
        /**
         * A file name unique to the manager, such as "<simple name>.saved".
         */
        String file(String name) {
            return cls.getSimpleName() + "." + name;
        }

        /**
         * The simple class name doubles as the assertion message.
         */
        @Override
        public String toString() {
            return cls.getSimpleName();
        }
    }

    /**
     * The four entries differ in their prefix getter, their playlist accessors and the saving
     * check; the last one supplies isSavingOrExpanding. The trailing strings name the public
     * Playlist fields its expand must copy unchanged.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audioplayer_1584978101_f969c05753_PlaylistManager.class, Audioplayer_1584978101_f969c05753_PlaylistManager.getActionPrefix(),
                    Audioplayer_1584978101_f969c05753_PlaylistManager::createLoadIntent, Audioplayer_1584978101_f969c05753_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1584978101_f969c05753_PlaylistManager::setCurrentPlaylist, Audioplayer_1584978101_f969c05753_PlaylistManager::isLoading,
                    Audioplayer_1584978101_f969c05753_PlaylistManager::isSaving, Audioplayer_1584978101_f969c05753_PlaylistManager::isExpanding,
                    "creator", "summary", "artwork", "category"),
            new Manager(Audioplayer_1584978104_1a47f84f23_PlaylistManager.class, Audioplayer_1584978104_1a47f84f23_PlaylistManager.getKeyPrefix(),
                    Audioplayer_1584978104_1a47f84f23_PlaylistManager::createLoadIntent, Audioplayer_1584978104_1a47f84f23_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1584978104_1a47f84f23_PlaylistManager::setLoadedPlaylist, Audioplayer_1584978104_1a47f84f23_PlaylistManager::isLoading,
                    Audioplayer_1584978104_1a47f84f23_PlaylistManager::isSaving, Audioplayer_1584978104_1a47f84f23_PlaylistManager::isExpanding,
                    "config", "options", "properties", "tags"),
            new Manager(Audioplayer_1584978104_7e036a861f_PlaylistManager.class, Audioplayer_1584978104_7e036a861f_PlaylistManager.getActionPrefix(),
                    Audioplayer_1584978104_7e036a861f_PlaylistManager::createLoadIntent, Audioplayer_1584978104_7e036a861f_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1584978104_7e036a861f_PlaylistManager::setCurrentPlaylist, Audioplayer_1584978104_7e036a861f_PlaylistManager::isLoading,
                    Audioplayer_1584978104_7e036a861f_PlaylistManager::isSaving, Audioplayer_1584978104_7e036a861f_PlaylistManager::isExpanding,
                    "description", "author", "category", "version"),
            new Manager(Audioplayer_1584978104_c338a841c5_PlaylistManager.class, Audioplayer_1584978104_c338a841c5_PlaylistManager.getActionPrefix(),
                    Audioplayer_1584978104_c338a841c5_PlaylistManager::createLoadIntent, Audioplayer_1584978104_c338a841c5_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1584978104_c338a841c5_PlaylistManager::setCurrentPlaylist, Audioplayer_1584978104_c338a841c5_PlaylistManager::isLoading,
                    Audioplayer_1584978104_c338a841c5_PlaylistManager::isSavingOrExpanding, Audioplayer_1584978104_c338a841c5_PlaylistManager::isExpanding,
                    "mode", "index", "options", "position"),
    };

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = Host.app();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void loadGivesTheSavedPlaylistOrWhyNot() throws Exception {
        for (Manager m : MANAGERS) {
            final String file = m.file("saved");
            // The playlist is written directly with PlaylistFileStore, so the load reads a known
            // file.
            new Playlist.PlaylistFileStore(playlist()).save(app, file);
            final List<Intent> got = run(m, m.loadIntent().apply(app, file));
            check(m, got, LoadStatus.FRESH, "PLAYLIST_LOADED");
            // The PLAYLIST_ID extra and the current playlist both carry the saved id.
            assertEquals(m.toString(), "p1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.toString(), "p1", m.current().get().id);

            // A missing file ends as NOT_FOUND with PLAYLIST_NOT_LOADED.
            check(m, run(m, m.loadIntent().apply(app, m.file("missing"))), LoadStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

            // Opening in "rw" mode does not truncate the file, so only the leading 8 bytes change
            // and the rest of the playlist stays readable.
            try (RandomAccessFile out = new RandomAccessFile(app.getFileStreamPath(file), "rw")) {
                out.writeLong(System.currentTimeMillis() - 3600000L);  // the timestamp: saved an hour ago
            }
            // A maximum age of 60000 ms (one minute) is below the 3600000 ms age, so the load is
            // STALE.
            check(m, run(m, m.loadIntent().apply(app, file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)),
                    LoadStatus.STALE, "PLAYLIST_NOT_LOADED");

            // An empty file name makes the load fail with ERROR_LOADING.
            check(m, run(m, m.loadIntent().apply(app, "")), LoadStatus.ERROR_LOADING, "ERROR");
        }
    }

    @Test
    public void expandMakesTheTracksOfTheArraysAndSavesWhenAsked() throws Exception {
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.playlist_files), titles = res.getStringArray(R.array.playlist_titles);
        final String[] descriptions = res.getStringArray(R.array.playlist_descriptions), types = res.getStringArray(R.array.playlist_track_types);
        for (Manager m : MANAGERS) {
            // Host.start cleared the current playlist, so there is nothing to expand.
            check(m, run(m, expand(m, m.file("none"), true)), LoadStatus.ERROR_EXPANDING, "ERROR");

            final Playlist base = playlist();
            m.setCurrent().accept(base);
            // The expand saves as well, so it sends EXPANDED then SAVED and ends with SAVED
            // stored.
            check(m, run(m, expand(m, m.file("expanded"), true)), LoadStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            final Playlist expanded = m.current().get();
            // The expanded playlist is the very object AudioService plays.
            assertSame(m.toString(), expanded, AudioService.playlist);
            // The id and name come from base, but the base playlist's one track is replaced by one
            // track per entry of the files array.
            assertEquals(m.toString(), List.of("p1", "My mix", files.length), List.of(expanded.id, expanded.name, expanded.tracks.size()));
            for (int i = 0; i < files.length; i++) {
                final AudioItem track = expanded.tracks.get(i);
                assertEquals(m.toString(), List.of(files[i], titles[i], descriptions[i], types[i]),
                        List.of(track.path, track.title, track.description, track.type));
            }
            // Each listed field is read as a public field of Playlist and must equal base's value.
            for (String field : m.copied()) {
                assertEquals(m + " " + field, Playlist.class.getField(field).get(base), Playlist.class.getField(field).get(expanded));
            }
            assertEquals(m.toString(), files[0], read(m.file("expanded")).tracks.get(0).path);

            // The current playlist is the expanded one now, so base is set again.
            m.setCurrent().accept(base);
            check(m, run(m, expand(m, m.file("unsaved"), false)), LoadStatus.EXPANDED, "PLAYLIST_EXPANDED");
            // With SAVE_AFTER_EXPANDING false, no file is written.
            assertFalse(m.toString(), app.getFileStreamPath(m.file("unsaved")).exists());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            // With no current playlist, nothing can be saved.
            check(m, run(m, intent(m, "SAVE", m.file("none"))), LoadStatus.ERROR_SAVING, "ERROR");

            m.setCurrent().accept(playlist());
            // An empty file name fails too, even with a playlist present.
            check(m, run(m, intent(m, "SAVE", "")), LoadStatus.ERROR_SAVING, "ERROR");
            check(m, run(m, intent(m, "SAVE", m.file("saved"))), LoadStatus.SAVED, "PLAYLIST_SAVED");
            final Playlist saved = read(m.file("saved"));
            assertEquals(m.toString(), List.of("p1", "My mix", "A"), List.of(saved.id, saved.name, saved.tracks.get(0).title));
        }
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        for (Manager m : MANAGERS) {
            new Playlist.PlaylistFileStore(playlist()).save(app, m.file("saved"));
            // a named pipe: the load waits in it until the test writes the saved playlist there
            final File pipe = app.getFileStreamPath(m.file("pipe"));
            // Makes the named pipe with the host's mkfifo command and requires exit code 0.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            final List<Intent> got = record(m);
            // Started directly rather than through run, which would wait for the end while the
            // load is blocked.
            app.startService(m.loadIntent().apply(app, pipe.getName()));
            // loading() turns true once the manager has stored its LOADING status.
            assertTrue(m.toString(), Host.runUntil(() -> m.loading().test(app), 5000));

            app.startService(intent(m, "CANCEL", null));
            // The instance must stop while its load is still blocked in the pipe.
            assertTrue(m + " did not stop", Host.runUntil(() -> !Host.isRunning(m.cls()), 5000));
            // Writing unblocks the load, which then ends as cancelled.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(Files.readAllBytes(app.getFileStreamPath(m.file("saved")).toPath()));
            }
            assertTrue(m.toString(), Host.runUntil(() -> !got.isEmpty(), 5000));
            check(m, got, LoadStatus.CANCELLED_LOADING, "ERROR");
            // A cancelled load leaves no current playlist.
            assertNull(m.toString(), m.current().get());

            // an expand that the cancelled instance still handles ends cancelled, told once; the
            // save queued after it marks the end
            m.setCurrent().accept(playlist());
            final List<Intent> expandGot = record(m);
            // Built outside Host, so start ids 1 to 3 are given by hand, runUntil never destroys
            // it, and it is destroyed below.
            final ServiceController<? extends Service> cancelled = Robolectric.buildService(m.cls()).create();
            cancelled.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
            cancelled.get().onStartCommand(expand(m, m.file("expanded"), false), 0, 2);
            cancelled.get().onStartCommand(intent(m, "SAVE", m.file("saved")), 0, 3);
            // Waits until the last broadcast is the SAVED that ends the queue.
            assertTrue(m.toString(), Host.runUntil(() -> !expandGot.isEmpty() && expandGot.get(expandGot.size() - 1).getAction().endsWith("SAVED"), 5000));
            cancelled.destroy();
            // check only reads the STATUS extra when the last broadcast is ERROR or NOT_LOADED.
            // Here the last one is SAVED, so the ERROR's status is checked on the next line.
            check(m, expandGot, LoadStatus.SAVED, "ERROR", "PLAYLIST_SAVED");
            assertEquals(m.toString(), LoadStatus.CANCELLED_EXPANDING.name(), expandGot.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        for (Manager m : MANAGERS) {
            // With nothing stored yet, all three checks are false.
            assertFalse(m.toString(), m.loading().test(app) || m.saving().test(app) || m.expanding().test(app));
            final SharedPreferences prefs = prefs(m);
            for (LoadStatus status : LoadStatus.values()) {
                // commit writes synchronously, so the checks below read the new value.
                prefs.edit().putString("STATUS", status.name()).commit();
                final boolean expanding = status == LoadStatus.EXPANDING;
                // EXPANDING counts as loading, saving and expanding. LOADING counts only as
                // loading, and SAVING only as saving.
                assertEquals(m + " " + status, status == LoadStatus.LOADING || expanding, m.loading().test(app));
                assertEquals(m + " " + status, status == LoadStatus.SAVING || expanding, m.saving().test(app));
                assertEquals(m + " " + status, expanding, m.expanding().test(app));
            }
        }
    }

    /** A playlist of one track, every metadata field set. */
    private static Playlist playlist() {
        // Every field gets a distinct, non-default value, so the copied-field comparisons can only
        // pass if expand really copies them.
        final Playlist playlist = new Playlist("p1", "My mix");
        playlist.tracks.add(new AudioItem(Host.BASE_URL + "a.wav", "A", "first", "audio/wav"));
        playlist.creator = "creator"; playlist.summary = "summary"; playlist.artwork = "artwork";
        playlist.category = "category"; playlist.config = "config"; playlist.options = "options";
        playlist.properties = "properties"; playlist.tags = "tags"; playlist.description = "description";
        playlist.author = "author"; playlist.version = "version"; playlist.mode = "mode";
        playlist.index = 3;
        playlist.position = 42L;
        return playlist;
    }

    private Intent intent(Manager m, String action, String file) {
        // Builds an action such as prefix + "action.SAVE", aimed at the manager class. The file
        // name may be null, as for CANCEL.
        return new Intent(m.prefix() + "action." + action, null, app, m.cls()).putExtra(EXTRA + "FILENAME", file);
    }

    /** An EXPAND from the app's arrays, as the screens send it. */
    private Intent expand(Manager m, String file, boolean save) {
        // Passes the resource ids of the four arrays and the save flag.
        return intent(m, "EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Playlist read(String file) throws IOException {
        final Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        // The file is loaded first, then turned into a Playlist.
        store.load(app, file);
        return store.createPlaylist(app);
    }

    /** Starts the intents in one delivery round, waits until the manager's instance has ended, gives its broadcasts. */
    private List<Intent> run(final Manager m, Intent... intents) throws InterruptedException {
        // Recording starts before the intents, so no broadcast is missed.
        final List<Intent> got = record(m);
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // The manager must stop itself within 5000 ms.
        assertTrue(m + " did not end", Host.runUntil(() -> !Host.isRunning(m.cls()), 5000));
        shadowOf(Looper.getMainLooper()).idle();  // what it sent just before it stopped
        return got;
    }

    /** Records the manager's broadcasts. */
    private static List<Intent> record(Manager m) {
        // All five broadcasts a manager sends are recorded, so unexpected ones show up in check.
        final String b = m.prefix() + "broadcast.";
        return Host.record(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
    }

    /** Asserts the broadcasts' names in order and the end status: stored, and sent with an ERROR or NOT_LOADED. */
    private void check(Manager m, List<Intent> got, LoadStatus status, String... names) {
        final List<String> actual = new ArrayList<>();
        for (Intent intent : got) {
            // Strips the prefix, so "<prefix>broadcast.ERROR" becomes "ERROR".
            actual.add(intent.getAction().replace(m.prefix() + "broadcast.", ""));
        }
        assertEquals(m.toString(), List.of(names), actual);
        // Cannot be empty here, since the names assertion above would already have failed.
        final Intent last = got.get(got.size() - 1);
        // Matches ERROR and PLAYLIST_NOT_LOADED, the only actions that carry a STATUS extra.
        if (last.getAction().matches(".*(ERROR|NOT_LOADED)")) {
            assertEquals(m.toString(), status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(m.toString(), status.name(), prefs(m).getString("STATUS", null));
    }

    /** The manager's status file: named as its prefix without the last dot. */
    private SharedPreferences prefs(Manager m) {
        // A prefix "a.b." gives the preferences file "a.b". Mode 0 is private mode.
        return app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), 0);
    }
}
