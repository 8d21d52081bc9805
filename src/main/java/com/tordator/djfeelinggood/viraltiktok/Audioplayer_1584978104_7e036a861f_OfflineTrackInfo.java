/*
 * Fills the screen's track fields for item when no tag data is read, then shows dialog 2. It
 * closes dialog 3 and cancels the pending timeout first, so that timeout's toast cannot follow
 * dialog 2.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_7e036a861f_OfflineTrackInfo implements Runnable {
	final Audioplayer_1584978104_7e036a861f owner;
	final AudioItem item;
	Audioplayer_1584978104_7e036a861f_OfflineTrackInfo(final Audioplayer_1584978104_7e036a861f activity, final AudioItem item) {
		owner = activity;
		this.item = item;
	}
    @Override
    public final void run() {
        // This fills the same fields as the track-info callback, but leaves the title, artist and
        // album empty.
        owner.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Audioplayer_1584978104_7e036a861f.cancelTrackInfoTimeout(owner);
        // Unlike the tag path, dialog 2 is removed before the fields are set; showDialog(2) below
        // still builds it with the new text.
        Audioplayer_1584978104_7e036a861f.removeTrackInfoDialog(owner);
        owner.trackLocation = item.path;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        // trackName takes the item's title, not its description.
        owner.trackName = item.title;
        Audioplayer_1584978104_7e036a861f.updateTrackInfoText(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
