/*
 * Runs playlist loading, expansion from resource string arrays, and saving on an IntentService
 * worker thread, one queued intent at a time. Each intent's action picks a branch in
 * onHandleIntent. Each branch records its progress as a LoadStatus in private shared preferences
 * through setStatus and sends a local broadcast, so other components can poll the status through
 * the static getters or listen for the result. The static currentPlaylist holds the last loaded or
 * expanded playlist and is the input for expand and save. A cancel intent is seen first in
 * onStartCommand on the main thread, which sets flags that the worker checks once its current work
 * returns.
 */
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
 * PlaylistManager is responsible for handling the loading and storing of
 * playlist files, as well as expanding playlists using string arrays
 * from the app resources.
 *
 * This is an IntentService, since it runs in the background until completing
 * each type of work it's designed for.
 *
 * It also updates the playlist status in each of its worker methods.
 */
public class Audioplayer_1584978101_f969c05753_PlaylistManager extends IntentService
{
	/**
	 * Returned by getStatus when nothing has been stored yet under STATUS_KEY.
	 */
	private static final LoadStatus DEFAULT_STATUS = LoadStatus.UNKNOWN;

	/**
	 * Name of the private preferences file that holds the status, shared by the static readers and
	 * the instance writer.
	 */
	private static final String PREFS_NAME = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Applies only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always
	 * supplies 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; //24 hours

	// the current playlist, set when one is loaded or expanded
	private static Playlist currentPlaylist = null;

	/**
	 * Every ACTION_ constant below starts with this string.
	 */
	private static final String SERVICE_PREFIX = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager.";

	private static final String BROADCAST_PREFIX = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager.broadcast.";

    /**
     * Action strings select the branch in onHandleIntent; broadcast strings are the result actions
     * sent through LocalBroadcastManager; extras carry arguments in both directions.
     */
    private static final String
            ACTION_LOAD = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978101_f969c05753.PlaylistManager.action.CANCEL",
            
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",

            EXTRA_FILENAME = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.FILENAME",
            EXTRA_STATUS = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, so the send helpers must not run before the service is created.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * mirrors the last value written to preferences.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /** builds an expanded playlist from resource string arrays */
	private volatile Playlist.PlaylistExpander expander = null;

	/** data store in "filesystem speak" for the playlist */
	private volatile Playlist.PlaylistFileStore saveFS = null;

	/** flag to set cancelled state, to avoid broadcasts after worker task completes */
	private volatile boolean cancelled = false;
	
	/**
	 * Lets callers match the action strings this service accepts by prefix without the private
	 * constants.
	 */
	public static String getActionPrefix() {
		return SERVICE_PREFIX;
	}

