package com.tordator.djfeelinggood.viraltiktok;

/**
 *	Listener for track info fetch results
 */
final class Audioplayer_1584978104_1a47f84f23$17 implements TrackInfoCallback
{
  final Audioplayer_1584978104_1a47f84f23 this$0;
  final AudioItem val$item;
  
  Audioplayer_1584978104_1a47f84f23$17(Audioplayer_1584978104_1a47f84f23 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Tag fields come from the result, or are blanked when it is null. The comment is always
   * blanked, and the description always comes from the item.
   */
  @Override
  public final void onTrackInfo (TrackInfo result)		{
    this$0.removeDialog(3);
		Audioplayer_1584978104_1a47f84f23.access$5300(this$0);
		this$0.metaPath = val$item.path;
		if (result != null) {
			this$0.metaTitle = result.title;
			this$0.metaArtist = result.artist;
		    this$0.metaAlbum = result.album;
		}
		else {
			this$0.metaTitle = "";
			this$0.metaArtist = "";
			this$0.metaAlbum = "";
		}
		this$0.metaComment = "";
		this$0.metaDescription = val$item.description;
	  	Audioplayer_1584978104_1a47f84f23.access$5100(this$0);
		// Set before showDialog(2), the same as in the no-info path.
		this$0.metaDialogShown = true;
		Audioplayer_1584978104_1a47f84f23.access$5500(this$0);
		this$0.showDialog(2);
  }
  
}
