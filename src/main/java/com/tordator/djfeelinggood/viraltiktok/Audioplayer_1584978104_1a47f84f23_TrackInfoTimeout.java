/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info text. The info fields
 * and metaDialogShown stay as they were, so dialog 2 is not opened.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.widget.Toast;

/**
 * Display temporary "can't get info" status
 */
final class Audioplayer_1584978104_1a47f84f23_TrackInfoTimeout implements Runnable
{
  final Audioplayer_1584978104_1a47f84f23 activity;
  
  Audioplayer_1584978104_1a47f84f23_TrackInfoTimeout(Audioplayer_1584978104_1a47f84f23 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()		{
	    activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
