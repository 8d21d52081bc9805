/*
 * Fills the screen's info fields for item when no tag data is read, then shows dialog 2 built
 * afresh. It cancels the pending timeout first so that timeout's toast cannot follow the dialog.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_1a47f84f23_OfflineTrackInfo implements Runnable
{
  final Audioplayer_1584978104_1a47f84f23 activity;
  final AudioItem item;
  
  Audioplayer_1584978104_1a47f84f23_OfflineTrackInfo(Audioplayer_1584978104_1a47f84f23 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run ()		{
    activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		Audioplayer_1584978104_1a47f84f23.cancelTrackInfoTimeout(activity);
		Audioplayer_1584978104_1a47f84f23.removeTrackInfoDialog(activity);
		activity.metaPath = item.path;
		// Title, artist, album and comment are blanked; only the path and description come from
		// the item.
		activity.metaTitle = "";
		activity.metaArtist = "";
		activity.metaAlbum = "";
		activity.metaComment = "";
		activity.metaDescription = item.description;
	  	Audioplayer_1584978104_1a47f84f23.updateTrackInfoText(activity);
		activity.metaDialogShown = true;
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
