package com.lormelin.rayvannynewsongs;

/**
 * DataListener for the Audio351155 audio metadata task.
 * 
 * @see Audio351155
 */
final class Audio351155DataListener implements StreamMetadataTask.DataListener {
    final Audio351155 activity;
    final AudioItem item;

    /**
     * Initializes this listener's Activity and item.
     * 
     * @param activity The Audio351155 Activity that made this listener.
     * @param item The AudioItem we want to find metadata for.
     */
    Audio351155DataListener(Audio351155 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onData(TrackData trackData) {
		activity.handleTrackData(item, trackData);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 store the response text; any other status is dropped and
		// lastBadHtml keeps whatever it held before.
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
