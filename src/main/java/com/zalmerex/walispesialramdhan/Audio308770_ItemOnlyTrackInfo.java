/*
 * Runnable for the path where only the AudioItem's own fields are known. It closes the progress
 * dialog and its view, clears the owner's track info state, then fills the shared trackInfo
 * fields. After that it refreshes the views, sets showingTrackInfo and opens the browser dialog.
 */
package com.zalmerex.walispesialramdhan;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio308770_ItemOnlyTrackInfo implements Runnable {
            final Audio308770 owner;
            final AudioItem audioItem;

            Audio308770_ItemOnlyTrackInfo(Audio308770 owner, AudioItem audioItem) {
                this.owner = owner;
                this.audioItem = audioItem;
            }

            @Override
            public final void run() {
                // The progress dialog and its inline view are both removed, so only the track info
                // dialog is left on screen.
                owner.removeDialog(Audio308770.DIALOG_TRACK_INFO_PROGRESS);
                owner.hideTrackInfoProgress();
                // The state is cleared before the fields are filled. Clearing it later could
                // discard them.
                owner.clearTrackInfoState();
                owner.trackInfoTitle = audioItem.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = audioItem.description;
                // The views are refreshed before showingTrackInfo is set and the dialog opens, so
                // the dialog shows these values.
                owner.refreshTrackInfoViews();
                owner.showingTrackInfo = true;
                owner.showDialog(Audio308770.DIALOG_TRACK_INFO_BROWSER);
            }
        }
