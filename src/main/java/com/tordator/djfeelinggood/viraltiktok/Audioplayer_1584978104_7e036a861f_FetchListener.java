/*
 * Passes media fetch callbacks for one audio item back to its owning player. A result goes with
 * the item to playFetchedTrack, and a status report with modifier -3 or -1 stores the reported
 * filename in the owner's lastFilename field.
 */
package com.tordator.djfeelinggood.viraltiktok;

final class Audioplayer_1584978104_7e036a861f_FetchListener
    implements MediaFetcher.Listener {
	final Audioplayer_1584978104_7e036a861f owner;
	final AudioItem item;
	Audioplayer_1584978104_7e036a861f_FetchListener(final Audioplayer_1584978104_7e036a861f audioActivity,
			final AudioItem item) {
		owner = audioActivity;
		this.item = item;
	}
	
    @Override
    public final void onResult(final MediaResult result) {
    	// The owner and item fixed at construction are passed on unchanged, so each listener
    	// serves exactly one item.
    	Audioplayer_1584978104_7e036a861f.playFetchedTrack(owner, item, result);
    }

    @Override
    public final void onStatus(final String filename, final int modifier) {
        // Modifier values -3 and -1 both record the filename. All other values are ignored.
        if (modifier == -3) {
            owner.lastFilename = filename;
        } else if (modifier == -1) {
            owner.lastFilename = filename;
        }
    }
}
