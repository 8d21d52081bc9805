/*
 * Turns one track's read tags into the info dialog: closes the reading-progress dialog, stops the
 * timeout, fills the screen's info fields and shows dialog 2 rebuilt.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_c338a841c5_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1584978104_c338a841c5 activity;
    final AudioItem item;

    Audioplayer_1584978104_c338a841c5_TrackInfoListener(Audioplayer_1584978104_c338a841c5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Audioplayer_1584978104_c338a841c5.cancelTrackInfoTimeout(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo gives empty artist, album and genre, and the dialog still opens with
        // title and path.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is never taken from TrackInfo, so it is always empty here.
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1584978104_c338a841c5.updateTrackInfoText(activity);
        activity.trackInfoReady = true;
        Audioplayer_1584978104_c338a841c5.removeTrackInfoDialog(activity);
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
