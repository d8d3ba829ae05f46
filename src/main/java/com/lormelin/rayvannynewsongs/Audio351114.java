/*
 * Shows a track list and, from a long-press menu, a dialog with one track's info. On start it asks
 * the playlist manager service to load the saved playlist; a not-loaded broadcast makes it build
 * the playlist from resource arrays, expand it and save it, and the loaded or expanded broadcast
 * puts the manager's current playlist on screen. Track info runs through two dialogs: dialog 3, a
 * progress dialog whose preparing starts a background fetch, and dialog 2, which shows the
 * trackInfo fields. Every fetch result removes dialog 3, fills the fields and shows dialog 2; the
 * fields and flag survive recreation in the saved state.
 */
package com.lormelin.rayvannynewsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists a playlist that its playlist manager loads, or expands from the screen's arrays and saves,
 * and shows the info of a track.
 */
public class Audio351114 extends AndromoActivity implements TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextListener {

    /**
     * Prefix of the manager's action and broadcast names; the extras use a different prefix,
     * EXTRA.
     */
    private static final String MANAGER = "com.lormelin.rayvannynewsongs.Audio351114.PlaylistManager.";
    private static final String EXTRA = "com.lormelin.rayvannynewsongs.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio351114_playlist.json";
    /**
     * The context menu group of the track-info item; the item's id carries the track's index.
     */
    private static final int SHOW_TRACK_INFO = 6;

    /** The URI of a stream whose status page could not be read; its info is not asked for again. */
    String lastBadHtml;
    /**
     * The trackInfo strings are the text of dialog 2, filled before it is shown and kept in the
     * saved state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog 2 is only filled while this is true; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Only ever reset to 0, so the info always opens scrolled to the top.
     */
    int trackInfoScrollY;
    /**
     * The running fetch, so onDestroy can cancel it.
     */
    MetadataTask<?> trackInfoTask;
    /**
     * The item dialog 3 fetches for; set by the menu choice and cleared when a fetch ends.
     */
    AudioItem gettingTrackInfo;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Created with the screen, on the main thread, so posted runnables run there after the current
     * dialog work.
     */
    private final Handler handler = new Handler();

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded are handled alike: the screen shows whatever playlist the
            // manager now holds, if any.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                if (Audio351114_PlaylistManager.getCurrentPlaylist() != null) {
                    playlist = Audio351114_PlaylistManager.getCurrentPlaylist();
                    showPlaylist();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or none usable, so it is built from the screen's arrays.
                expandPlaylist();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio351114_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState; both must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is asked for, so the manager's answer cannot
        // arrive unheard; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

