/*
 * TrackDataCallback for one AudioItem. It closes the progress dialog, fills the owner's shared
 * trackInfo fields with the item's title and description plus any returned artist, album and year,
 * and opens the browser dialog.
 */
package com.zalmerex.walispesialramdhan;

/**
 * Each instance belongs to one AudioItem, whose title and description are used whatever metadata
 * arrives.
 */
final class Audio308770_TrackDataListener implements TrackDataCallback {
            final Audio308770 owner;
            final AudioItem audioItem;

            Audio308770_TrackDataListener(Audio308770 owner, AudioItem audioItem) {
                this.owner = owner;
                this.audioItem = audioItem;
            }

            @Override
            public final void onTrackData(TrackData trackmetadata) {
                // Artist, album and year are reset first, so a null metadata result shows empty
                // strings instead of values from a previous track.
                owner.removeDialog(Audio308770.DIALOG_TRACK_INFO_PROGRESS);
                owner.hideTrackInfoProgress();
                // The title comes from the item, never from the metadata.
                owner.trackInfoTitle = audioItem.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                if (trackmetadata != null) {
                    owner.trackInfoArtist = trackmetadata.artist;
                    owner.trackInfoAlbum = trackmetadata.album;
                    owner.trackInfoYear = trackmetadata.year;
                }
                // Shoutcast is always blank on this path.
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = audioItem.description;
                // The views are refreshed before dialog 2 is shown, so it opens with these values.
                owner.refreshTrackInfoViews();
                owner.showingTrackInfo = true;
                // On this path clearTrackInfoState runs after the fields and showingTrackInfo are
                // set, just before the dialog opens. The item-only path clears before filling.
                owner.clearTrackInfoState();
                owner.showDialog(Audio308770.DIALOG_TRACK_INFO_BROWSER);
            }
        }
