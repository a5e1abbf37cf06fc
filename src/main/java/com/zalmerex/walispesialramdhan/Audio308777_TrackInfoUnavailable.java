/*
 * Runnable for a failed track info fetch. It closes dialog 3 and shows a long toast, leaving the
 * trackInfo fields untouched.
 */
package com.zalmerex.walispesialramdhan;

import android.widget.Toast;

final class Audio308777_TrackInfoUnavailable implements Runnable {
	final Audio308777 owner;
	
	Audio308777_TrackInfoUnavailable(Audio308777 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// failed
		owner.removeDialog(3);
		// No dialog replaces dialog 3 on this path; only the toast reports it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
