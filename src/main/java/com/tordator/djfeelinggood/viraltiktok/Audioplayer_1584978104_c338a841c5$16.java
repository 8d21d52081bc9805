package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_c338a841c5$16 implements MediaFetcher.Listener {
    final Audioplayer_1584978104_c338a841c5 this$0;
    final AudioItem val$item;

    Audioplayer_1584978104_c338a841c5$16(Audioplayer_1584978104_c338a841c5 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onResult(MediaResult result) {
        // Passes the result on together with the item captured when this listener was made.
        Audioplayer_1584978104_c338a841c5.access$3300(this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message; other errors are dropped.
        if (code == -3 || code == -1) {
            this$0.lastErrorMessage = message;
        }
    }
}