        // When a load or expand is already under way, such as one started by an earlier instance
        // of this screen, no second one starts and the receiver waits for its broadcast.
        if (!Audio351114_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio351114_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // 86400000 ms is 24 hours, the age limit handed to the manager for the saved playlist
            // file.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            trackInfoTask.cancel(true);
        }
        // Dropping the task and item stops a late result from referring to this fetch.
        endTrackInfoFetch();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The asset folder under which fetchTrackInfo opens a track's file, through
        // playlist.folder.
        builder.folder = "Audio351114/playlist_822985_681005_351114";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistId = getClass().getName();
        // The playlist becomes the manager's current one before EXPAND is sent, and the receiver
        // shows it from there once PLAYLIST_EXPANDED arrives.
        Audio351114_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio351114_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio351114_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio351114_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio351114_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio351114_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving to the same file LOAD reads lets later starts load instead of expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        // The first broadcast creates the adapter; later ones only swap its playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio351114));
        } else {
            ((TrackListAdapter) adapter).setPlaylist(playlist);
        }
        // Returns to the index savePosition stored, 0 when none was stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    @Override
    public void onTrackSelected(int index) {
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An index outside the playlist, or no playlist yet, leaves the menu without header or
        // item.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item's id is the track index set in onCreateTrackContextMenu; showDialog(3) leads to
        // onPrepareDialog, which starts the fetch.
        if (item.getGroupId() == SHOW_TRACK_INFO && playlist != null && playlist.getItem(item.getItemId()) != null) {
            gettingTrackInfo = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and reused until removeDialog; dialog 2's view is kept in
        // trackInfoView because onPrepareDialog fills it.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later prepare of dialog
                                // 2 does not refill it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Prepare runs on every show, so the dialog always reflects the latest fields.
        if (id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolls to trackInfoScrollY, which is always 0, so the info opens at its top.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == 3 && gettingTrackInfo != null) {
            // The fetch starts from prepare, so each showing of dialog 3 starts one fetch for the
            // chosen item.
            fetchTrackInfo(gettingTrackInfo);
        }
    }

    /** A row of the track-info dialog shows only with a value. */
    private void showRow(int headingId, int lineId, int textId, String value) {
        // Null and the empty string both hide the heading, the line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * A live stream's status page, an asset's or a file's tags; a stream known to give no status
     * shows its item alone, and an asset that cannot be opened ends with a toast.
     */
    private void fetchTrackInfo(AudioItem item) {
        if (item.source.isLive()) {
            // A stream already known to give no status skips the network; posting lets
            // showDialog(3) finish before the runnable removes it.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new ItemInfoRunnable(this, item));
                return;
            }
            StreamMetadataTask task = new StreamMetadataTask(new StreamInfoListener(this, item));
            trackInfoTask = task;
            // The stream task gets the URI, and the listener remembers the item for the result.
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // The asset path is the playlist's folder, a slash and the item's URI, as in
                // folder/a.mp3 for a URI of a.mp3.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                AssetMetadataTask task = new AssetMetadataTask(new TagInfoListener(this, item));
                trackInfoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                // Opening failed, so the fetch ends here and the posted toast also removes dialog
                // 3.
                endTrackInfoFetch();
                handler.post(new TrackInfoErrorToast(this));
            }
        } else {
            // Neither a live stream nor an asset, so the item's URI is read as a file.
            FileMetadataTask task = new FileMetadataTask(new TagInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** A stream's status: its title after the item's, and its server's figures. */
    void handleTrackData(AudioItem item, TrackMetadata metadata) {
        removeDialog(3);
        endTrackInfoFetch();
        String crlf = System.getProperty("line.separator");
        // A stream title of Song for an item titled Radio gives Radio, two line separators, then
        // Song; an empty stream title leaves just Radio.
        trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + crlf + crlf + metadata.getTitle() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The identity check against the empty result leaves the status row blank, and showRow
        // then hides it.
        trackInfoShoutcast = metadata == TrackMetadata.empty() ? ""
                : getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.totalListeners)
                        + crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        showingTrackInfo = true;
        // The list position is stored before dialog 2 shows.
        savePosition();
        showDialog(2);
    }

    /** The fetch is over: its task and item are dropped. */
    void endTrackInfoFetch() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** New track info opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Keeps the list's position for the next start, as the siblings do. */
    void savePosition() {
        // The index is -1 when no row is fully visible; the max stores 0 instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // commit writes at once, so the index is there for the next showPlaylist.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(index, 0)).commit();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by whether any class named in activity_000_classes loads.
        return new ParentChecker().checkParent(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio351114_activity_title);
    }

    /**
     * A static class holding the screen and item explicitly; the task calls it back with the
     * status and then the track info.
     */
    private static final class StreamInfoListener implements StreamMetadataTask.DataListener {
        final Audio351114 activity;
        final AudioItem item;

        StreamInfoListener(final Audio351114 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStatus(final String uri, final int status) {
            // Only an HTTP error or a bad page keeps the stream's URI in lastBadHtml. All other statuses are ignored.
            if (status != StreamMetadataTask.STATUS_HTTP_ERROR && status != StreamMetadataTask.STATUS_BAD_PAGE) {
                return;
            }
            // The next info request for this URI then takes the shortcut in fetchTrackInfo.
            this.activity.lastBadHtml = uri;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata trackMetadata) {
            // Track info is passed on with the item this listener was created for.
            this.activity.handleTrackData(this.item, trackMetadata);
        }
    }

    private static final class TagInfoListener implements MetadataTaskListener {
        final Audio351114 activity;
        final AudioItem item;

        TagInfoListener(final Audio351114 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onFinished(final TrackMetadata trackMetadata) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
            this.activity.removeDialog(3);
            this.activity.endTrackInfoFetch();
            // Tag results keep the item's own title; the tags fill artist, album and year.
            this.activity.trackInfoTitle = this.item.title;
            // Null metadata leaves artist, album and year as empty strings, not null.
            if (trackMetadata != null) {
                this.activity.trackInfoArtist = trackMetadata.artist;
                this.activity.trackInfoAlbum = trackMetadata.album;
                this.activity.trackInfoYear = trackMetadata.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Tag results have no stream status, so that row is hidden.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            // The flag is set before dialog 2 is shown.
            this.activity.showingTrackInfo = true;
            this.activity.savePosition();
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted for a stream already known to give no status page.
     */
    private static final class ItemInfoRunnable implements Runnable {
        final Audio351114 activity;
        final AudioItem item;

        ItemInfoRunnable(final Audio351114 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as a load with no metadata: only the item's title and description are filled
            // in. Note that savePosition runs here before the fields are set.
            this.activity.removeDialog(3);
            this.activity.endTrackInfoFetch();
            this.activity.savePosition();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened; it ends the progress dialog with a long toast.
     */
    private static final class TrackInfoErrorToast implements Runnable {
        final Audio351114 activity;

        TrackInfoErrorToast(final Audio351114 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
