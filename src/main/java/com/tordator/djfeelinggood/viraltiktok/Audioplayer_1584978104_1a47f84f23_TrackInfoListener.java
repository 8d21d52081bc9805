/*
 * Ends a long tap's tag read: closes the progress dialog, cancels its timeout, fills the screen's
 * info fields, then shows a freshly built track info dialog.
 */
package com.tordator.djfeelinggood.viraltiktok;

/**
 *	Listener for track info fetch results
 */
final class Audioplayer_1584978104_1a47f84f23_TrackInfoListener implements TrackInfoCallback
{
  final Audioplayer_1584978104_1a47f84f23 activity;
  final AudioItem item;
  
  Audioplayer_1584978104_1a47f84f23_TrackInfoListener(Audioplayer_1584978104_1a47f84f23 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo result)		{
    activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		Audioplayer_1584978104_1a47f84f23.cancelTrackInfoTimeout(activity);
		activity.metaPath = item.path;
		// A null result blanks the tag fields; the description and path still show.
		if (result != null) {
			activity.metaTitle = result.title;
			activity.metaArtist = result.artist;
		    activity.metaAlbum = result.album;
		}
		else {
			activity.metaTitle = "";
			activity.metaArtist = "";
			activity.metaAlbum = "";
		}
		activity.metaComment = "";
		activity.metaDescription = item.description;
	  	Audioplayer_1584978104_1a47f84f23.updateTrackInfoText(activity);
		// Set before showDialog, since onCreateDialog builds no dialog 2 while the flag is false.
		activity.metaDialogShown = true;
		// Removing the cached dialog makes showDialog rebuild it with the new text.
		Audioplayer_1584978104_1a47f84f23.removeTrackInfoDialog(activity);
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
  
}
