package com.tordator.djfeelinggood.viraltiktok;

import android.content.Intent;

/**
 * Player screen: the tracks of its playlist in a grid; a tap plays a track, a long tap shows its
 * tags. The shared screen code is in AudioplayerActivity.
 */
public class Audioplayer_1584978104_1a47f84f23 extends AudioplayerActivity {

    // set by its FetchListener, TrackInfoListener and OfflineTrackInfo
    String lastPath;
    String metaPath;
    String metaTitle;
    String metaArtist;
    String metaAlbum;
    String metaComment;
    String metaDescription;
    boolean metaDialogShown;

    /** Plays the fetched file, or shows why it could not be fetched. */
    static void playFetchedTrack(Audioplayer_1584978104_1a47f84f23 screen, AudioItem item, MediaResult result) {
        screen.playOrTell(result);
    }

    /** Builds dialog 2's text from the info fields. */
    static void updateTrackInfoText(Audioplayer_1584978104_1a47f84f23 screen) {
        screen.setInfoText(screen.metaTitle, screen.metaArtist, screen.metaAlbum, screen.metaComment,
                screen.metaDescription, screen.metaPath);
    }

    /** Cancels the pending TrackInfoTimeout. */
    static void cancelTrackInfoTimeout(Audioplayer_1584978104_1a47f84f23 screen) {
        screen.cancelInfoTimeout();
    }

    /** Removes dialog 2, so that showDialog(2) builds it afresh. */
    static void removeTrackInfoDialog(Audioplayer_1584978104_1a47f84f23 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1584978104_1a47f84f23_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1584978104_1a47f84f23_PlaylistManager.getKeyPrefix();
    }

    @Override
    Intent createLoadIntent(String playlistFileName) {
        return Audioplayer_1584978104_1a47f84f23_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584978104_1a47f84f23_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584978104_1a47f84f23_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoShown() {
        return metaDialogShown;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        metaDialogShown = shown;
    }

    @Override
    MediaFetcher.Listener createFetchListener(AudioItem item) {
        return new Audioplayer_1584978104_1a47f84f23_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1584978104_1a47f84f23_TrackInfoListener(this, item);
    }

    @Override
    Runnable createOfflineRunnable(AudioItem item) {
        return new Audioplayer_1584978104_1a47f84f23_OfflineTrackInfo(this, item);
    }

    @Override
    Runnable createTimeoutRunnable() {
        return new Audioplayer_1584978104_1a47f84f23_TrackInfoTimeout(this);
    }
}
