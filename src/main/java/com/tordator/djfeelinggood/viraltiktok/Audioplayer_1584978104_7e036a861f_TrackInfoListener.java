/*
 * Fills in an owning player's track fields when track info for one item arrives, then swaps the
 * reading dialog for the track info dialog.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_7e036a861f_TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1584978104_7e036a861f owner;
	final AudioItem item;
	Audioplayer_1584978104_7e036a861f_TrackInfoListener(final Audioplayer_1584978104_7e036a861f audioActivity, final AudioItem item) {
		owner = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    	owner.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
    	Audioplayer_1584978104_7e036a861f.cancelTrackInfoTimeout(owner);
		owner.trackLocation = item.path;
    	// A null result still completes the update: title, artist and album become empty strings,
    	// so values from an earlier track are not left showing.
    	if(trackInfo != null) {
    		owner.trackTitle = trackInfo.title;
    		owner.trackArtist = trackInfo.artist;
    		owner.trackAlbum = trackInfo.album;
    	}
    	else {
    		owner.trackTitle = "";
    		owner.trackArtist = "";
    		owner.trackAlbum = "";
    	}
		owner.trackComment = "";
		// The display name comes from the item's title, not from the fetched info.
		owner.trackName = item.title;
		Audioplayer_1584978104_7e036a861f.updateTrackInfoText(owner);
		// Set only after the text has been updated, so the flag never marks fields that are not
		// yet shown.
		owner.trackInfoLoaded = true;
		Audioplayer_1584978104_7e036a861f.removeTrackInfoDialog(owner);
		owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
