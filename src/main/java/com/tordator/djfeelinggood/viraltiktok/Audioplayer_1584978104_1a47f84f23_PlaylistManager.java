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
 * Manages loading, expanding and saving of a playlist on a worker thread,
 * reporting the results by local broadcasts.
 */
public class Audioplayer_1584978104_1a47f84f23_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share this prefix, and getKeyPrefix() hands it out, so changing it
	 * changes every action and broadcast name.
	 */
	private static final String PREFIX = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_1a47f84f23.PlaylistManager.";
	// Name of the SharedPreferences file that holds the status
	private static final String STATUS_PREFS = "com.tordator.djfeelinggood.viraltiktok.Audioplayer_1584978104_1a47f84f23.PlaylistManager";
	// Extra keys use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.";
	
	// Actions to request the service to do something
	private static final 
		String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final 	
		String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final 
		String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final 
		String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Extras (key names)
	// Expanding relies on resource ids of arrays of strings for the actual information
	// about the files, their titles, etc, to populate a playlist with.
	private static final 
		String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final 
		String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final 
		String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final 
		String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// For loading, the filename is the file to load; for expanding, it is the
	// file the expanded playlist is saved in. The maximum age tells when a loaded
	// playlist is too old to use.
	private static final 
		String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final 
			String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// After expansion we may also want to save the new playlist to a file.
	private static final 
		String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Filter-able text strings that go out by means of broadcast, when certain
	// actions complete (success, etc). 
	private static final 
		String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final 
		String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final 
		String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final 
		String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final 
		String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// extras for our broadcasts
	private static final 
		String BCEXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final 
		String BCEXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final 
		String BCEXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// The status is also saved under this key in a SharedPreferences file, so that
	// other classes can examine our most recent results.
	private static final 
		String STATUS_KEY = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy() on the main thread reads it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	// The most recent playlist, shared with other classes through static accessors.
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist p) {
		Audioplayer_1584978104_1a47f84f23_PlaylistManager.loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return Audioplayer_1584978104_1a47f84f23_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * These three fields are volatile because the worker thread creates the loader and expander,
	 * and onStartCommand() and onDestroy() cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled; 
	
	// With an intent service, "the class must define a no-argument constructor"
	public Audioplayer_1584978104_1a47f84f23_PlaylistManager() {
		super("Audioplayer_1584978104_1a47f84f23_PlaylistManager");
	}

	/**
	 * Utility, for other classes who want to request the service load, and create the correct Intent
	 * @param context the context the request comes in from, for example the calling activity
	 * @param filenameForFilter the name of the playlist file to load; it is also attached to
	 * the resulting broadcast
	 * @return the preinitialized Intent, to further tweak if necessary then pass in to startService()
	 */
	static Intent createLoadIntent(final Context context, final String filenameForFilter) {
		// 0L means no age limit here, unlike the one-day default applied when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584978104_1a47f84f23_PlaylistManager.class);
		intent.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.EXTRA_FILENAME, filenameForFilter);
		intent.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist on the current thread
	 * @param filename the name of the file to load the data from
	 * @param maxAgeMillis the time, in milliseconds, that a loaded file is okay to use; 0 for no limit
	 * @return loaded playlist object, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loaded = null;
		// Kept in a field rather than a local so that a cancel or onDestroy() can reach a load in
		// progress.
		playlistLoader = new Playlist.PlaylistFileStore();
		try {
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null without setting a status here, so the status stays
			// as the caller left it; a failed one returns null with ERROR_LOADING.
			if(playlistLoader.isCancelled()) 
				loaded = null;
			else if(playlistLoader.hasFailed()) {
				loaded = null;
				this.setStatus(LoadStatus.ERROR_LOADING);
			}
			else {
				// The difference is in milliseconds. Example: now 10,000 and timestamp 4,000
				// give 6,000, which is STALE under a 5,000 limit. A negative value means the
				// file is dated after now.
				long millisStale = now - playlistLoader.timestamp; 
				// Too old, or dated in the future
				if( maxAgeMillis > 0L && (millisStale < 0L || millisStale > maxAgeMillis ) ) {
					loaded = null;
					this.setStatus(LoadStatus.STALE);
				}
				else {
					// FRESH is set and listeners are notified only when there is no limit or
					// the age is within it.
					loaded = playlistLoader.createPlaylist(this); 
					this.setStatus(LoadStatus.FRESH);
					//  Global action -- notify our listeners that a new loaded playlist exists...
					AudioService.onPlaylistLoaded(loaded);
				}
			}
		} 
		catch(FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so this handler must come
			// first to report NOT_FOUND instead of ERROR_LOADING.
			loaded = null;
			this.setStatus(LoadStatus.NOT_FOUND);
		}
		catch(IOException ex) {
			ex.printStackTrace();
			loaded = null;
			this.setStatus(LoadStatus.ERROR_LOADING);
		}
		return loaded;
	}
	
	/**
	 * Reads the most recently saved status of our manager
	 * @param contextWrapper used to open the saved preferences
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	static LoadStatus readStatus(final ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences statusFile = contextWrapper.getSharedPreferences(
				Audioplayer_1584978104_1a47f84f23_PlaylistManager.STATUS_PREFS, MODE_PRIVATE);
		if( (statusFile != null) && statusFile.contains(Audioplayer_1584978104_1a47f84f23_PlaylistManager.STATUS_KEY) ) {
			// A stored name that matches no LoadStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = LoadStatus.valueOf(statusFile.getString(
					Audioplayer_1584978104_1a47f84f23_PlaylistManager.STATUS_KEY, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return PREFIX;
	}
	
	/**
	 * Simple, static status check if our manager is expanding a playlist...
	 * @param contextWrapper used to open the saved preferences
	 * @return true if an expansion is in progress, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}
	
	/**
	 * Simple, static status check if our manager is loading or expanding a playlist...
	 * @param contextWrapper used to open the saved preferences
	 * @return true if a load or expansion is in progress, false otherwise
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper); 
		// EXPANDING counts as loading as well.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Simple, static status check if our manager is saving or expanding a playlist...
	 * @param contextWrapper used to open the saved preferences
	 * @return true if a save or expansion is in progress, false otherwise
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expansion can end in a save.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so nothing may broadcast before onCreate()
		// runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		if( status != LoadStatus.SAVING ) { // Don't wipe out writes already in progress
			// Only a loader that is pending or running is marked cancelled. A finished one is left
			// as it is.
			if( this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) ) {
				this.playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
			}
			
		}
		// The expander is cancelled whatever the current status is.
		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) ) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The field and the preferences file are kept in step, so other classes reading the status see
	 * the same value the service acts on.
	 */
	private void setStatus(final LoadStatus newStatus) {
		status = newStatus;
		putStatus(Audioplayer_1584978104_1a47f84f23_PlaylistManager.STATUS_KEY, newStatus);
	}
	
	private void putStatus(final String key, final LoadStatus status) {
		final SharedPreferences statusFile = this.getSharedPreferences(
				Audioplayer_1584978104_1a47f84f23_PlaylistManager.STATUS_PREFS, MODE_PRIVATE);
		if( statusFile != null ) {
			SharedPreferences.Editor edit = statusFile.edit();
			if( edit != null ) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so a readStatus() call made after this returns
				// sees the new value.
				edit.commit();
			}
		}
	}
	
	private void broadcastSaved(final String filenameForFilter) { // does not even need playlist id
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_FILENAME and BCEXTRA_FILENAME are the same string, so receivers can read the name
		// under either key.
		intent.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.EXTRA_FILENAME, filenameForFilter);
		this.broadcastManager.sendBroadcast(intent);
	}

	// Either filter value may be null
	private void broadcastError(final String filenameForFilter, final String playlistidForFilter) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation apart from a failure.
		intent.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_STATUS, this.status.name());
		if( filenameForFilter != null ) 
			intent.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_FILENAME, filenameForFilter);
		if( playlistidForFilter != null ) 
			intent.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_PLAYLIST_ID, playlistidForFilter);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Save a playlist to a file on the current thread
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save the data in
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename writes nothing and is reported as ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the write so that onDestroy() does not mark the loader
			// cancelled partway through.
			this.setStatus(LoadStatus.SAVING);

			playlistLoader = new Playlist.PlaylistFileStore(playlist);
			try {
				playlistLoader.save(this, filename);
				this.setStatus(LoadStatus.SAVED);
				this.broadcastSaved(filename);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				this.setStatus(LoadStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
		else {
			this.setStatus(LoadStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	
	// Runs on the worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms = 24 × 60 × 60 × 1000, which is one day. This default applies only
				// to intents that were not built by createLoadIntent().
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				this.setStatus(LoadStatus.LOADING);
				if( filename != null && !"".equals(filename) ) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns. A cancel from any source
					// reports CANCELLED_LOADING even if a playlist was read.
					if( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null  && this.playlistExpander.isCancelled()) ) { 
						this.setStatus(LoadStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if( loaded != null ) { 
						// success!
						if(loaded != null) { // paranoia!
							Intent broadcast = new Intent();
							broadcast.setAction(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getLoadedPlaylist() get the new one.
							Audioplayer_1584978104_1a47f84f23_PlaylistManager.loadedPlaylist = loaded;
							broadcast.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_FILENAME, filename);
							broadcast.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_PLAYLIST_ID, loaded.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else { // could not load
						Intent broadcast = new Intent();
						broadcast.setAction(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist() tells receivers why the load failed,
						// for example STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// A missing or empty filename is rejected before any file access.
					this.setStatus(LoadStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if( ACTION_EXPAND.equals(action) ) {
				this.setStatus(LoadStatus.EXPANDING);
				Playlist loaded = getLoadedPlaylist();
				if(loaded != null) {
					// Captured early so that every error broadcast below can still name the
					// playlist.
					final String playlistId = loaded.id;
					// Each resource id defaults to 0, which is never a valid resource id, so
					// getStringArray() would throw Resources.NotFoundException. All four extras
					// are required.
					int filesResource = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResource = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expanded = null;
					if( cancelled ) {
						// user canceled...
						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loaded.id);
						return;
					}
					else {
						Resources resources = this.getResources();
						if(resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
							// load data from resources:
							final String[] files = resources.getStringArray(filesResource);
							final String[] titles = resources.getStringArray(titlesResource);
							final String[] descriptions = resources.getStringArray(descriptionsResource);
							final String[] trackTypes = resources.getStringArray(trackTypesResource);
							// Copy the loaded playlist's settings to the expander
							this.playlistExpander.config = loaded.config;
							this.playlistExpander.options = loaded.options;
							this.playlistExpander.properties = loaded.properties;
							this.playlistExpander.tags = loaded.tags;
							expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) { 
						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if(expanded != null) { 
						this.setStatus(LoadStatus.EXPANDED);
						//  Global action -- notify our listeners that a new loaded playlist exists...
						AudioService.onPlaylistExpanded(expanded);
						Intent broadcast = new Intent();
						broadcast.setAction(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, for the same reason as after a load.
						Audioplayer_1584978104_1a47f84f23_PlaylistManager.loadedPlaylist = expanded;
						broadcast.putExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.BCEXTRA_PLAYLIST_ID, expanded.id);
						this.broadcastManager.sendBroadcast(broadcast);
						if(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
							final String filename = intent.getStringExtra(EXTRA_FILENAME);
							// A null filename passes this check, and savePlaylist() then reports
							// ERROR_SAVING.
							if( !"".equals(filename)) {
								this.savePlaylist(expanded, filename);
							}
						}
					}
					else { // could not expand
						this.setStatus(LoadStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else { // could not expand because no playlist loaded...
					this.setStatus(LoadStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				// SAVING is set before the check for a loaded playlist, so the status is visible
				// even on the error path.
				this.setStatus(LoadStatus.SAVING);
				// save the current playlist, as to the given filename for example
				Playlist playlist = Audioplayer_1584978104_1a47f84f23_PlaylistManager.loadedPlaylist;
				if(playlist != null) {
					final String filename = intent.getStringExtra(Audioplayer_1584978104_1a47f84f23_PlaylistManager.EXTRA_FILENAME);
					// savePlaylist() checks the filename itself.
					this.savePlaylist(playlist, filename);
				}
				else {
					this.setStatus(LoadStatus.ERROR_SAVING);
					this.broadcastError(intent.getStringExtra(
							Audioplayer_1584978104_1a47f84f23_PlaylistManager.EXTRA_FILENAME), 
							null);
				}
			}
			else if( ACTION_CANCEL.equals(action) ) {
				// already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Handles a CANCEL action right away, before queued intents reach the worker thread.
	 * @param intent the intent that started the service
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if( intent != null ) {
			final String action = intent.getAction();
			// This runs on the main thread, so a cancel takes effect while earlier intents are
			// still queued or running.
			if( Audioplayer_1584978104_1a47f84f23_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				this.cancelled = true;
				if( this.playlistLoader != null ) {
					this.playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				}
				if( this.playlistExpander != null ) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, so a CANCEL also reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
