package com.tordator.djfeelinggood.viraltiktok;

import android.content.Intent;

/**
 * Player screen: the tracks of its playlist in a grid; a tap plays a track, a long tap shows its
 * tags. The shared screen code is in AudioplayerActivity.
 */
public class Audioplayer_1584978104_7e036a861f extends AudioplayerActivity {

    // set by its FetchListener, TrackInfoListener and OfflineTrackInfo
    String lastFilename;
    String trackLocation;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackName;
    boolean trackInfoLoaded;

    /** Plays the fetched file, or shows why it could not be fetched. */
    static void playFetchedTrack(Audioplayer_1584978104_7e036a861f screen, AudioItem item, MediaResult result) {
        screen.playOrTell(result);
    }

    /** Builds dialog 2's text from the info fields. */
    static void updateTrackInfoText(Audioplayer_1584978104_7e036a861f screen) {
        screen.setInfoText(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackComment,
                screen.trackName, screen.trackLocation);
    }

    /** Cancels the pending TrackInfoTimeout. */
    static void cancelTrackInfoTimeout(Audioplayer_1584978104_7e036a861f screen) {
        screen.cancelInfoTimeout();
    }

    /** Removes dialog 2, so that showDialog(2) builds it afresh. */
    static void removeTrackInfoDialog(Audioplayer_1584978104_7e036a861f screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1584978104_7e036a861f_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1584978104_7e036a861f_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String playlistFileName) {
        return Audioplayer_1584978104_7e036a861f_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584978104_7e036a861f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584978104_7e036a861f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoLoaded;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoLoaded = shown;
    }

    @Override
    MediaFetcher.Listener createFetchListener(AudioItem item) {
        return new Audioplayer_1584978104_7e036a861f_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1584978104_7e036a861f_TrackInfoListener(this, item);
    }

    @Override
    Runnable createOfflineRunnable(AudioItem item) {
        return new Audioplayer_1584978104_7e036a861f_OfflineTrackInfo(this, item);
    }

    @Override
    Runnable createTimeoutRunnable() {
        return new Audioplayer_1584978104_7e036a861f_TrackInfoTimeout(this);
    }
}
