/*
 * Background service that loads a playlist file, saves the shared current playlist to a file, or
 * builds an expanded playlist from string-array resources, and reports each outcome as a local
 * broadcast. Each request arrives as an intent: onStartCommand sees it first on the main thread
 * and handles cancellation there, then passes it to the IntentService worker, where onHandleIntent
 * handles load, save and expand requests one at a time. The static currentPlaylist is shared
 * across requests: a successful load or expansion replaces it, and save and expand read it. Each
 * status change is recorded both in the status field and in private SharedPreferences, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers can report progress to other
 * components without holding an instance.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs on a background thread to load, save or expand a playlist.
 */
public class Audioplayer_1584978104_7e036a861f_PlaylistManager extends IntentService {
    /**
     * Action names for requests and broadcasts are built by appending a suffix to this prefix, so
     * receivers must filter on the full concatenated string.
     */
    public static final String ACTION_PREFIX = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_7e036a861f.PlaylistManager.";
    // prefix shared by all extra key names
    private static final String EXTRA_PREFIX = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.";

    // anonymous broadcast actions for SUCCESSFUL load, save and expand
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // anonymous broadcast action for a load that finished without a playlist
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // anonymous broadcast action for a failed or cancelled load, save or expand
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // extra key names for anonymous broadcast intents above (not necessarily all needed for all)
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The filename extra works both ways: it names the file that a load, save or expand-and-save
     * request reads or writes, and it echoes that file in result broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // extra key for whether the expanded playlist is saved afterwards (to the filename extra)
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // extra keys used to set the resource IDs of string arrays to expand a playlist
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Each of these holds a resource ID. onHandleIntent reads all four with a default of 0 and
     * passes each one to getStringArray, so an expand request should supply all of them.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // extra key for the maximum age of the playlist file to load (zero loads any age)
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Name of the private SharedPreferences file where setStatus persists the status under
     * PREF_STATUS and where readStatus reads it back.
     */
    public static final String PREFS_NAME = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_7e036a861f.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Single global instance of the current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate. Every broadcast from this service goes through it, so results are delivered
     * only to receivers inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // used to save the incoming results to disk, and to cancel a save or load
    private volatile Playlist.PlaylistFileStore playlistStore;
    // used to expand the playlist, and to cancel an expansion
    private volatile Playlist.PlaylistExpander playlistExpander;
    // set when a cancel request arrives
    private volatile boolean cancelled;

