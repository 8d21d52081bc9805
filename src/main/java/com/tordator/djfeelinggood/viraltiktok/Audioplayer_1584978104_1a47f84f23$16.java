package com.tordator.djfeelinggood.viraltiktok;

/**
 * Passes the fetch outcome for val$item back to the activity.
 */
final class Audioplayer_1584978104_1a47f84f23$16 implements MediaFetcher.Listener
{
  final Audioplayer_1584978104_1a47f84f23 this$0;
  final AudioItem val$item;
  
  Audioplayer_1584978104_1a47f84f23$16(Audioplayer_1584978104_1a47f84f23 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onStatus (String path, int modifier)		{
		// The path is recorded only for these two modifier values. All other status updates are
		// ignored.
		if ((modifier == -3) || (modifier == -1)) {
			this$0.lastPath = path;
		}
  }
	
  @Override
  public final void onResult (MediaResult res)		{
		Audioplayer_1584978104_1a47f84f23.access$3300(this$0, val$item, res);
  }
  
}
