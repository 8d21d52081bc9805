package com.tordator.djfeelinggood.viraltiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background and reports
 * the results via local broadcast Intents.
 */
public class Audioplayer_1584978104_c338a841c5_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * fileStore, expander, status and cancelled are written by onStartCommand and onDestroy on the
     * main thread while onHandleIntent reads them on the worker thread, so they are volatile.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; it is replaced only by a successful load or
     * expansion or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_PREFIX =
            "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME =
            "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager";

    public Audioplayer_1584978104_c338a841c5_PlaylistManager() {
        super("Audioplayer_1584978104_c338a841c5_PlaylistManager");
    }

    /**
     * Creates an Intent for this service to perform action ACTION_LOAD with the passed
     * filename and no maximum file age.
     *
     * @param context the context calling this service
     * @param filename the filename to load
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1584978104_c338a841c5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Handles action ACTION_LOAD in the provided background thread with the passed
     * filename. If the passed file is older than the specified maximum file age, null
     * is returned.
     *
     * @param filename the filename assigned to the Playlist to load
     * @param maxAgeMillisecs the max file age in milliseconds
     * @return a new instance of the Playlist class
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        try {
            // Taken before reading so the time spent reading does not count toward the file's
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            fileStore.load(this, filename);

            // If the store was cancelled without throwing, null is returned and the status
            // stays as the caller set it; if it failed without throwing, it is ERROR_LOADING.
            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                long ageMillisecs = currentTimeMillis - fileStore.timestamp;

                // A timestamp in the future (negative age) is also treated as stale. Example:
                // max age 86400000 and a file written 90000000 ms ago gives STALE and a null
                // result.
                if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }

                playlist = fileStore.createPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // The audio service is told before onHandleIntent checks for cancellation and
                // sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (fileStore.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the last stored LoadStatus corresponding to the calling ContextWrapper.
     *
     * @param contextWrapper the calling the ContextWrapper
     * @return the current LoadStatus value of the passed context
     *
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a LoadStatus
            // constant, so renaming a constant breaks reading values already stored by putStatus.
            loadStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));
        }

        return loadStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above; keep them in step.
     */
    public static String getActionPrefix() {
        return "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_c338a841c5.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handles ACTION_SAVE in the provided background thread with the passed playlist and
     * filename. If the playlist cannot be saved, an error is broadcast.
     *
     * @param playlist the Playlist to save
     * @param filename the filename to associate with the Playlist
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename still reaches broadcastError, which then leaves out the filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        fileStore = new Playlist.PlaylistFileStore(playlist);

        try {
            fileStore.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the last operation initiated and stores it in the shared
     * preferences of this service.
     *
     * @param loadStatus the current persistence status
     *
     */
    private void setStatus(LoadStatus loadStatus) {
        // The field feeds EXTRA_STATUS in broadcasts; the stored copy lets the static readStatus
        // helpers see it from any context without the service instance.
        status = loadStatus;
        putStatus("STATUS", loadStatus);
    }

    /**
     * Broadcasts a local broadcast notification that a new Playlist instance has been
     * successfully saved.
     *
     * @param filename the filename of the saved playlist
     *
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the passed status under the passed key in the shared preferences file of
     * this service.
     *
     * @param key the String key
     * @param loadStatus the LoadStatus value corresponding to the passed key
     *
     */
    private void putStatus(String key, LoadStatus loadStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, loadStatus.name());
                // commit writes synchronously, so the status is readable through readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a local broadcast Error notification.
     *
     * @param filename the filename associated with the current Playlist
     * @param playlistId the unique key of the current playlist
     *
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist most recently loaded, expanded or set.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the stored LoadStatus is EXPANDING and false otherwise.
     *
     * @param contextWrapper the calling ContextWrapper
     *
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if the stored LoadStatus is LOADING or EXPANDING and false
     * otherwise.
     *
     * @param contextWrapper the calling ContextWrapper
     *
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);

        return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if the stored LoadStatus is SAVING or EXPANDING and false
     * otherwise.
     *
     * @param contextWrapper the calling ContextWrapper
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);

        return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     *  Called by the system to notify a Service that it is no longer
     used and is being removed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading work on the file store is cancelled.
        // The expander is cancelled either way.
        if (status != LoadStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isRunning() || fileStore.isPending()) {
                    fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the background thread and processes each request in the
     * order sent. The service stops if there are no other requests to process.
     *
     * @see IntentService
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one Intent at a time in arrival order.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validating the filename so isLoading reports true for the whole request.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // defaults to one day
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // cancelled is never reset, so once a cancel arrives every later load handled by this
            // instance ends here with CANCELLED_LOADING.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // EXTRA_STATUS tells receivers why nothing loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent intentX = new Intent();
                intentX.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentX.addCategory(Intent.CATEGORY_DEFAULT);
                intentX.putExtra(EXTRA_STATUS, status.name());
                intentX.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intentX);
                return;
            }

            Intent intentX = new Intent();
            intentX.setAction(BROADCAST_PLAYLIST_LOADED);
            intentX.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before the broadcast so receivers calling getCurrentPlaylist get the
            // new playlist.
            currentPlaylist = playlist;

            intentX.putExtra(EXTRA_FILENAME, filename);
            intentX.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intentX);
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            String filename = null;
            Playlist playlist = null;
            Resources resources = null;
            String playlistId = null;
            // Local snapshot so a concurrent setCurrentPlaylist cannot swap the source playlist
            // partway through the expansion.
            Playlist copyCurrentPlaylist = currentPlaylist;

            if (copyCurrentPlaylist != null) {
                playlistId = copyCurrentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null one passes this test and savePlaylist
                // then reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, copyCurrentPlaylist.id);
                    return;
                }

                else {
                    resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                copyCurrentPlaylist.id, copyCurrentPlaylist.name);

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the current playlist's mode, index,
                        // options and position.
                        expander.mode = copyCurrentPlaylist.mode;
                        expander.index = copyCurrentPlaylist.index;
                        expander.options = copyCurrentPlaylist.options;
                        expander.position = copyCurrentPlaylist.position;

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            else {
                setStatus(LoadStatus.EXPANDED);
                // The audio service receives the expanded playlist; currentPlaylist becomes it
                // below.
                AudioService.onPlaylistExpanded(playlist);

                Intent intentX = new Intent();
                intentX.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intentX.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;

                intentX.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intentX);

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so the stored status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);

                }
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // Saves whatever currentPlaylist is at this moment; when it is null the save reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Marks the service as cancelled and stops running work when a cancel Intent arrives,
     * then hands the Intent on to the IntentService implementation.
     *
     * @param intent The Intent supplied to Context.startService(Intent)
     * @param flags Additional data about this start request
     * @param startId A unique integer representing this specific request to start
     *
     * @return the value returned by the IntentService implementation
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent is queued, so a cancel reaches
        // work already running in onHandleIntent instead of waiting behind it; the queued cancel
        // Intent itself then does nothing.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
