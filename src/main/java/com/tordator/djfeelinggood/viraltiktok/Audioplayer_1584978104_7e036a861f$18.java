package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_7e036a861f$18 implements Runnable {
	final Audioplayer_1584978104_7e036a861f owner;
	final AudioItem item;
	Audioplayer_1584978104_7e036a861f$18(final Audioplayer_1584978104_7e036a861f activity, final AudioItem item) {
		owner = activity;
		this.item = item;
	}
    @Override
    public final void run() {
        // This fills the same fields as the track-info callback, but leaves the title, artist and
        // album empty.
        owner.removeDialog(3);
        Audioplayer_1584978104_7e036a861f.access$5300(owner);
        Audioplayer_1584978104_7e036a861f.access$5500(owner);
        owner.trackLocation = item.path;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackName = item.title;
        Audioplayer_1584978104_7e036a861f.access$5100(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
