/*
 * Shows a track's info without reading its tags: title and path come from the item, every other
 * field is empty, and this dialog replaces the reading-progress one.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_c338a841c5_OfflineTrackInfo implements Runnable {
    final Audioplayer_1584978104_c338a841c5 activity;
    final AudioItem item;

    Audioplayer_1584978104_c338a841c5_OfflineTrackInfo(Audioplayer_1584978104_c338a841c5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        // Cancelling the timeout keeps its failure toast from appearing after this info.
        Audioplayer_1584978104_c338a841c5.cancelTrackInfoTimeout(activity);
        // Removed so that showDialog below builds it afresh with the new text.
        Audioplayer_1584978104_c338a841c5.removeTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1584978104_c338a841c5.updateTrackInfoText(activity);
        activity.trackInfoReady = true;
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
