package com.tordator.djfeelinggood.viraltiktok;

import android.widget.Toast;

/**
 * Display temporary "can't get info" status
 */
final class Audioplayer_1584978104_1a47f84f23$19 implements Runnable
{
  final Audioplayer_1584978104_1a47f84f23 this$0;
  
  Audioplayer_1584978104_1a47f84f23$19(Audioplayer_1584978104_1a47f84f23 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()		{
	    this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
