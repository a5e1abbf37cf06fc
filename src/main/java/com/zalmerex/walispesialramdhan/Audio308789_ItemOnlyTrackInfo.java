/*
 * Runnable for the item-only path. It closes PROGRESS_DIALOG, clears and updates the owner's track
 * info state, fills the shared trackInfo fields from the AudioItem with artist, album, year and
 * shoutcast blank, and opens TRACK_INFO_DIALOG.
 */
package com.zalmerex.walispesialramdhan;

final class Audio308789_ItemOnlyTrackInfo implements Runnable {
	final Audio308789 owner;
	final AudioItem item;
	
	Audio308789_ItemOnlyTrackInfo(Audio308789 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item =item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. Here updateTrackInfoState runs right after
	 * clearing, before any field is filled or showingTrackInfo is set.
	 */
	@Override
	public final void run() {
		// failed
		owner.removeDialog(Audio308789.PROGRESS_DIALOG);
		owner.clearTrackInfoState();
		owner.updateTrackInfoState();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed before showingTrackInfo is set and TRACK_INFO_DIALOG opens, so
		// the dialog shows the item's values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio308789.TRACK_INFO_DIALOG);
	}
}
