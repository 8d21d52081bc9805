package com.tordator.djfeelinggood.viraltiktok;

import android.widget.Toast;

final class Audioplayer_1584978104_c338a841c5$19 implements Runnable {
    final Audioplayer_1584978104_c338a841c5 this$0;

    Audioplayer_1584978104_c338a841c5$19(Audioplayer_1584978104_c338a841c5 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast; the info fields and trackInfoReady stay
        // unchanged.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
