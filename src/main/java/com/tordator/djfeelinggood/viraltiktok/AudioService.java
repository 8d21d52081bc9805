/*
 * Plays one track file at a time. Each ACTION_PLAY start command drops any current player and
 * plays the path extra through a new MediaPlayer, and completion releases the player and stops the
 * service. Playlist managers also report their latest playlist into a volatile static field from
 * their worker threads.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a track file with MediaPlayer when started with ACTION_PLAY and the file's path.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "AudioService";

    static final String ACTION_PLAY = "com.tordator.djfeelinggood.viraltiktok.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.tordator.djfeelinggood.viraltiktok.extra.PATH";

    /** the playlist the tracks are played from, as the playlist managers last told it */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static Intent createPlayIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_PATH, path);
        return intent;
    }

    /** called on a playlist manager's worker thread */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** called on a playlist manager's worker thread */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions are ignored, though the service stays started.
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // If the process is killed, the system does not restart the service to resume playback.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // Releasing first means a new tap stops the current track instead of playing over it.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            // prepare() blocks the main thread, where onStartCommand runs, until the source is
            // ready.
            player.prepare();
            player.start();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to play " + path, ex);
            // Leaves player null so later release calls do nothing.
            releasePlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
