package com.lormelin.rayvannynewsongs;

import android.widget.Toast;

/**
 * Closes the waiting dialog and reports in a long toast that track info could not be fetched.
 */
final class Audio351141ToastRunnable implements Runnable {
	final Audio351141 activity;
	Audio351141ToastRunnable(Audio351141 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Close the waiting dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
