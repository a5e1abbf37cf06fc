/*
 * Implements IcyFetchTask.Listener for one AudioItem. A successful fetch passes the item and its
 * TrackInfo to the owner's showTrackInfo. A failure writes the owner's lastBadHtml only for some
 * error codes and does nothing for the rest.
 */
package com.zalmerex.walispesialramdhan;

/**
 * Routes the fetch results for one audioItem back to its owner.
 */
final class Audio308770_StreamInfoListener implements IcyFetchTask.Listener {
            final Audio308770 owner;
            final AudioItem audioItem;

            Audio308770_StreamInfoListener(Audio308770 owner, AudioItem audioItem) {
                this.owner = owner;
                this.audioItem = audioItem;
            }

            @Override
            public final void onTrackInfo(TrackInfo trackinfo) {
                // The item is passed along so the owner can pair the fetched TrackInfo with this
                // track's own title and description.
                owner.showTrackInfo(audioItem, trackinfo);
            }

            @Override
            public final void onFailure(String response, int errorCode) {
                // The response text is kept only for error codes -3 and -1. All other codes are
                // dropped silently.
                if (errorCode == -3 || errorCode == -1) {
                    owner.lastBadHtml = response;
                }
            }
        }
