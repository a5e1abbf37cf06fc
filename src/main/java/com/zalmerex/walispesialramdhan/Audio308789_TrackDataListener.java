/*
 * TrackDataCallback for one AudioItem. It closes PROGRESS_DIALOG, clears the owner's track info
 * state, fills the shared trackInfo fields from the item and any metadata, and opens
 * TRACK_INFO_DIALOG.
 */
package com.zalmerex.walispesialramdhan;

final class Audio308789_TrackDataListener implements TrackDataCallback {
	
	final Audio308789 owner;
	final AudioItem item;
	
	Audio308789_TrackDataListener(Audio308789 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * A null trackData blanks artist, album and year, but title and description always come from
	 * item. updateTrackInfoState runs only after showingTrackInfo is true and before dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackData(TrackData trackData) {
		// retrieved ok
		owner.removeDialog(Audio308789.PROGRESS_DIALOG);
		// Clearing comes before any field is written, so the values set below are the ones that
		// stay.
		owner.clearTrackInfoState();
		
		owner.trackInfoTitle = item.title;
		if (trackData != null) {
			owner.trackInfoArtist = trackData.artist;
			owner.trackInfoAlbum = trackData.album;
			owner.trackInfoYear = trackData.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed before showingTrackInfo is set, so TRACK_INFO_DIALOG opens with
		// these values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoState();
		owner.showDialog(Audio308789.TRACK_INFO_DIALOG);
	}
}
