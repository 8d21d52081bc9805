package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_c338a841c5$18 implements Runnable {
    final Audioplayer_1584978104_c338a841c5 this$0;
    final AudioItem val$item;

    Audioplayer_1584978104_c338a841c5$18(Audioplayer_1584978104_c338a841c5 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback but leaves artist, album, genre and
        // comment empty; title and path come from the item.
        this$0.removeDialog(3);
        Audioplayer_1584978104_c338a841c5.access$5300(this$0);
        Audioplayer_1584978104_c338a841c5.access$5500(this$0);
        this$0.infoTitle = this.val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = this.val$item.path;
        Audioplayer_1584978104_c338a841c5.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
