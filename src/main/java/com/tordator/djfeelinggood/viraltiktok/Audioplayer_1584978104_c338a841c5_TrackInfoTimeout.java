/*
 * Ends a track-info read that got no answer: closes the reading-progress dialog and shows a long
 * toast; the info listeners cancel it once they answer.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.widget.Toast;

final class Audioplayer_1584978104_c338a841c5_TrackInfoTimeout implements Runnable {
    final Audioplayer_1584978104_c338a841c5 activity;

    Audioplayer_1584978104_c338a841c5_TrackInfoTimeout(Audioplayer_1584978104_c338a841c5 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
