package com.lormelin.rayvannynewsongs;

/**
 * Fills the activity's track-info fields from one item and its lookup result, then shows the
 * dialog.
 */
final class Audio351141InfoCallback implements TrackInfoCallback {
	final Audio351141 activity;
	final AudioItem item;
	Audio351141InfoCallback(Audio351141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Close the waiting dialog.
		activity.removeDialog(3);
		activity.dismissNotification();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			// Got a good TrackInfo instance, populate the rest of the fields
			// from it.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFormats();
		activity.showingTrackInfo = true;
		activity.saveState();
		// Show the track info dialog.
		activity.showDialog(2);
	}
}
