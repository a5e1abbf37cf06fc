/*
 * IcyFetchTask.Listener for one AudioItem. Success hands the item and its TrackInfo to the owner's
 * showTrackInfo. Failure can only write the owner's lastErrorHtml.
 */
package com.zalmerex.walispesialramdhan;

final class Audio308777_StreamInfoListener implements IcyFetchTask.Listener {
	final Audio308777 owner;
	final AudioItem item;
	
	Audio308777_StreamInfoListener(Audio308777 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The item is passed along so the owner can pair the fetched TrackInfo with this track.
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onFailure(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned html in lastErrorHtml; any other failure
		// is dropped without a trace.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastErrorHtml = html;
		}
	}
}
