package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_c338a841c5$17 implements TrackInfoCallback {
    final Audioplayer_1584978104_c338a841c5 this$0;
    final AudioItem val$item;

    Audioplayer_1584978104_c338a841c5$17(Audioplayer_1584978104_c338a841c5 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1584978104_c338a841c5.access$5300(this$0);
        this$0.infoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and genre empty; title and path always come from
        // the captured item.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = this.val$item.path;
        Audioplayer_1584978104_c338a841c5.access$5100(this$0);
        // Set before showDialog(2) so the dialog finds the fields ready.
        this$0.trackInfoReady = true;
        Audioplayer_1584978104_c338a841c5.access$5500(this$0);
        this$0.showDialog(2);
    }
}
