package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_7e036a861f$17 implements TrackInfoCallback {
	final Audioplayer_1584978104_7e036a861f owner;
	final AudioItem item;
	Audioplayer_1584978104_7e036a861f$17(final Audioplayer_1584978104_7e036a861f audioActivity, final AudioItem item) {
		owner = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    	// Dialog 3 is dismissed before the track fields are filled.
    	owner.removeDialog(3);
    	Audioplayer_1584978104_7e036a861f.access$5300(owner);
		owner.trackLocation = item.path;
    	// With no track info, the fields are blanked so that dialog 2 does not show values left
    	// from a previous track.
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
		owner.trackName = item.title;
		Audioplayer_1584978104_7e036a861f.access$5100(owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1584978104_7e036a861f.access$5500(owner);
		// Dialog 2 is shown only after every track field and the loaded flag are set.
		owner.showDialog(2);
	}
}
