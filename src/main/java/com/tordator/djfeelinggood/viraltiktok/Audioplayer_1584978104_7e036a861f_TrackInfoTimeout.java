/*
 * Reports that track info could not be read: a long toast after dialog 3 closes. It never opens
 * dialog 2 or sets trackInfoLoaded.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.widget.Toast;

final class Audioplayer_1584978104_7e036a861f_TrackInfoTimeout implements Runnable {
	final Audioplayer_1584978104_7e036a861f owner;
	Audioplayer_1584978104_7e036a861f_TrackInfoTimeout(final Audioplayer_1584978104_7e036a861f activity) {
		owner = activity;
	}
	@Override
	public final void run() {
        // This failure path dismisses dialog 3 and leaves every track field untouched.
        owner.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
