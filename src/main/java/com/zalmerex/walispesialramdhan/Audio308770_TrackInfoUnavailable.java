/*
 * Runnable for a failed track info fetch. It closes the progress dialog and shows a long toast,
 * leaving the trackInfo fields and showingTrackInfo as they were.
 */
package com.zalmerex.walispesialramdhan;

import android.widget.Toast;

final class Audio308770_TrackInfoUnavailable implements Runnable {
            final Audio308770 owner;

            Audio308770_TrackInfoUnavailable(Audio308770 owner) {
                this.owner = owner;
            }

            @Override
            public final void run() {
                owner.removeDialog(Audio308770.DIALOG_TRACK_INFO_PROGRESS);
                // The owner activity serves as the toast's context.
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
