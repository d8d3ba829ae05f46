package com.lormelin.rayvannynewsongs;

/**
 * Shows the track info dialog using only the item's title and description; artist, album, year and
 * shoutcast are cleared first.
 */
final class Audio351141InfoRunnable implements Runnable {
	final Audio351141 activity;
	final AudioItem item;
	Audio351141InfoRunnable(Audio351141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close the waiting dialog.
		activity.removeDialog(3);
		activity.dismissNotification();
		activity.saveState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFormats();
		activity.showingTrackInfo = true;
		// Show the track info dialog.
		activity.showDialog(2);
	}
}