    public Audioplayer_1584978101_f969c05753_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1584978101_f969c05753_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context cx, String filename) {
		Intent intent = new Intent( ACTION_LOAD, null, cx, Audioplayer_1584978101_f969c05753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Reads the persisted status, so it works from any component even while no service instance is
     * running.
     */
    static boolean isLoading(ContextWrapper x) {
        LoadStatus currentStatus = getStatus(x);
        return (currentStatus == LoadStatus.LOADING) ||
                (currentStatus == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand intent may end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper x) {
        LoadStatus currentStatus = getStatus(x);
        return (currentStatus == LoadStatus.SAVING) ||
                (currentStatus == LoadStatus.EXPANDING);
    }
	
	static boolean isExpanding(ContextWrapper x) {
		return (getStatus(x) == LoadStatus.EXPANDING);
    }

    /**
     * Static, so it outlives a single service instance and is shared with callers in the same
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

    /** last status stored in the shared preferences */
	static LoadStatus getStatus(ContextWrapper x) {
        LoadStatus result = DEFAULT_STATUS;
		SharedPreferences prefs= x.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value is an enum name written by putStatus; a name matching no LoadStatus
        // constant would make valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains(STATUS_KEY))
            result = LoadStatus.valueOf(prefs.getString(STATUS_KEY, DEFAULT_STATUS.name()));
		return result;
	}

    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled. On cancel no
     * status is set here, so it stays LOADING from the caller; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field before loading so onStartCommand and onDestroy can mark this store
        // CANCELLED while load is still running.
        saveFS = new Playlist.PlaylistFileStore();

        try {
            // Taken before the read, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            saveFS.load(this, filename);
            if ( ! saveFS.isCancelled() && ! saveFS.hasFailed()  )
            {
                // Example: a file saved 3,600,000 ms ago with the 24-hour default gives age
                // 3,600,000, which is within 86,400,000, so it is FRESH; a timestamp later than
                // now gives a negative age and is STALE.
                long age = (now - saveFS.timestamp);
                if ( maxAgeMillisecs <= 0 || 	// a non-positive maxAgeMillisecs means don't check for age of saved file
                        ( age >= 0 &&
                        age <= maxAgeMillisecs ) ) { // fall through to here for recent file
                    result = saveFS.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // Runs before the broadcast in onHandleIntent, so AudioService gets the
                    // playlist before any receiver does.
                    AudioService.onPlaylistLoaded(result);
                }
                else {
                    setStatus(LoadStatus.STALE);
                }
            }
            else if (saveFS.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex)
        {
            // Caught before IOException because FileNotFoundException is its subclass and needs
            // its own status.
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException ex2)
        {
            ex2.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * A null playlist, null filename or empty filename skips the write and goes straight to the
     * ERROR_SAVING path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ( playlist != null &&
				filename != null &&
			!"".equals(filename) ) {
			setStatus(LoadStatus.SAVING);
			// Replaces any store left from a load, so a later cancel or destroy acts on this save.
			saveFS = new Playlist.PlaylistFileStore(playlist);
			try {
				saveFS.save(this, filename);
				// Set only after save returns without throwing; any IOException leaves it false
				// and the error path below runs.
				success = true;
				setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException ex2) {
				ex2.printStackTrace();
			}
		}
		if (!success) {
			setStatus(LoadStatus.ERROR_SAVING);
			// A null filename is left out of the broadcast by sendErrorBroadcast.
			sendErrorBroadcast(filename, null);
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (saveFS != null) {
                saveFS.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// A save in progress is left alone; only pending or running loads are marked CANCELLED.
		if ( (status != LoadStatus.SAVING) &&
				(saveFS != null) &&
				(saveFS.isPending() || saveFS.isRunning() ) ) {
            saveFS.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
		if ( (expander != null) &&
				(expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(LoadStatus value) {
		// The field and the preference are updated together, so instance reads and static
		// getStatus calls agree.
		status = value;
		putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString( key, value.name() );
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows, and a receiver calling getStatus sees it.
                edit.commit();
            }
        }
    }

    private String getFilenameFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_FILENAME);
    }

    private void sendLoadedBroadcast(String action, String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
        // this playlist; the caller must pass a non-null playlist because its id is read next.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null; absent values are simply left out, so receivers must check for
     * the extras.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoading reports true for the whole load, including its
                // cancellation check.
                setStatus(LoadStatus.LOADING);
				String filename = getFilenameFromIntent(intent);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if ( filename != null &&
					!"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a cancel that arrived during the read
					// overrides whatever status the load set.
					if ( cancelled ||
							( (saveFS != null) && saveFS.isCancelled() ) ||
							( (expander != null) && (expander.isCancelled()) ) ) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else {
						// A null playlist here means the file was stale, missing or unreadable;
						// loadPlaylist has already stored the reason in status.
						if (playlist == null) {
							sendNotLoadedBroadcast(filename);
						}
						else {
							sendLoadedBroadcast(BROADCAST_PLAYLIST_LOADED, filename, playlist);
						}
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				// Expansion builds on the current playlist's id, name and metadata, so an expand
				// needs a prior load or setCurrentPlaylist.
				final Playlist oldPlaylist = Audioplayer_1584978101_f969c05753_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistID = oldPlaylist.id;

					Playlist playlist = null;
					// Each id defaults to 0 when its extra is absent.
					int sourceFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = getFilenameFromIntent(intent);
					// A null filename passes the empty-string test, so it depends on the flag
					// alone; savePlaylist then rejects it with ERROR_SAVING.
					boolean doSave = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only catches a cancel received before expansion starts; a cancel during
					// build is caught through expander.isCancelled below.
					if ( cancelled ) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					}

					else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while tracks are being added.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							String[] sourceFiles = res.getStringArray(sourceFilesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							// Metadata is copied from the old playlist, so the expanded one
							// differs only in its tracks.
							expander.creator = oldPlaylist.creator;
							expander.summary = oldPlaylist.summary;
							expander.artwork = oldPlaylist.artwork;
							expander.category = oldPlaylist.category;
							playlist = expander.addTracks(sourceFiles, titles, descriptions, trackTypes).build();
						}
					}
					// The cancel check comes before the null check, so a cancelled build is
					// reported as CANCELLED_EXPANDING even when it returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistID);
					}
					else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);

						// Called with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        // Unlike the load broadcast, this one carries only the playlist id and no
                        // filename.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1584978101_f969c05753_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the expanded broadcast, so receivers hear of the
						// expansion before the save result.
						if (doSave) {
							this.savePlaylist(playlist, filename);
						}
					}
					else	{
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistID);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist, so onDestroy skips cancelling the store for the whole
				// save.
				setStatus(LoadStatus.SAVING);
				this.savePlaylist(Audioplayer_1584978101_f969c05753_PlaylistManager.currentPlaylist, getFilenameFromIntent(intent));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
    }
}
