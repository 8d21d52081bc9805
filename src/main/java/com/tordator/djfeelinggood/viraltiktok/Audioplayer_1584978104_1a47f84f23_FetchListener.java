/*
 * Hands one track's fetch back to its player screen: some status reports record the path, and the
 * result is played or its error shown.
 */
package com.tordator.djfeelinggood.viraltiktok;

/**
 * Passes the fetch outcome for item back to the activity.
 */
final class Audioplayer_1584978104_1a47f84f23_FetchListener implements MediaFetcher.Listener
{
  final Audioplayer_1584978104_1a47f84f23 activity;
  final AudioItem item;
  
  Audioplayer_1584978104_1a47f84f23_FetchListener(Audioplayer_1584978104_1a47f84f23 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus (String path, int modifier)		{
		// Only modifiers -3 and -1 store the path; every other status is ignored.
		if ((modifier == -3) || (modifier == -1)) {
			activity.lastPath = path;
		}
  }
	
  @Override
  public final void onResult (MediaResult res)		{
		Audioplayer_1584978104_1a47f84f23.playFetchedTrack(activity, item, res);
  }
  
}