    // start off with an unknown status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Audioplayer_1584978104_7e036a861f_PlaylistManager() {
        super(Audioplayer_1584978104_7e036a861f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Request actions. Only ACTION_CANCEL is acted on in onStartCommand; the others are handled on
     * the worker thread.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Builds a load request with a maximum age of 0, so loadPlaylist accepts the file however old
     * it is. Without this extra, onHandleIntent would use its one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584978104_7e036a861f_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the file through a new PlaylistFileStore kept in the playlistStore field, so
     * onStartCommand or onDestroy can mark it cancelled while the load runs. It returns a playlist
     * only when the file loads and is fresh enough. Other paths return null and leave the reason
     * in status. A load that is cancelled without also failing returns null with status unchanged,
     * and onHandleIntent then reports it as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistFileStore();
        try {
            // The clock is read before the load, so fileAge is measured from the moment the load
            // began rather than when it finished.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);

            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // the load was cancelled or aborted, so just get outta here
                if (playlistStore.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                return result;
            }

            long fileAge = now - playlistStore.timestamp;

            // A positive maxAge rejects a file older than maxAge, and also one whose timestamp
            // lies in the future (negative age). For example, with maxAge 86400000 and a timestamp
            // 90000000 ms before now, fileAge is 90000000, which is larger, so status becomes
            // STALE and null is returned. With maxAge 0 the same file is accepted.
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                // if file exists but it's too old, return STALE (if maxAge is zero, we'll
                // load the file no matter what the fileAge is)
                setStatus(LoadStatus.STALE);
            } else {
                // A fresh file is turned into a Playlist and passed to AudioService here. This
                // happens before onHandleIntent checks for cancellation or stores the playlist as
                // currentPlaylist.
                result =  playlistStore.createPlaylist(this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException notFound) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported as NOT_FOUND rather than as a general read error.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns the last persisted status, or UNKNOWN when nothing has been stored yet. The stored
     * string is written by saveStatus from status.name(), so valueOf maps it back to the same
     * constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that save and expand requests read. Within this class it is
     * called on the worker thread after a successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1584978104_7e036a861f_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a new PlaylistFileStore kept in playlistStore, and always ends
     * with either a saved broadcast or an error broadcast. A null playlist (for example, when
     * currentPlaylist has not been set) or a null or empty filename is rejected before any file is
     * touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            playlistStore = new Playlist.PlaylistFileStore(playlist);

            try {
                playlistStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change goes through here, so the field and the persisted copy stay equal.
     * broadcastError and the not-loaded broadcast read the field, so callers set the status before
     * broadcasting.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * commit() writes the value before returning, on the thread that called setStatus.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name, so receivers can tell a
     * cancellation from a failure and a load error from a save or expand error. Load and save
     * errors pass a filename and expand errors pass the base playlist ID; each is added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        if (readStatus(context) == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING also counts as loading here, so a caller waiting for a playlist also waits on an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = readStatus(context);
        if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING also counts as saving, because an expand request may save its result when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = readStatus(context);
        if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, before any intent is handled, because every
        // result path sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // force any load to bail immediately
        if (status != LoadStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // While status is SAVING the store is left alone, so only a pending or running load is
            // marked cancelled and a save in progress is not interrupted.
            playlistStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
        // force any expansion to bail immediately
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // request queued behind a long load waits for that load to finish. A null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load playlist and broadcast results
                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING before any store
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancellation outranks a result. A cancel that arrived during the load is
                // reported as CANCELLED_LOADING even when loadPlaylist returned a playlist, and
                // currentPlaylist is then left unchanged.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // success! broadcast results
                    setCurrentPlaylist(playlist);
                    final Intent result = new Intent();
                    result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                } else {
                    // There is no playlist and no cancellation, so the status set by loadPlaylist
                    // (such as STALE, NOT_FOUND or ERROR_LOADING) is sent in the extra to tell
                    // receivers why.
                    final Intent result = new Intent();
                    result.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save playlist and broadcast results
                setStatus(LoadStatus.SAVING);

                // Saves whichever playlist is current when this intent reaches the front of the
                // queue, not when the intent was sent.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // expand playlist and broadcast results
                setStatus(LoadStatus.EXPANDING);
                // The shared playlist is read once into base, and the expansion, its metadata and
                // error reports all use that reference.
                Playlist base = currentPlaylist;
                String baseId = null;
                Playlist expanded = null;
                if (base != null) {
                    baseId = base.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The expanded playlist is saved only when the flag is set and the filename is
                    // not empty. A null filename still passes this test, and savePlaylist then
                    // ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building the expansion.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(base.id, base.name);
                            // The four arrays are passed to addTracks together. The description,
                            // author, category and version copied just below carry the base
                            // playlist's details into the expanded one.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = base.description;
                            playlistExpander.author = base.author;
                            playlistExpander.category = base.category;
                            playlistExpander.version = base.version;

                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during addTracks or build is checked before the result is used, so
                    // a cancelled expansion neither replaces currentPlaylist nor is saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                        return;
                    } else if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        // success! broadcast results
                        final Intent result = new Intent();
                        result.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the expanded playlist.
                        setCurrentPlaylist(expanded);
                        result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(result);

                        // Saving runs after the expanded broadcast, on the same worker thread, and
                        // sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // An expansion needs a current playlist. Without one, the error broadcast
                    // carries no playlist ID, because baseId is still null.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancellation is handled here rather than in onHandleIntent because this runs on the
            // main thread as soon as the intent arrives, while the worker may still be busy with
            // an earlier request. Nothing in this class resets the cancelled flag afterwards.
            if (ACTION_CANCEL.equals(action)) {
                // signal cancellation to any active processes and shutdown asap
                cancelled = true;

                // force any load to bail immediately
                if (playlistStore != null) {
                    // Unlike onDestroy, this marks the store CANCELLED even while a save is in
                    // progress.
                    playlistStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
                // force any expansion to bail immediately
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        // The superclass call queues every intent, including a cancel, for onHandleIntent, which
        // does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
