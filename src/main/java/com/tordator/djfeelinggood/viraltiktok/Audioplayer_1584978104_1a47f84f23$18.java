package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_1a47f84f23$18 implements Runnable
{
  final Audioplayer_1584978104_1a47f84f23 this$0;
  final AudioItem val$item;
  
  Audioplayer_1584978104_1a47f84f23$18(Audioplayer_1584978104_1a47f84f23 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run ()		{
    this$0.removeDialog(3);
		Audioplayer_1584978104_1a47f84f23.access$5300(this$0);
		Audioplayer_1584978104_1a47f84f23.access$5500(this$0);
		this$0.metaPath = val$item.path;
		this$0.metaTitle = "";
		this$0.metaArtist = "";
		this$0.metaAlbum = "";
		this$0.metaComment = "";
		this$0.metaDescription = val$item.description;
	  	Audioplayer_1584978104_1a47f84f23.access$5100(this$0);
		this$0.metaDialogShown = true;
		this$0.showDialog(2);
  }
}
