package com.lormelin.rayvannynewsongs;

/**
 * Passes metadata for one item to the activity and keeps the response text of some errors.
 */
final class Audio351141DataListener implements StreamMetadataTask.DataListener {
	final Audio351141 activity;
	final AudioItem item;
	Audio351141DataListener(Audio351141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onData(TrackData trackData) {
		activity.handleTrackData(item, trackData);
	}

	@Override
	public final void onError(String html, int status) {
		// Only -3 and -1 store the text; any other status is dropped and lastBadHtml keeps its old
		// value.
		switch (status) {
		case -3:
		case -1:
			// Remember the response text for these two statuses.
			activity.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
