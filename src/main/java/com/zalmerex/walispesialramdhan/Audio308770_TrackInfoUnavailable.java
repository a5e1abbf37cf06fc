package com.zalmerex.walispesialramdhan;

import android.widget.Toast;

final class Audio308770_TrackInfoUnavailable implements Runnable {
            final Audio308770 owner;

            Audio308770_TrackInfoUnavailable(Audio308770 owner) {
                this.owner = owner;
            }

            @Override
            public final void run() {
                owner.removeDialog(3);
                // The duration argument 1 equals Toast.LENGTH_LONG.
                Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
            }
        }
