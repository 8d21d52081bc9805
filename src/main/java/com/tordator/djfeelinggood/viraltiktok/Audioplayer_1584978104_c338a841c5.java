package com.tordator.djfeelinggood.viraltiktok;

import android.content.Intent;

/**
 * Player screen: the tracks of its playlist in a grid; a tap plays a track, a long tap shows its
 * tags. The shared screen code is in AudioplayerActivity.
 */
public class Audioplayer_1584978104_c338a841c5 extends AudioplayerActivity {

    // set by its FetchListener, TrackInfoListener and OfflineTrackInfo
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    /** Plays the fetched file, or shows why it could not be fetched. */
    static void playFetchedTrack(Audioplayer_1584978104_c338a841c5 screen, AudioItem item, MediaResult result) {
        screen.playOrTell(result);
    }

    /** Builds dialog 2's text from the info fields. */
    static void updateTrackInfoText(Audioplayer_1584978104_c338a841c5 screen) {
        screen.setInfoText(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre,
                screen.infoComment, screen.infoPath);
    }

    /** Cancels the pending TrackInfoTimeout. */
    static void cancelTrackInfoTimeout(Audioplayer_1584978104_c338a841c5 screen) {
        screen.cancelInfoTimeout();
    }

    /** Removes dialog 2, so that showDialog(2) builds it afresh. */
    static void removeTrackInfoDialog(Audioplayer_1584978104_c338a841c5 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1584978104_c338a841c5_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1584978104_c338a841c5_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String playlistFileName) {
        return Audioplayer_1584978104_c338a841c5_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584978104_c338a841c5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584978104_c338a841c5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoReady;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoReady = shown;
    }

    @Override
    MediaFetcher.Listener createFetchListener(AudioItem item) {
        return new Audioplayer_1584978104_c338a841c5_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1584978104_c338a841c5_TrackInfoListener(this, item);
    }

    @Override
    Runnable createOfflineRunnable(AudioItem item) {
        return new Audioplayer_1584978104_c338a841c5_OfflineTrackInfo(this, item);
    }

    @Override
    Runnable createTimeoutRunnable() {
        return new Audioplayer_1584978104_c338a841c5_TrackInfoTimeout(this);
    }
}
