/*
 * Runnable for a failed track info fetch. It closes PROGRESS_DIALOG and shows a long toast,
 * leaving the trackInfo fields untouched.
 */
package com.zalmerex.walispesialramdhan;

import android.widget.Toast;

final class Audio308789_TrackInfoUnavailable implements Runnable {
	final Audio308789 owner;
	
	Audio308789_TrackInfoUnavailable(Audio308789 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// failed
		owner.removeDialog(Audio308789.PROGRESS_DIALOG);
		// No dialog replaces dialog 3 on this path; only the toast reports it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
