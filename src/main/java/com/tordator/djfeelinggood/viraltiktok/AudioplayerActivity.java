package com.tordator.djfeelinggood.viraltiktok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen code the player screens share: a grid of the playlist's tracks, a tap plays a
 * track, a long tap shows its tags. Each screen supplies its playlist manager, its flag and
 * listeners, and the text of dialog 2.
 */
public abstract class AudioplayerActivity extends Activity {

    /** Dialog 2: the track info. */
    static final int DIALOG_TRACK_INFO = 2;
    /** Dialog 3: reading the track info. */
    static final int DIALOG_READING_TRACK_INFO = 3;
    /** How long reading the track info may take before the screen's TrackInfoTimeout runs. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;
    /** Columns of the track grid. */
    static final int SPAN_COUNT = 2;

    private static final String EXTRA_PREFIX = "com.tordator.djfeelinggood.viraltiktok.PlaylistManager.extra.";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private Runnable pendingTimeout;
    /** Dialog 2's text, set by the screen's updateTrackInfoText. */
    String infoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // first start: expand the built-in playlist and save it
                setCurrentPlaylist(new Playlist(AudioplayerActivity.this.getClass().getSimpleName(), getString(R.string.app_name)));
                final Intent expand = new Intent(getManagerPrefix() + "action.EXPAND", null, AudioplayerActivity.this, getManagerClass());
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFileName());
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                adapter.setTracks(getCurrentPlaylist().tracks);
            }
        }
    };

    /** @return the class of the screen's playlist manager */
    abstract Class<?> getManagerClass();

    /** @return the prefix of the screen's playlist manager's actions and broadcasts */
    abstract String getManagerPrefix();

    /** @return the manager's load intent for the given playlist file */
    abstract Intent createLoadIntent(String playlistFileName);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** @return the flag that lets dialog 2 be built */
    abstract boolean isTrackInfoShown();

    abstract void setTrackInfoShown(boolean shown);

    /** @return the screen's FetchListener for item */
    abstract MediaFetcher.Listener createFetchListener(AudioItem item);

    /** @return the screen's TrackInfoListener for item */
    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** @return the screen's OfflineTrackInfo for item */
    abstract Runnable createOfflineRunnable(AudioItem item);

    /** @return the screen's TrackInfoTimeout */
    abstract Runnable createTimeoutRunnable();

    /** @return the screen's playlist file */
    String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    /** @return the screen's audio cache file */
    String getCacheFileName() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // built in code: inflating a RecyclerView needs the support library's own R classes
        final RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        grid.setAdapter(adapter);
        setContentView(grid);

        final IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * A tap: fetches the track through the audio cache; the screen's FetchListener gets the outcome.
     */
    void onTrackClick(AudioItem item) {
        new MediaFetcher(this, getCacheFileName(), item, createFetchListener(item)).fetch();
    }

    /**
     * A long tap: shows dialog 3 and the timeout, then reads the tags (TrackInfoListener), or
     * posts OfflineTrackInfo when offline.
     */
    void onTrackLongClick(AudioItem item) {
        showDialog(DIALOG_READING_TRACK_INFO);
        pendingTimeout = createTimeoutRunnable();
        handler.postDelayed(pendingTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        if (NetworkUtils.isConnected()) {
            TrackInfo.read(item.path, createTrackInfoCallback(item));
        } else {
            handler.post(createOfflineRunnable(item));
        }
    }

    /**
     * Plays a fetched track through AudioService, or shows why it could not be fetched.
     */
    void playOrTell(MediaResult result) {
        if (result.path != null) {
            startService(AudioService.createPlayIntent(this, result.path));
        } else {
            Toast.makeText(this, result.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets dialog 2's text: the non-empty fields, one per line.
     */
    void setInfoText(String... fields) {
        final StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        infoText = text.toString();
    }

    /**
     * Cancels the pending TrackInfoTimeout of a track info read.
     */
    void cancelInfoTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!isTrackInfoShown()) {
                    return null;
                }
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setMessage(infoText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        setTrackInfoShown(false);
                    }
                });
                return dialog;
            case DIALOG_READING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.reading_track_info));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The grid's items: a TextView per track showing its title.
     */
    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        void setTracks(List<AudioItem> newTracks) {
            tracks.clear();
            tracks.addAll(newTracks);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private AudioItem item;

        TrackHolder(TextView view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            ((TextView) itemView).setText(item.title);
        }

        @Override
        public void onClick(View view) {
            onTrackClick(item);
        }

        @Override
        public boolean onLongClick(View view) {
            onTrackLongClick(item);
            return true;
        }
    }
}
