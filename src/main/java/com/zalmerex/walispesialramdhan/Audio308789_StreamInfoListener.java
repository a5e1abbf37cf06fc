/*
 * IcyFetchTask.Listener for one AudioItem. Success hands the item and TrackInfo to the owner's
 * loadTrackInfo. Failure can only write the owner's lastTrackInfoHtml.
 */
package com.zalmerex.walispesialramdhan;

final class Audio308789_StreamInfoListener implements IcyFetchTask.Listener {
	final Audio308789 owner;
	final AudioItem item;
	
	Audio308789_StreamInfoListener(Audio308789 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// This owner takes the result through loadTrackInfo, where the other screens use
		// showTrackInfo.
		owner.loadTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onFailure(String html, int statusCode) {
		// Only status codes -3 and -1 keep the html in lastTrackInfoHtml; any other failure is
		// ignored silently.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastTrackInfoHtml = html;
		}
		
	}
}
