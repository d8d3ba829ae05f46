/*
 * Drives a track-list audio player screen. It shows a playlist in a RecyclerView, binds to
 * AudioService in onStart and unbinds in onStop, and sends the service play, pause, stop, previous
 * and next intents. The playlist is either built straight from resource arrays in onCreate or,
 * when expandable, obtained from Audio351155_PlaylistManager through LOAD, EXPAND and SAVE
 * intents, whose local-broadcast replies PlaylistManagerReceiver applies. AudioServiceReceiver
 * turns the service's state, position, now-playing and error broadcasts into seek bar, time, title
 * and play/pause updates, but only while the service holds a playlist that isSameAs this screen's.
 * Shuffle and repeat modes live in a named preferences file and are copied onto both playlists;
 * context-menu actions cover caching, track info dialogs, sharing and setting a track as ringtone,
 * notification or alarm sound once the needed permissions are in place.
 */
package com.lormelin.rayvannynewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons and as the TrackListAdapter
 * callback for row taps and row context menus. The receivers, lifecycle methods, service
 * connection and dialogs below all share the plain fields declared near the end of the class.
 */
public class Audio351155 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
  /**
   * onReceive is empty, so any broadcast delivered to this receiver has no effect.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // Do nothing
    }
  }

  /**
   * Registered on the local broadcast manager in onStart for the five service actions and
   * unregistered in onStop, so it only updates the screen between those two calls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // This check runs before the action is read, so a service working on another screen's
      // playlist moves none of these controls, and its ERROR text is not shown here either.
      if (!isPlayingCurrentPlaylist()) { return; }

      if ("com.lormelin.rayvannynewsongs.broadcast.STATE_CHANGED".equals(action)) {
        // The state arrives as an enum name string and is mapped with PlayerState.valueOf; a
        // missing extra or a name that is not a PlayerState constant makes valueOf throw, so the
        // sender must use exact constant names.
        final String stateString = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.STATE");
        intent.getIntExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);

          switch (AudioService.PlayerState.valueOf(stateString)) {
          // Preparing shows the service title and the pause button at once and rewinds the bar and
          // time text to zero before any position broadcast arrives.
          case Preparing:
            if (audioService != null) { setTrackTitle(audioService.getTitle()); }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop clears seekBar, so a Stopped broadcast may find it null; it is looked up
            // again so the bar can still be reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetBlink();
            // The title is blanked only while it shows something other than the no_track text, so
            // a screen already showing no_track keeps that text after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing runs refreshPlaybackUi, which reloads duration, title and position from the
            // service and starts the one-second progressUpdater loop.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          case Paused:
            // Paused shows the play button and starts blinking the current time; the other three
            // states call resetBlink so the time is left visible.
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;
          default:
          }

        // Every state change rebinds all rows so the list reflects the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.lormelin.rayvannynewsongs.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same position extra feeds the seek bar progress and, through TimeFormat.format,
          // the current-time label; a missing extra gives 0.
          final int seekPosition = intent.getIntExtra("com.lormelin.rayvannynewsongs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
      }

      else if ("com.lormelin.rayvannynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
          intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.NOW_PLAYING_TEXT");
        // A non-empty text is shown unless the service is Stopped while the title shows real text,
        // in which case the title is blanked as in the Stopped case above; an empty or missing
        // text shows no_track instead.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null &&
              audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
              (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      }

      else if ("com.lormelin.rayvannynewsongs.broadcast.TRACK_CHANGED".equals(action)) {
        // No UI change for a track change.
      }

      else if ("com.lormelin.rayvannynewsongs.broadcast.ERROR".equals(action)) {
        // A broadcast without a message leaves the current title in place.
        final String errorText = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * Registered in onStart for the two SetRingtoneService result actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Neither result changes the UI.
      if ("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.lormelin.rayvannynewsongs.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's replies. The playlist itself is handed over through the
   * manager's static getLoadedPlaylist rather than in the intent, so LOADED and EXPANDED read it
   * back from there; NOT_LOADED falls back to an expand, and EXPANDED or an expand error stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // newPlaylist stays true only when a service exists and it has no playlist or holds one that
      // isSameAs the screen's; then the loaded playlist is pushed into it below. With a null
      // service it becomes false, so the setPlaylist call below never runs on a null reference.
      boolean newPlaylist = true;

      if ("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if ((audioService == null) || ((audioService.getPlaylist() != null) &&
            !audioService.getPlaylist().isSameAs(playlist))) {
          newPlaylist = false;
        }

        // The modes are read from preferences before the swap and written onto the loaded
        // playlist, so the user's stored shuffle and repeat choice overrides whatever the loaded
        // playlist carried.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio351155_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist may move the loaded playlist's index to the track the service is
          // on and copy the service's player state before handing it over.
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A successful load is written back with savePlaylist, which puts this playlist into the
          // manager's static slot and starts a SAVE.
          savePlaylist();

          if (newPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          // refreshPlaybackUi does not start the blink, so a paused service needs it started here.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.start();
            }
          }
        }
      }

      else if ("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be used, the playlist is rebuilt from the resource arrays
        // through an EXPAND request.
        expandPlaylist();
      }

      else if ("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService == null) || ((audioService.getPlaylist() != null) &&
            !audioService.getPlaylist().isSameAs(playlist))) {
          newPlaylist = false;
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio351155_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Unlike the LOADED branch, no save is started here, because expandPlaylist already sent
          // SAVE_AFTER_EXPANDING with its request.
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (newPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The animation is stopped whether or not a loaded playlist was found.
        stopRefreshAnimation();
      }

      else if ("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      }

      else if ("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString =
          intent.getStringExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.STATUS");
        // An ERROR broadcast without a status extra is ignored; a status string that is not a
        // PlaylistManagerStatus name makes valueOf throw.
        if (statusString == null) {
          return;
        }

        final PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(statusString);
        switch (managerStatus) {
        // Only an expand failure has a visible effect, stopping the animation that expandPlaylist
        // started; load and save errors leave the screen unchanged.
        case ERROR_LOADING:
          break;
        case ERROR_EXPANDING:
          stopRefreshAnimation();
          break;
        case ERROR_SAVING:
          // Do nothing
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's per-URI records with the screen's playlist
   * and the service's current item. Its activity field must be set before execute, because
   * doInBackground reads the playlist, cacheService and audioService through it without checking
   * it for null. The Boolean it returns tells onPostExecute whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio351155 activity;
    @Override protected final Object doInBackground(Object[] vars) {
      boolean changed = false;

      // Without both a playlist and a bound cache service nothing is touched and the result is
      // false.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cacheEnabled = CachePreferences.isCacheEnabled();
        final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        // With the audio service present the pass also stamps the playing item's state; without it
        // only the saved and downloaded checks below run.
        if (activity.audioService != null) {
          // The service's current item is used only when the service holds this same playlist;
          // otherwise the comparisons run against AudioItem.empty(), and audioMatched is false, so
          // no item is stamped as playing.
          final boolean audioMatched =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem audioItem = audioMatched ? activity.audioService.getCurrentItem() :
            AudioItem.empty();

          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Cancellation is checked once per item, so cancel(true) from destroyCacheSyncTask
            // ends the loop at the next item.
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            final String uri = item.uri;
            final boolean currentItem = item.matches(audioItem);

            // A saved record stays saved only if caching is enabled, the record has a path and
            // that file exists under getCachePath; otherwise it is marked unsaved. A DOWNLOADED
            // record that is not yet saved becomes saved when its file exists and NONE when it
            // does not, and both outcomes count as a change. For example, with caching disabled
            // every saved record is flipped to unsaved, because fileOk stays false.
            if (activity.cacheService.hasItem(uri)) {
              final CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.saved) {
                boolean fileOk = false;
                if (cacheEnabled && activity.cacheService != null) {
                  if (cacheItem.path != null && cacheItem.path.length() > 0) {
                    fileOk = new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                  }
                }
                if (!fileOk) {
                  activity.cacheService.setItemSaved(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileOk = false;
                if (cacheEnabled && activity.cacheService != null) {
                  if (cacheItem.path != null && cacheItem.path.length() > 0) {
                    fileOk = new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                  }
                }
                if (fileOk) {
                  activity.cacheService.setItemSaved(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              final CacheItem.CacheState cacheState = cacheItem.state;
              // QUEUED items are downloaded only with auto download on and only if cacheable and
              // not live; a record still marked PLAYING or STREAMING for an item that is not the
              // service's current one is set to STOPPED.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.source.isLive()) {
                  activity.cacheService.downloadFile(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                  (!audioMatched || !currentItem)) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item is stamped STREAMING, PLAYING or PAUSED from the live player state
            // even when it had no cache record; a stopped player leaves its record as it is.
            if (audioMatched && currentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  changed = true;
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }

        else {
          // Same saved and DOWNLOADED checks as above, without any playback-state stamping, for
          // when the audio service is not available.
          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            final String uri = item.uri;
            if (activity.cacheService.hasItem(uri)) {
              final CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.saved) {
                boolean fileOk = false;
                if (cacheEnabled && activity.cacheService != null) {
                  if (cacheItem.path != null && cacheItem.path.length() > 0) {
                    fileOk = new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                  }
                }
                if (!fileOk) {
                  activity.cacheService.setItemSaved(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileOk = false;
                if (cacheEnabled && activity.cacheService != null) {
                  if (cacheItem.path != null && cacheItem.path.length() > 0) {
                    fileOk = new File(activity.cacheService.getCachePath(cacheItem.path)).exists();
                  }
                }
                if (fileOk) {
                  activity.cacheService.setItemSaved(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task or a pass with no changes skips the redraw, so the adapter is notified
      // only after a real change.
      if (isCancelled() || !changed) {
        return;
      }

      if (activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Call destroyCacheSyncTask() in onStop.
  private void destroyCacheSyncTask() {
    // cancel(true) makes the running pass stop at its next isCancelled check, and a cancelled
    // AsyncTask gets onCancelled instead of onPostExecute, so no redraw follows; the field is
    // cleared so a later task can be created.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
  }

  /**
   * Context items are created with the action as group id and the track position as item id, so
   * the switch is on getGroupId and itemPosition is a playlist index. An item id of -1 or an
   * unknown group goes to the superclass; every handled group returns true.
   */
  @Override public boolean onContextItemSelected(MenuItem menuItem) {
    int itemPosition = menuItem.getItemId();

    if (itemPosition != -1) {
      // The context menu was invoked from a track item

      switch (menuItem.getGroupId()) {
      // Download-and-play builds a PendingIntent that starts AudioService with PLAY for this
      // position, carrying the playlist id, the manager's action prefix, the title when non-empty
      // and a PendingIntent that loads the saved playlist, and hands it to the cache download as
      // the autoplay target. Live sources and non-cacheable items are skipped.
      case CONTEXT_MENU_CACHE_DOWNLOAD: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            // Each PendingIntent gets a fresh request code from IdGenerator.next(); with flags 0
            // the system would otherwise return an existing PendingIntent for an equal intent and
            // keep its old extras, such as an earlier track index.
            final int requestCode = IdGenerator.next();
            final Playlist audioPlaylist = playlist;
            final String audioTitle = audioItem.title;
            final Intent playIntent = new Intent("com.lormelin.rayvannynewsongs.audio.action.PLAY", null,
              this, AudioService.class);
            playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", itemPosition);
            playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
            if (audioPlaylist != null) {
              playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_ID", audioPlaylist.id);
            }
            playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_MANAGER_PREFIX",
              Audio351155_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
              playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TITLE", audioTitle);
            }
            final Intent loadIntent = Audio351155_PlaylistManager.createLoadIntent(
              this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            final PendingIntent playPendingIntent = PendingIntent.getService(
              this, requestCode, playIntent , 0);
            // A null PendingIntent aborts with a toast but still reports the menu item as handled.
            if (playPendingIntent == null) {
              Toast.makeText(
                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // With the cache service bound, download is called directly; otherwise the same
            // request is sent as a DOWNLOAD intent with AUTOPLAY true, started from the
            // application context.
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true,
                playPendingIntent);
            } else {
              Intent cacheIntent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
              this.startService(cacheIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
      } break;

      // Queue-save downloads without autoplay; the fallback intent sets AUTOPLAY false and carries
      // no play intent.
      case CONTEXT_MENU_CACHE_QUEUE_SAVE: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", false);
              this.startService(cacheIntent);
            }
          }
        }
      } break;

      // Cancelling needs the bound cache service; there is no intent fallback, so without the
      // binding nothing happens.
      case CONTEXT_MENU_CANCEL_DOWNLOAD: {
        if (playlist != null && cacheService != null) {
          final AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
      } break;

      // Deleting works with or without the binding, using a DELETE intent as the fallback.
      case CONTEXT_MENU_DELETE_FROM_CACHE: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCached(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.lormelin.rayvannynewsongs.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", audioItem.uri);
              this.startService(cacheIntent);
            }
          }
        }
      } break;

      // Track info stores the item and shows the wait dialog; onPrepareDialog for that dialog
      // reads pendingTrackInfoItem and starts the metadata lookup.
      case CONTEXT_MENU_AUDIO_TRACK_INFO: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null) {
            audioItem.source.isLive();

            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO);
          }
        }
      } break;

      // Each sound type first needs WRITE_SETTINGS. When canWriteSettings already allows it, the
      // storage permission step runs now; otherwise the user is sent to the system settings screen
      // and onActivityResult resumes with the stored action code and position.
      case CONTEXT_MENU_RINGTONE: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionForRingtone(RequestCodes.PERMISSION_WRITE_FOR_RINGTONE,
              itemPosition);
          } else {
            requestWriteSettingsPermission(RequestCodes.PERMISSION_WRITE_FOR_RINGTONE,
              itemPosition);
          }
        }
      } break;

      case CONTEXT_MENU_NOTIFICATION_SOUND: {
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionForRingtone(RequestCodes.PERMISSION_WRITE_FOR_NOTIFICATION,
              itemPosition);
          } else {
            requestWriteSettingsPermission(RequestCodes.PERMISSION_WRITE_FOR_NOTIFICATION,
              itemPosition);
          }
        }
      } break;

      case CONTEXT_MENU_ALARM_SOUND: {
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionForRingtone(RequestCodes.PERMISSION_WRITE_FOR_ALARM,
              itemPosition);
          } else {
            requestWriteSettingsPermission(RequestCodes.PERMISSION_WRITE_FOR_ALARM,
              itemPosition);
          }
        }
      } break;

      // An empty result from buildListeningText falls back to listening_to with the app name; a
      // missing item or playlist shows a toast and starts no share activity.
      case CONTEXT_MENU_SHARE: {
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            final AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
              String textToShare = buildListeningText(item);
              if (textToShare.length() == 0) {
                textToShare = getString(R.string.listening_to,
                  AppNames.getAppName(this, appNameRes));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
      } break;

      case CONTEXT_MENU_PLAYBACK_PLAY:
      case 15: {
        // Both case labels start playback through playTrackAt, which does nothing when the adapter
        // has no item at that position.
        playTrackAt(itemPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      } break;

      case CONTEXT_MENU_PLAYBACK_PAUSE_RESUME: {
        // Pause and stop act only when the service holds this playlist and the position is
        // selectable; startIndex and autoplay are reset before the intent goes out.
        if (audioService != null && playlist != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (samePlaylist && playlist.isSelectable(itemPosition)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
            this.startService(pauseIntent);
          }
        }
      } break;

      case CONTEXT_MENU_PLAYBACK_STOP: {
        if (audioService != null && playlist != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (samePlaylist && playlist.isSelectable(itemPosition)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
            this.startService(stopIntent);
          }
        }
      } break;

      case CONTEXT_MENU_PLAYBACK_PROGRESS_PLAYED_ITEM_RESTART_AT_1: {
        // Restart sets the saved progress of the item's URI to zero. On the service's own playlist
        // it also seeks the player to 0; on another playlist only the cache record changes, and
        // only with the cache service bound. The list is redrawn when either happened.
        boolean itemStalled = false;

        if (audioService != null && playlist != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (samePlaylist && playlist.isSelectable(itemPosition)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
            }
            itemStalled = true;
          }

          else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
            itemStalled = true;
          }

          if (itemStalled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } break;

      default:
        return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  @Override protected void onDestroy() {
    // A running metadata lookup is cancelled and the pending item cleared, and the service
    // reference dropped, before the activity goes away.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * Binds to AudioService when neither bound nor already binding; serviceBinding is set before
   * bindService so a second onStart before onServiceConnected does not bind twice. The bind intent
   * carries the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the service if
   * needed.
   */
  @Override protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    /**
     * Bind to the audio playback service, if needed
     */
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.lormelin.rayvannynewsongs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // and nulls it, so registrations stay paired across start and stop.
    if (audioStateReceiver == null) {
      IntentFilter audioStateFilter = new IntentFilter("com.lormelin.rayvannynewsongs.broadcast.STATE_CHANGED");
      audioStateFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioStateFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.POSITION_CHANGED");
      audioStateFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.TRACK_CHANGED");
      audioStateFilter.addAction("com.lormelin.rayvannynewsongs.broadcast.ERROR");

      audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioStateReceiver = new AudioServiceReceiver();
      if (audioStateReceiver != null) {
        localBroadcastManager.registerReceiver(audioStateReceiver, audioStateFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter actionFilter = new IntentFilter("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_SET");
      actionFilter.addAction("com.lormelin.rayvannynewsongs.SetRingtoneService.ERROR");
      actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter actionFilter = new IntentFilter("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_LOADED");
      actionFilter.addAction("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      actionFilter.addAction("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_SAVED");
      actionFilter.addAction("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      actionFilter.addAction("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.broadcast.ERROR");

      actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, actionFilter);
      }
    }

    // Before the service connects this shows the disabled no_track state; onServiceConnected
    // refreshes again once the service is known.
    refreshPlaybackUi();
  }

  @Override protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on every stop unless the manager reports that it is saving
    // or expanding.
    if (playlistExpandable && !Audio351155_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    destroyCacheSyncTask();

    /**
     * Unbind to the audio playback service, if needed
     */
    if (serviceBound || serviceBinding) {
      // Unbinding here pairs with the bind in onStart, also while it is pending; both flags are
      // reset so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioStateReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioStateReceiver);
      audioStateReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached title view and seek bar are dropped and looked up again on next use; a null
    // trackTitleView also makes the next refreshPlaybackUi rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Wires the controls, restores dialog and status state, then chooses the playlist source: an
   * expandable playlist comes from the manager asynchronously, otherwise it is built synchronously
   * from the resource arrays.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    // localBroadcastManager must exist before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio351155_activity_title);

    // The music controls come from a ViewStub; setInflatedId(NO_ID) lets the inflated layout keep
    // the id set in its own layout file.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton switchStateButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (switchStateButton != null) {
      switchStateButton.setOnClickListener(this);
    }


    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size, so
    // it can skip relayout of itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // appNameRes starts at -1 and is resolved once, for the share fallbacks.
    if (appNameRes == -1) {
      appNameRes = AppNames.getAppNameRes(this);
    }

    boolean changeInfo = false;
    // A recreated activity restores the track info state; changeInfo becomes true when the dialog
    // was showing or a lookup was pending, which makes the playlist load below pass a maximum age
    // of 0 instead of one day.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      changeInfo = showingTrackInfo;
      // The key LastBad7Html must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        changeInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The last status text is applied again so the title survives recreation before the service
      // reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // AutoPlayTrack is a playlist index to start once both the playlist and the service exist,
      // -1 meaning none; refreshAdapter or onServiceConnected, whichever sees both first, plays it
      // and sets it back to -1.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle the source is chosen now; when it is loading or expanding, this
    // instance waits for its broadcast and only restores its flags.
    if (!Audio351155_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio351155_track_types, R.array.Audio351155_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The usual maximum age is PLAYLIST_EXPIRY_MILLISECS, 24 * 60 * 60 * 1000 = 86,400,000 ms,
        // one day.
        startPlaylistLoad(((showingTrackInfo || changeInfo) ? (0) : (PLAYLIST_EXPIRY_MILLISECS)));
      }
      else {
        // The non-expandable playlist is built from the four resource arrays with AUTOMATIC
        // expand, the stored modes and the class name as id, and shown at once.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = PLAYLIST_ID;
        final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withTracks(this, R.array.Audio351155_track_files, R.array.Audio351155_track_titles, R.array.Audio351155_track_descriptions, R.array.Audio351155_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.playlistId = getClass().getName();
        playlist = resourceBuilder.build();

        refreshAdapter();
      }
    }

    else {
      // Only a fresh start computes the flags; a recreated instance keeps the ones restored from
      // the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio351155_track_types, R.array.Audio351155_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expand restarts the animation; before the menu exists this only sets
      // progressWhenReady, which onCreateOptionsMenu picks up.
      if (Audio351155_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);


    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layout);

    /**
     * Save the display rotation.
     */
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no palette swatch yet, so applyToolbarColors takes its colours from the toolbar
    // theme.
    applyToolbarColors(-1);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes the keys that onCreate reads back. The dialog's scroll offset is stored only while
   * track info is showing and its view exists; otherwise no offset is written and onCreate reads
   * the default 0.
   */
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * The list position and current track are saved on every pause, so refreshAdapter can scroll
   * back to the same row.
   */
  @Override protected void onPause() {
    super.onPause();

    savePlaybackPosition();

    if (retainingInstance) {
      retainingInstance = false;
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Coming back from the background re-syncs an expandable playlist from the manager's last
   * status: EXPANDED starts another expand and SAVED starts a load; any other status leaves the
   * list as is.
   */
  @Override protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.resume();

      final PlaylistManagerStatus status = Audio351155_PlaylistManager.readStatus(this);
      if (status == PlaylistManagerStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistManagerStatus.SAVED) {
        // Reload with a one-day maximum age
        startPlaylistLoad(PLAYLIST_EXPIRY_MILLISECS);
      }
    }
  }

  @Override public void onClick(View view) {
    if (view == null) { return; }

    switch (view.getId()) {
    case R.id.play:
      if (audioService != null) {
        // Play first hands the service this playlist, then starts PLAY at the playlist's current
        // index, or 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
        int trackIndex = (playlist != null ? playlist.getIndex() : 0);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.PLAYER_TYPE", 0);
        this.startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
      break;

    case R.id.pause:
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass());
        startService(pauseIntent);
      }
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
        startService(stopIntent);
      }
      break;

    // Previous and next go to the service only when it holds this playlist; otherwise they just
    // move the screen playlist's index and redraw the list, without starting playback.
    case R.id.prev:
      if (isPlayingCurrentPlaylist()) {
        Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
          this, audioService.getClass());
        startService(previousIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;

    case R.id.next:
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null,
          this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;

    // The shuffle button toggles between SEQUENTIAL and SHUFFLE starting from the stored mode and
    // toasts the new state.
    case R.id.indicator_shuffle: {
      final Playlist.ShuffleMode shuffleMode = getShuffleMode();

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } break;

    case R.id.indicator_repeat: {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
      // new mode.
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
          getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
          getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    } break;
    }
  }

  /**
   * A colour of -1 means no swatch, so the controls background changes only for a real colour,
   * while the dark colour always goes to applyToolbarColors, which treats -1 as use the theme.
   */
  @Override protected void onToolbarSwatchReady(int color, int color_dark) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(color_dark);
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable() {
    return parentChecker.checkParent(this, "material");
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Stores the action and track position, then asks for confirmation before opening the system
   * write-settings screen. The pending pair survives until onActivityResult; Cancel, back or any
   * other button resets both to -1.
   */
  private void requestWriteSettingsPermission(final int actionRequestCode, final int playlistItemIndex) {
    this.pendingPermissionRequestCode = actionRequestCode;
    this.pendingPermissionValue = playlistItemIndex;

    DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The settings screen is opened for the package that contains this class.
          writeSettingsIntent.setData(Uri.parse("package:" + Audio351155.class.getPackage().getName()));
          startActivityForResult(writeSettingsIntent, RequestCodes.PERMISSION_START_WRITE_SETTINGS);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionRequestCode = -1;
          pendingPermissionValue = -1;
        }
      }
    };

    DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingPermissionRequestCode = -1;
        pendingPermissionValue = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(message, permissionDialogListener, permissionCancelListener);
  }

  /**
   * With WRITE_EXTERNAL_STORAGE already granted, the item is set at once with type 1, 2 or 4, the
   * RingtoneManager ringtone, notification and alarm values, and the pending pair is cleared.
   * Otherwise the system request is made with the action code as request code, after a rationale
   * dialog when the platform asks for one, and onRequestPermissionsResult finishes the job.
   */
  private void requestStoragePermissionForRingtone(final int actionRequestCode, final int playlistItemIndex) {
    this.pendingPermissionRequestCode = actionRequestCode;
    this.pendingPermissionValue = playlistItemIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(Audio351155.this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      int ringtoneType;
      switch (actionRequestCode) {
      case RequestCodes.PERMISSION_WRITE_FOR_RINGTONE:
        ringtoneType = 1;
        setRingtoneFromItem(playlistItemIndex, ringtoneType);
        break;
      case RequestCodes.PERMISSION_WRITE_FOR_NOTIFICATION:
        ringtoneType = 2;
        setRingtoneFromItem(playlistItemIndex, ringtoneType);
        break;
      case RequestCodes.PERMISSION_WRITE_FOR_ALARM:
        ringtoneType = 4;
        setRingtoneFromItem(playlistItemIndex, ringtoneType);
        break;
      default:
        break;
      }
      this.pendingPermissionRequestCode = -1;
      this.pendingPermissionValue = -1;
    }

    else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          Audio351155.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before requesting it.
        DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio351155.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pendingPermissionRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequestCode = -1;
              pendingPermissionValue = -1;
            }
          }
        };

        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingPermissionRequestCode = -1;
            pendingPermissionValue = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        
        showConfirmDialog(message, permissionDialogListener, permissionCancelListener);
      }

      else {
        // Request the permission. The result arrives in onRequestPermissionsResult().
        ActivityCompat.requestPermissions(Audio351155.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          actionRequestCode);
      }
    }
  }

  /**
   * Only the first grant result is checked, and an empty array counts as denied. The stored
   * pendingPermissionValue is the track position to use.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    final int permissionResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
    int ringtoneType;
    switch (requestCode) {
    case RequestCodes.PERMISSION_WRITE_FOR_RINGTONE:
      if (permissionResult == PackageManager.PERMISSION_GRANTED) {
        ringtoneType = 1;
        setRingtoneFromItem(pendingPermissionValue, ringtoneType);
      }
      break;
    case RequestCodes.PERMISSION_WRITE_FOR_NOTIFICATION:
      if (permissionResult == PackageManager.PERMISSION_GRANTED) {
        ringtoneType = 2;
        setRingtoneFromItem(pendingPermissionValue, ringtoneType);
      }
      break;
    case RequestCodes.PERMISSION_WRITE_FOR_ALARM:
      if (permissionResult == PackageManager.PERMISSION_GRANTED) {
        ringtoneType = 4;
        setRingtoneFromItem(pendingPermissionValue, ringtoneType);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Both pending fields are reset for every request code, including ones passed to the
    // superclass.
    pendingPermissionRequestCode = -1;
    pendingPermissionValue = -1;
  }

  /**
   * The write-settings grant is checked again instead of using resultCode; when it is now allowed
   * and a request is pending, the storage step runs with the stored values, otherwise the pending
   * pair is dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case RequestCodes.PERMISSION_START_WRITE_SETTINGS:
      if (canWriteSettings()) {
        if (pendingPermissionRequestCode != -1 && pendingPermissionValue != -1) {
          requestStoragePermissionForRingtone(pendingPermissionRequestCode, pendingPermissionValue);
        }
      } else {
        pendingPermissionRequestCode = -1;
        pendingPermissionValue = -1;
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Two managed dialogs. The info dialog inflates a new view kept in trackInfoView, which
   * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from; OK or cancel
   * clears showingTrackInfo. The wait dialog is an indeterminate progress dialog whose cancel
   * stops the lookup.
   */
  @Override protected Dialog onCreateDialog(int id) {
    ProgressDialog progressDialog = null;

    switch (id) {
    case DIALOG_CONTEXT_MENU_AUDIO_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(Audio351155.this);
      trackInfoView = inflater.inflate(
        R.layout.audio_track_info, null);

      return new AlertDialog.Builder(Audio351155.this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();

    case DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO:
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancel clears state and removes the dialog only when a task exists; removeDialog makes
          // the next showDialog create a new dialog instead of reusing this one.
          if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingTrackInfoItem = null;

            removeDialog(DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO);
          }
        }
      });
      return progressDialog;

    default:
      break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs on every showDialog, so the info dialog is refilled from the trackInfo fields each time
   * and the wait dialog starts a new lookup each time it is shown.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case DIALOG_CONTEXT_MENU_AUDIO_TRACK_INFO:
      // Fields are filled only while showingTrackInfo is set. Each optional section (artist,
      // album, year, stream status, description) shows its heading and line views with its text
      // when the text is non-empty and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title falls back to track_has_no_title.
          String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle : getString(R.string.track_has_no_title));
          titleText.setText(trackTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved offset is applied by posting to the scroll view, so the scroll happens
            // after the new text has been laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;

    case DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO:
      // The lookup depends on the source. Live items use StreamMetadataTask on the URI only when
      // hasNewHtml finds it differs from lastBadHtml, else the dialog opens with empty metadata;
      // asset items read an AssetFileDescriptor from the assets; other items use FileMetadataTask
      // on the URI. Every callback ends in showTrackInfo.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.source.isLive()) {
          String trackInfoUri = audioItem.uri;
          boolean betweenTracks = hasNewHtml(trackInfoUri);

          if (betweenTracks) {
            pendingTrackInfoItem = audioItem;

            final MetadataTaskListener streamCallback = new MetadataTaskListener() {
              @Override
              public void onFinished(TrackMetadata trackMetadata) {
                showTrackInfo(audioItem, trackMetadata);
              }
            };
            StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
            metadataTask = streamTask;
            streamTask.execute(trackInfoUri);
          } else {
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        } else {
          pendingTrackInfoItem = audioItem;
          final MetadataTaskListener fileCallback = new MetadataTaskListener() {
            @Override
            public void onFinished(TrackMetadata trackMetadata) {
              showTrackInfo(audioItem, trackMetadata);
            }
          };

          if (audioItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
            metadataTask = assetTask;
            try {
              String trackUri = audioItem.uri;
              // A screen restored before its playlist loads uses the folder it builds it with.
              String assetPath = playlist != null ? playlist.folder : PLAYLIST_ID;
              if (assetPath != null && !"".equals(assetPath)) {
                // For example, folder F and uri a.mp3 open the asset F/a.mp3; an empty or null
                // folder uses the uri alone.
                trackUri = assetPath + "/" + trackUri;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(trackUri);
              assetTask.execute(assetFd);
            } catch (IOException ex) {
              ex.printStackTrace();
              metadataTask = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO);
                    showingTrackInfo = false;
                    Toast.makeText(Audio351155.this, R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
            metadataTask = fileTask;
            fileTask.execute(audioItem.uri);
          }
        }
      } else {
        // Without a pending item the wait dialog is closed in the same deferred way with an error
        // toast.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO);
              showingTrackInfo = false;
              Toast.makeText(Audio351155.this, R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
      break;
    }
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layout);
  }

  /**
   * The share action is shown as an icon or removed. The refresh item exists only when
   * needRefreshAction is set, and refreshMenuItem holds it so the animation helpers can expand or
   * collapse its action view.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    {
      if (shareMenuEnabled) {
        MenuItem shareIcon = menu.findItem(R.id.share);
        if (shareIcon != null) {
          shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (shareIcon != null) {
            shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareIcon.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      } else {
        menu.removeItem(R.id.share);
      }
    }

    // progressWhenReady carries an animation that was requested before the menu existed, so it
    // starts as soon as the refresh item is available.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Each time the menu opens, the submenu entries that match the stored shuffle and repeat modes
   * are checked.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int checked =
          (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
            R.id.shuffle_mode_on);
        MenuItem shuffleOn = submenu.findItem(checked);
        if (shuffleOn != null) {
          shuffleOn.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int checked = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
        case OFF:
          checked = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          checked = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checked = R.id.repeat_mode_all;
          break;
        }
        MenuItem repeatOn = submenu.findItem(checked);
        if (repeatOn != null) {
          repeatOn.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Repeat items need a playlist and are consumed. Shuffle items apply the mode but leave result
   * false, so the superclass also sees them and its answer is returned.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
    } break;

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
    } break;

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
    } break;

    // Shuffle from the menu shows no toast because null is passed.
    case R.id.shuffle_mode_off: {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      result = false;
    } break;

    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      result = false;
    } break;

    // Refresh saves the list position first, then starts an EXPAND that rebuilds the playlist from
    // the resource arrays.
    case R.id.refresh: {
      savePlaybackPosition();

      expandPlaylist();

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      result = true;
    } break;

    // Jumps the list to the current index; no playlist or an index of -1 shows no_current_track.
    case R.id.goto_current_track: {
      if (playlist != null && playlist.getIndex() != -1) {
        layoutManager.scrollToPosition(playlist.getIndex());
      } else {
        Toast.makeText(Audio351155.this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      }
      result = true;
    } break;

    // With a service track the text is listening_to with the service title, unless that title is
    // the no_track text, followed by a space and the item URI when showsUri allows it; otherwise
    // the screen's current item goes through buildListeningText. For example, title T and URI U
    // give listening_to(T) + " U". Empty text falls back to the app name.
    case R.id.share: {
      String textToShare = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getTitle();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          textToShare = getString(R.string.listening_to, title);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.showsUri()) {
          if (textToShare.length() > 0) {
            textToShare = textToShare + " ";
          }
          textToShare += audioItem.uri;
        }
      } else {
        if (playlist != null && playlist.getIndex() != -1) {
          textToShare = buildListeningText(playlist.getCurrent());
        }
      }
      if (textToShare.length() == 0) {
        textToShare = getString(R.string.listening_to,
            AppNames.getAppName(this, appNameRes));
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
      startActivity(sendIntent);
      result = true;
    } break;

    // Stop is consumed even when no service is bound.
    case R.id.stop: {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
        startService(stopIntent);
      }
      result = true;
    } break;
    }

    if (result) {
      return true;
    }

    boolean superOk = super.onOptionsItemSelected(item);
    if (superOk) {
      return true;
    }
    return false;
  }

  /**
   * Stores in the activity's private preferences the first fully visible row, 0 when none is, and
   * with a playlist its player state name and current index; refreshAdapter reads listIndex back.
   * commit writes synchronously on the calling thread.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int iFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (iFirstVisibleItem == -1) { iFirstVisibleItem = 0; }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor settingsEditor = settings.edit();
        if (settingsEditor != null) {
          settingsEditor.putInt("listIndex", iFirstVisibleItem);

          if (playlist != null) {
            settingsEditor.putString("playerState", playlist.playerState.name());
            settingsEditor.putInt("currentTrack", playlist.getIndex());
          }

          settingsEditor.commit();
        }
      }
    }
  }

  /**
   * Builds a playlist with the folder, stored modes and class id but without the track arrays and
   * puts it into the manager's static slot before the EXPAND intent is sent. The intent carries
   * the resource array ids, the file name and SAVE_AFTER_EXPANDING; the reply stops the animation
   * started here.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio351155_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = PLAYLIST_ID;
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.playlistId = Audio351155.this.getClass().getName();
    // The slot must be filled before startService, because the playlist is passed through it and
    // not in the intent.
    Audio351155_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio351155_track_files);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio351155_track_titles);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio351155_track_descriptions);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio351155_track_types);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);

    startRefreshAnimation();
  }

  /**
   * The playlist to save travels through the manager's static slot, so it is set before
   * startService; the intent only names the file.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent("com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.action.SAVE", null,
      this, Audio351155_PlaylistManager.class);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio351155_PlaylistManager.setLoadedPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Creates the TrackListAdapter on first use and afterwards only swaps its playlist, then scrolls
   * to the saved listIndex. With both playlist and service present, a pending autoplay runs: the
   * explicit AutoPlayTrack index, else track 0 when autoPlayPending, and only if the service is
   * stopped, or paused on a different playlist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(
        this, // Context context
        this, // OnTrackClickListener
        this, // OnTrackContextListener
        playlist, // Playlist playlist
        R.layout.audio_list_row_audio351155)); // int rowId
    }

    else {
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int iFirstVisibleItem = settings.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(iFirstVisibleItem);
      }
    }

    if (playlist != null && audioService != null) {
      boolean newPlaylist;
      // For example, with autoPlayTrack 3 and the service paused on this same playlist, nothing
      // plays but autoPlayTrack is still reset to -1.
      if (autoPlayTrack >= 0) {
        newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && newPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && newPlaylist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Negative positions from the adapter are ignored.
   */
  @Override public final void onTrackSelected(int position) {
    if (position < 0) { return; }

    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item uses the action as group id and the position as item id, which onContextItemSelected
   * reads back. Track info needs a non-null item, the ringtone entry also needs telephony, and an
   * invalid position leaves the menu empty.
   */
  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
    if (playlist != null && playlist.isValidIndex(itemPosition)) {
      final AudioItem audioItem = playlist.getItem(itemPosition);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_MENU_AUDIO_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(CONTEXT_MENU_RINGTONE, itemPosition, 0,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, itemPosition, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(CONTEXT_MENU_ALARM_SOUND, itemPosition, 0,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE, itemPosition, 0,
          R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The blink may stop on its invisible phase, so the time is made visible again after stopping
   * it.
   */
  private void resetBlink() {
    if (blinkHandler != null && currentTimeView != null) {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True for any non-null string different from lastBadHtml; for example, with lastBadHtml null
   * every non-null URI counts as new.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Called from the metadata callbacks. Clears the task and pending item, then on the main thread
   * swaps the wait dialog for the info dialog. With metadata, the title becomes the item title,
   * two line separators and the metadata title, and the stream status is five lines: online or
   * offline, current and total listeners, peak, maximum and bitrate.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
    metadataTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO);

          String shoutcastInfo;
          String title;
          // No metadata, or the empty value, keeps the plain item title and no status text.
          if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
            shoutcastInfo = "";
            title = audioItem.title;
          }

          else {
            String lineSeparator = System.getProperty("line.separator");
            title = (trackMetadata.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getTitle() : audioItem.title);

            shoutcastInfo = getString(trackMetadata.online != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline) + lineSeparator;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
              trackMetadata.currentListeners, trackMetadata.totalListeners);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners,
              trackMetadata.peakListeners);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners,
              trackMetadata.maxListeners);
            shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate,
              trackMetadata.bitrate);
          }

          trackInfoTitle = title;
          // A stream's server status; artist, album and year come from a track's tags.
          trackInfoShoutcast = audioItem.source.isLive() ? shoutcastInfo : "";
          trackInfoArtist = trackMetadata != null ? trackMetadata.artist : "";
          trackInfoAlbum = trackMetadata != null ? trackMetadata.album : "";
          trackInfoYear = trackMetadata != null ? trackMetadata.year : "";
          trackInfoDescription = audioItem.description;
          // The offset is reset so a newly opened description starts at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_CONTEXT_MENU_AUDIO_TRACK_INFO);

          hasNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Sets the screen playlist's index and looks the item up through the adapter; only with a
   * non-null item and a service does it hand the service this playlist without autoplay and send
   * PLAY with the track index. When the service is not bound it binds again with that intent;
   * otherwise the UI is refreshed now.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setIndex(trackIndex);
    }
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ?
      (AudioItem)adapter.getItem(trackIndex) : null);

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null,
          Audio351155.this, audioService.getClass());
        playIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Clearing trackTitleView makes the next refreshPlaybackUi take the title from the
        // service.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Runs 1000 ms after each post on the seek bar's queue and posts itself again only while the
   * service is playing, so the loop ends on the first run that finds playback stopped, the service
   * gone or the bar null. A position of -1 is written as progress but shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the seek bar up on each call. For this playlist it sets max from the duration, the
   * title, position and total time, wires user seeking and matches the play/pause buttons; with no
   * service or another playlist it disables the bar, zeroes both times, shows no_track and redraws
   * the list.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the shown one only when the view was dropped, no status
          // exists or no_track is showing, so a message set by a broadcast, such as an error,
          // stays.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitle());
          }
          int seekPosition = audioService.getPosition();
          String trackPosition;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            trackPosition = TimeFormat.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            trackPosition = "0:00";
          }
          setCurrentTime(trackPosition);
          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00 as total time, while the bar's max is still taken from the
          // raw duration.
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public void onStartTrackingTouch(SeekBar seekBar) { }
          @Override public void onStopTrackingTouch(SeekBar seekBar) { }
          // Only user drags seek, and the service seek also needs this playlist; the time label
          // follows the drag either way.
          @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean userAvailable) {
            if (userAvailable && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        });

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible, and pause appears only when playing is true and the
   * service holds this playlist. For example, a Playing broadcast while the service holds another
   * screen's playlist still leaves play visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio351155_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override protected void onUserLeaveHint() { }

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean sharedFlag = true;
  private static final String TAG = "Audio351155";
  /**
   * These give Audio351155_playlist.json and Audio351155_cache.dat; PLAYLIST_ID is also the asset
   * folder used for track info.
   */
  private static final String PLAYLIST_FILENAME = TAG + "_playlist.json";
  private static final String PLAYLIST_ID = TAG + "/playlist_822985_681005_351155";
  private static final String CACHE_FILENAME = TAG + "_cache.dat";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms; the product stays within int range before widening to
   * long.
   */
  private static final long PLAYLIST_EXPIRY_MILLISECS = 24 * 60 * 60 * 1000;

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog.
   */
  private final static int DIALOG_CONTEXT_MENU_AUDIO_TRACK_INFO = 2;
  private final static int DIALOG_CONTEXT_MENU_AUDIO_WAIT_FOR_TRACK_INFO = 3;

  /**
   * Context menu group ids read by onContextItemSelected; each must stay distinct from the others,
   * including the sound and share groups below.
   */
  private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_CACHE_QUEUE_SAVE = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

  private static final int CONTEXT_MENU_PLAYBACK_PLAY = 14;
  private static final int CONTEXT_MENU_PLAYBACK_PAUSE_RESUME = 16;
  private static final int CONTEXT_MENU_PLAYBACK_STOP = 17;
  private static final int CONTEXT_MENU_PLAYBACK_PROGRESS_PLAYED_ITEM_RESTART_AT_1 = 18;

  private static final int CONTEXT_MENU_AUDIO_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;

  /**
   * Contents of the info dialog, filled by showTrackInfo and carried across recreation by
   * onSaveInstanceState.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose metadata is being fetched; set before the wait dialog and cleared by showTrackInfo,
   * by cancel, on errors and in onDestroy.
   */
  AudioItem pendingTrackInfoItem;
  MetadataTask metadataTask;
  /**
   * The value hasNewHtml compares against; saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  int appNameRes = -1;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Action code and track position waiting for a permission answer; -1 means nothing is pending.
   */
  private int pendingPermissionRequestCode = -1;
  private int pendingPermissionValue = -1;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioStateReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;

  private View trackInfoView;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private boolean progressWhenReady;

  boolean showingTrackInfo;

  private boolean retainingInstance;
  private boolean autoPlayPending;

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Taken from the binder's serviceRef in onServiceConnected; null before that and after
   * onDestroy.
   */
  private AudioService audioService;
  private boolean serviceBinding = false;
  /**
   * On connect it refreshes the UI, resumes the blink for a paused matching playlist, reconciles
   * the two playlists, runs any pending autoplay and updates both mode icons.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinkHandler != null) {
          blinkHandler.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no or an empty playlist takes the screen's. One that isSameAs the
        // screen's replaces the screen playlist and the adapter's, so both use the service's
        // object and its position. Any other playlist is left in the service.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;

          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Unlike refreshAdapter, the autoplay here does not check whether the service is stopped
        // or paused.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only serviceBound is cleared; audioService keeps its last reference.
    @Override public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private boolean serviceBound = false;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * On connect the cache service is given its file names and asked to load; a disconnect clears
   * cacheBound and pendingAdapterTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.requestLoad(CACHE_FILENAME);
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingAdapterTask = null;
    }
  };
  private AudioCacheApi pendingAdapterTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private Playlist playlist;
  private TextView trackTitleView;

  private int toolbarColor;

  private Toast toast = null;

  /**
   * Replaced by applyToolbarColors: defaultColor is used for active controls, tintColor for the
   * shuffle and repeat indicators in their off state.
   */
  private int defaultColor = 0xdfffffff;
  private int tintColor = 0xdfffffff;

  /**
   * Feature switches for the context menu entries and the share action; all true here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Last text passed to setTrackTitle; used to tell the no_track text from a real title and saved
   * across recreation.
   */
  private String statusText;

  // Blinks the current time while playback is paused.
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        // Each tick applies blinkVisible and then flips it, so the time alternates visible and
        // invisible at whatever rate BlinkTimer uses.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;
  /**
   * Created during construction on the main thread, so runnables posted to it run on the main
   * thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;
  private int autoPlayTrack = -1;

  /**
   * Asks the manager to LOAD PLAYLIST_FILENAME with maxAgeMillisecs as maximum age;
   * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
   */
  private void startPlaylistLoad(long maxAgeMillisecs) {
    Intent playlistIntent = new Intent(
      "com.lormelin.rayvannynewsongs.Audio351155.PlaylistManager.action.LOAD", null, this,
      Audio351155_PlaylistManager.class);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistIntent.putExtra("com.lormelin.rayvannynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(playlistIntent);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets progressWhenReady
   * so onCreateOptionsMenu starts it later. The flag is also saved with the instance state.
   */
  private void startRefreshAnimation() {
    boolean wait;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      wait = false;
    } else {
      wait = true;
    }
    progressWhenReady = wait;
  }

  /**
   * progressWhenReady is cleared in every case, so a later menu creation does not restart the
   * animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * statusText is updated even when the title view cannot be found.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * True only when a service and a playlist both exist and the screen playlist isSameAs the
   * service's.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean playing = audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    return playing;
  }

  /**
   * SEQUENTIAL resets the shuffle icon and uses tintColor; SHUFFLE keeps the current drawable and
   * uses defaultColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) {
      return;
    }
    int color;
    switch (shuffleMode) {
    case SEQUENTIAL:
      shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = tintColor;
      break;

    case SHUFFLE:
      color = defaultColor;
      break;

    default:
      shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends with
   * tintColor, the other two with defaultColor applied by the final setColorFilter.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    final ImageView switchStateButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (switchStateButton == null) {
      return;
    }

    int color;

    switch (repeatMode) {
    case OFF:
      switchStateButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = tintColor;
      break;

    case ONE_TRACK:
      switchStateButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = defaultColor;
      break;

    case ALL_TRACKS:
      switchStateButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      switchStateButton.setColorFilter(
        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      color = defaultColor;
      break;

    default:
      switchStateButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      switchStateButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    switchStateButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Sets the mode on the screen playlist and on the service's playlist, shuffling the screen
   * playlist on SHUFFLE, then stores the mode name under PLAYLIST_MODE and shows the toast when
   * given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled only when there is no screen playlist or its content
      // differs from the screen's.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? (!servicePlaylist.isSameContent(playlist)) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor pe = settings.edit();
      if (pe != null) {
        pe.putString(PLAYLIST_MODE, shuffleMode.name());
        pe.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * The mode goes to the service through setRepeatMode and to the screen playlist's field, then is
   * stored under REPEAT_MODE with an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor pe = settings.edit();
      if (pe != null) {
        pe.putString(REPEAT_MODE, repeatMode.name());
        pe.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * The stored name wins, with SEQUENTIAL as the default when none is stored; the playlist, the
   * service and finally SEQUENTIAL are used only when no preferences are available. A stored name
   * that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
        settings.getString(PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode with OFF as default; a stored name that is not a RepeatMode
   * constant makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
        settings.getString(REPEAT_MODE,
          Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Both modes live in this named preferences file, separate from the getPreferences file that
   * holds the list position.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.lormelin.rayvannynewsongs.AudioActivity",
      Context.MODE_PRIVATE);
  }

  /**
   * Brings the service onto the given playlist. A service without a playlist takes it directly;
   * one matching this.playlist takes it without changes. One that isSameAs the given playlist
   * first moves its index to the service's current item and copies the player state. Any other
   * service playlist is left alone and the method returns.
   */
  private void syncServicePlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist == null) {
        // Continue
      } else {
        if (servicePlaylist.matches(this.playlist)) {
          // continue
        } else if (servicePlaylist.isSameAs(playlist)) {
          int newIndex;
          newIndex = servicePlaylist.getIndex();
          // The service's own index is kept when it still points at the current item; else the
          // item is found by value, then by URI. For example, service index 2 no longer holding
          // the current item, found by URI at 5, sets index 5; an index still -1 is not applied.
          if ((newIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            newIndex = (currentItem != null ? playlist.indexOf(currentItem) : -1);
            if (newIndex == -1 && currentItem != null) {
              newIndex = playlist.indexOf(currentItem.uri);
            }
          } else {
            // Continue
          }
          if (playlist.isValidIndex(newIndex)) {
            playlist.setIndex(newIndex);
          }
        } else {
          return;
        }
        playlist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is reused with new text, so quick toggles replace the shown message instead of
   * queuing several toasts.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio351155.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * defaultColor comes from the dark swatch or, for -1, from the toolbar theme when one is set,
   * otherwise keeping its previous value. tintColor is defaultColor blended through the theme, or
   * equal to it without a theme. Transport buttons, title and times get defaultColor; the shuffle
   * and repeat indicators get tintColor.
   */
  private void applyToolbarColors(int toolbarDarkColor) {
    if (toolbarDarkColor == -1) {
      int themeResId = ThemeUtils.getThemeRes(Audio351155.this, R.attr.toolbar_theme);
      if (themeResId != 0 ) {
        defaultColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(Audio351155.this, themeResId));
      }
    } else {
      defaultColor = toolbarDarkColor;
    }
    tintColor = defaultColor;

    int themeResId = ThemeUtils.getThemeRes(Audio351155.this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      tintColor = ThemeUtils.blendThemeColor(ThemeUtils.getTheme(Audio351155.this, themeResId),
        defaultColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(defaultColor);
    }

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(defaultColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView switchStateButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (switchStateButton != null) {
      switchStateButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(defaultColor);
    }
  }

  /**
   * Builds "title (artist, album, year) url", leaving out empty parts, and wraps it in
   * listening_to. For example, title "T", artist "A", no album, year "Y" and URL "U" give "T (A,
   * Y) U". Without a title only the URL is used; with neither, the result is "".
   */
  private String buildListeningText(AudioItem audioItem) {
    String listening = "";
    if (audioItem != null) {
      String titleInfo = audioItem.title;
      if (titleInfo != null && titleInfo.length() > 0) {
        String artistInfo = audioItem.artist;
        String albumInfo = audioItem.album;
        // The third bracketed part is read from the item's station field.
        String yearInfo = audioItem.station;

        boolean hasArtistInfo = (artistInfo != null && artistInfo.length() > 0);
        boolean hasAlbumInfo = (albumInfo != null && albumInfo.length() > 0);
        boolean hasYearInfo = (yearInfo != null && yearInfo.length() > 0);

        if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
          titleInfo += " (";
          if (hasArtistInfo) {
            titleInfo += artistInfo;
            if (hasAlbumInfo) {
              titleInfo += ", " + albumInfo;
            }
            if (hasYearInfo) {
              titleInfo += ", " + yearInfo;
            }
          } else if (hasAlbumInfo) {
            titleInfo += albumInfo;
            if (hasYearInfo) {
              titleInfo += ", " + yearInfo;
            }
          } else if (hasYearInfo) {
            titleInfo += yearInfo;
          }
          titleInfo += ")";
        }

        // The URI is appended after a space only when the item's showsUri allows it.
        if (audioItem.showsUri()) {
          if (titleInfo.length() > 0) {
            titleInfo += " ";
          }
          titleInfo += audioItem.uri;
        }

        listening = titleInfo;
      } else {
        String urlString = audioItem.uri;
        if (urlString != null && urlString.length() > 0) {
          listening = audioItem.uri;
        }
      }
    }
    return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
  }

  /**
   * Requires mounted external storage, a playlist, a valid index and a non-live item. A ringtone
   * (type 1) also needs a phone, while notification and alarm sounds do not. The item, playlist
   * folder and type go to SetRingtoneService; every refusal is a toast, most naming the sound
   * type.
   */
  private void setRingtoneFromItem(int playlistItemIndex, int ringtoneType) {
    String ext = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(ext)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem audioItem = (playlist.isValidIndex(playlistItemIndex) ?
        playlist.getItem(playlistItemIndex) : null);
      if (audioItem != null) {
        if (audioItem.source.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        } else if (hasPhoneService() || ringtoneType != 1) {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.lormelin.rayvannynewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The three RingtoneManager constants are the 1, 2 and 4 passed by the callers; any other value
   * throws IllegalArgumentException, so a new type must be added here as well.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
   */
  private boolean hasPhoneService() {
    boolean haveService = false;
    TelephonyManager telManager = (TelephonyManager)getSystemService(
      Context.TELEPHONY_SERVICE);
    if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      haveService = true;
    }
    return haveService;
  }

  /**
   * "Audio".toLowerCase() + "_event" gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    String analyticsEventName = "Audio".toLowerCase() + "_event";
    return analyticsEventName;
  }

  /**
   * Before API 23 writing settings needs no runtime grant, so true is returned there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(Audio351155.this);
    }
    return canWrite;
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; back or a
   * touch outside goes to cancelListener.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener dialogListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, dialogListener)
    .setNegativeButton(android.R.string.cancel, dialogListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }


  /**
   * The first three are both permission request codes and values of pendingPermissionRequestCode;
   * 50 marks the write-settings activity result. All four must stay distinct.
   */
  static final class RequestCodes {
    static final int PERMISSION_WRITE_FOR_RINGTONE = 1;
    static final int PERMISSION_WRITE_FOR_NOTIFICATION = 2;
    static final int PERMISSION_WRITE_FOR_ALARM = 3;
    static final int PERMISSION_START_WRITE_SETTINGS = 50;
  }

  /**
   * Keys in the getAppPreferences file; the stored values are enum constant names.
   */
  static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  static final String REPEAT_MODE = "REPEAT_MODE";
}
