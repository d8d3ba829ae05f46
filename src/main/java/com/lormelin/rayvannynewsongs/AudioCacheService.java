/*
 * Keeps the in-memory cache map for the selected cache file and drives separate download, save,
 * load and update services, turning their local broadcasts into item status changes and its own
 * AudioCache broadcasts. Clients call the AudioCacheApi methods through the binder or send start
 * intents that onStartCommand handles. download marks an item QUEUED, starts FileDownloader tagged
 * with currentFile, and holds a foreground notification whose users are counted in
 * activeDownloads. The receivers registered in onCreate match each result to the current map, drop
 * it from pendingDownloads and, when the count reaches zero, save if changed and leave the
 * foreground. Each status change stamps lastChangeMillis, a successful save sets lastSaveMillis to
 * the save's start time, and isChanged compares the two. Maps are shared by file name through the
 * static cacheMaps table, where a map is put before a save is started or a load is meant to fill
 * it.
 */
package com.lormelin.rayvannynewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private SharedPreferences file where markNotFound writes "notfound_" flags that
     * requestLoad reads back.
     */
    private static final String SHARED_PREFS = "AudioCacheService";

    /**
     * Name of the selected cache file, or empty before any selection. Downloads carry it as
     * AUDIO_CACHE_FILENAME so that their broadcasts can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * Start time of the last save that reported SAVED, copied from saveStartMillis; zero until
     * then.
     */
    private long lastSaveMillis;
    /**
     * Set by startSaving when a saver is launched, so a later SAVED can mark everything older than
     * that moment as saved.
     */
    private long saveStartMillis;
    /**
     * Name of the save in progress, empty when none. startSaving refuses a second save for the
     * same name while it is set, and the saver receiver acts only on results for this name.
     */
    private String pendingSaveName;
    /**
     * Keys of downloads this service is tracking; set to null rather than left empty once the last
     * key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the latest item status change, also stamped after loads and merges; compared with
     * lastSaveMillis by isChanged.
     */
    private long lastChangeMillis;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in progress, empty when none; loadFile will not start a second load for the
     * same name while it is set.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Number of downloads holding the foreground notification.
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File to load once the pending save ends; the saver receiver loads it and clears it, and
     * loadFile clears it when that name is loaded directly.
     */
    private String nextFile = "";
    /**
     * Optional extra listener that receives every status change after the STATUS_CHANGE broadcast,
     * when it is not null.
     */
    private StatusListener listener;

    /**
     * Process-wide table of maps by cache file name, shared by every instance of this class and
     * created on first put. ConcurrentHashMap accepts no null values, which is why putCacheMap
     * removes the entry for a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns delete results reported by a map into a DELETED broadcast or an ERROR broadcast
     * carrying the file path in the message.
     */
    private AudioCacheMap.DeleteCallback cacheEventListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Map of the selected file. onCreate replaces it if it is null or the EMPTY map, switchToFile
     * and the loader receiver swap it, and onDestroy detaches and nulls it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);

    /**
     * Set in onCreate before any receiver is registered; every broadcast this service sends or
     * hears goes through it and stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to every map that becomes current. Stamping lastChangeMillis first is what makes
     * isChanged report unsaved work after any status change.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lormelin.rayvannynewsongs.extra.STATUS", status.name());
            intent.putExtra("com.lormelin.rayvannynewsongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Null or empty keys are ignored; a null map removes the entry for the key instead of storing
     * it.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(key, map);
                else cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been put, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) return cacheMaps.get(key);
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients reach
        // the AudioCacheApi methods.
        IBinder binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver below is registered with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification needs an existing channel; the "audio_cache" id here must
        // match the one used in getNotificationBuilder. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; this only replaces a null or EMPTY one.
        // Attaching itemListener is what lets status changes mark the cache as changed.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheEventListener);
        cacheMap.statusListener = itemListener;

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and nulls the field, so a receiver is registered at most once per
        // instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lormelin.rayvannynewsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save pending, so the first startSaving call for any name is
                // accepted.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load pending, so the first loadFile call for any name is
                // accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this service does not hear the
        // outcome of the save started below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending name lets the final saveIfChanged start even if an earlier save
            // of the same file never reported back.
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaving puts this map into the table
        // for the saver.
        saveIfChanged();

        // A map put into the static table outlives this service; detaching the listeners stops it
        // from calling back into a destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves the current map under currentFile only when isChanged is true; startSaving ignores an
     * empty currentFile.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFile, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by exact string; an unknown action does nothing beyond returning
        // START_NOT_STICKY.
        final String action = intent.getAction();

        // START and SET_ITEM have empty branches: sending them only starts the service, running
        // onCreate if it was not already running.
        if (action.equals("com.lormelin.rayvannynewsongs.AudioCache.action.START")) {
        } else if (action.equals("com.lormelin.rayvannynewsongs.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile; if both are empty the key
            // stays empty or null and startSaving ignores it.
            String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;

            // With ONLY_IF_CHANGED true the save is skipped when nothing changed since the last
            // save; the default false saves unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) saveCache(key);
        } else if (action.equals("com.lormelin.rayvannynewsongs.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile as SAVE_CACHE; loadFile then ignores an empty
            // name or one that is already loading.
            String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;

            loadFile(key);
        } else if (action.equals("com.lormelin.rayvannynewsongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lormelin.rayvannynewsongs.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false. A missing FROM_URI yields null, for which
            // download returns false without doing anything.
            String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.lormelin.rayvannynewsongs.AudioCache.action.DELETE")) {
            // deleteCached returns false for a missing key, an uncached item or when storage use
            // is not allowed.
            String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * True only when some change is newer than the start time of the last successful save. Both
     * fields start at zero, so a fresh instance reports no change.
     */
    private boolean isChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once and reused. Progress updates call setContentText and setProgress on this shared
     * builder, so each update carries the values of the last one until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null or empty keys are ignored. apply writes the flag asynchronously, and requestLoad skips
     * any name flagged here.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty key, a null map, or a name whose save is still pending. The map is put
     * into the static table under the key before the saver starts. ContextCompat uses
     * startForegroundService from Android 8 on, which obliges the saver to enter the foreground
     * soon after it starts.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(pendingSaveName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FILENAME", key);
            pendingSaveName = key;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Saves the current map under the given key, which may differ from currentFile when SAVE_CACHE
     * names a file explicitly.
     */
    private void saveCache(String key) {
        startSaving(key, cacheMap);
    }

    private void switchToFile(String key, boolean transferSyncRunning) {
        // If no map is registered for key, the current map (a fresh one without
        // transferSyncRunning) is registered under key and handed to the loader to fill. The
        // LOADED broadcast for this name calls switchToFile again with
        // transferSyncRunning set. If a map is registered, its callbacks are pointed at this
        // service and, with transferSyncRunning, the current map's entries are merged into it
        // before it becomes current.
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            // With transferSyncRunning false the previous map is dropped here; selectFile has
            // already put it into the table under its old name when a file was selected before.
            if (!transferSyncRunning) cacheMap = new AudioCacheMap(cacheEventListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            map.deleteCallback = cacheEventListener;
            map.statusListener = itemListener;
            if (transferSyncRunning && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }

        // Set in both branches, even while a load is still running, because the LOADED handler
        // only accepts a result whose name equals currentFile.
        currentFile = key;
    }

    /**
     * Skips a null or empty name and a name that is already loading; loadingFilename is cleared by
     * the loader receiver when a result for that name arrives.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FILENAME", key);
            loadingFilename = key;
            startService(serviceIntent);
            // Clearing a matching nextFile stops the saver receiver from loading the same file a
            // second time.
            if (key.equals(nextFile)) nextFile = "";
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Accepts a downloader broadcast when it is tagged with currentFile or when its URI is already
     * an item in the current map; other broadcasts are ignored except for the DOWNLOADED
     * forwarding below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Whether the broadcast belongs to the currently selected cache file.
            String itemName = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.AUDIO_CACHE_FILENAME");
            boolean current = itemName != null && itemName.equals(currentFile);

            if ("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
                // addPendingDownload does nothing if download already added the key.
                // activeDownloads is not raised here; only download raises it.
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Setting the status triggers itemListener, which stamps lastChangeMillis, so
                    // the saveIfChanged call below sees the change.
                    if (current || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is caught and ignored, so the only effect is
                        // that nothing autoplays.
                        if (autoplay) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed from the set below, because afterwards
                        // isPendingDownload would always return false for it.
                        boolean isPending = current || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads lower the count. It is clamped at zero so that
                        // surplus results cannot push it negative; for example a count of 1 drops
                        // to 0, which saves any changes and removes the foreground notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the item was found in the current map above, so such a
                    // download is applied here and forwarded to the updater as well.
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String toPath = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH");
                        // All three of itemName, fromUri and toPath must be non-empty. The
                        // downloader's extras are copied first, then the three are set again under
                        // the updater's own keys.
                        if (itemName != null && !itemName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.lormelin.rayvannynewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUDIO_CACHE_FILENAME", itemName);
                            serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }


            } else if ("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the download notification for a matching download; it does not change
                // the item's status.
                final String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.lormelin.rayvannynewsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lormelin.rayvannynewsongs.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH");

                    // Shows only the file name: the text after the last '/' or, when there is
                    // none, after the last '\\'. For example "/cache/audio/song.mp3" becomes
                    // "song.mp3"; a missing path shows empty text.
                    String text = "";
                    if (toPath != null) {
                        text = toPath;
                        int slashAt = text.lastIndexOf('/');
                        if (slashAt < 0) slashAt = text.lastIndexOf('\\');
                        if (slashAt >= 0) text = text.substring(slashAt + 1);
                    }

                    // The byte counts are used directly as the maximum and current progress; a
                    // missing extra gives zero.
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download, so this replaces the
                    // foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.hasItem(fromUri))) {
                    // The status is set for any matching download, but the set and the count
                    // change only for tracked ones.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean isPending = current || isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (current || cacheMap.hasItem(fromUri))) {
                    // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                    // otherwise broadcastError sends an empty FILE.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same tracked-download countdown as for DOWNLOADED and CANCELLED: remove the
                    // key, lower the count, and at zero save if changed and leave the foreground.
                    boolean isPending = current || isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves it unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null key or when no set exists.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Announces a finished download of fromUri to toPath; sent both for the current map's items
     * and for results reported by the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with an empty FILE extra, for failures that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, this puts the message in ERROR_MESSAGE and the item key in
     * FILE.
     */
    final void broadcastErrorFor(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful delete, either from deleteCached or from a map through
     * cacheEventListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied, including a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormelin.rayvannynewsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on results for pendingSaveName; results for other names are ignored. Every
     * accepted outcome clears the pending name and then starts any deferred load from nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lormelin.rayvannynewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                if (key != null && key.equals(pendingSaveName)) {
                    // lastSaveMillis takes the time the save started, not when SAVED arrives. A
                    // change made while the saver was running therefore still counts as unsaved,
                    // e.g. a save started at 900 ms, a change at 1000 ms and SAVED at 1200 ms gives
                    // isChanged() true.
                    lastSaveMillis = saveStartMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared after the SAVED broadcast so that startSaving accepts this name
                    // again.
                    pendingSaveName = "";
                    // A load deferred until the save finished starts only now, after the pending
                    // save has ended.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.lormelin.rayvannynewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                if (key != null && key.equals(pendingSaveName)) {
                    // lastSaveMillis is left as it was, so isChanged stays true and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(key);
                    pendingSaveName = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.lormelin.rayvannynewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                if (key != null && key.equals(pendingSaveName)) {
                    // As with a cancelled save, the change state stays unsaved and a deferred load
                    // still starts.
                    broadcastError();
                    pendingSaveName = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a plain load of the selected file, or a
     * MERGE_AND_DELETE load started by requestLoad to fold another cache file into the current
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.MERGE_AND_DELETE", false);
                    // The map stored under filename takes over the listeners, absorbs the current
                    // entries and becomes current, and is then stored under currentFile. The other
                    // file is deleted, flagged as not found and removed from the table.
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one and delete its file.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            // With no map stored under filename, nothing happens at all: no merge,
                            // no delete and no LOADED broadcast.
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = cacheEventListener;
                                    map.statusListener = itemListener;
                                    if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
                                    cacheMap = map;
                                    AudioCacheService.putCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is ignored.
                                File loadedFile = getFileStreamPath(filename);
                                final String path = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {

                                        }
                                    });

                                    task.execute(path);
                                }

                                // Flagged whatever the delete result, so requestLoad will not
                                // start another merge for this name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under currentFile.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // With transferSyncRunning true, entries gathered in the current map while
                        // the load ran are merged into the loaded map.
                        switchToFile(filename, true);
                        if (filename.equals(nextFile)) nextFile = "";
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so loadFile accepts this name again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                // Only the load in progress can be cancelled; a stale result for another name is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged, so requestLoad stops asking for
                // it; no error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped silently; only the plain load in progress
                // reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, to which DOWNLOADED broadcasts for other cache
     * files are forwarded; it runs the same tracked-download countdown as FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", false);
                    // Autoplay runs here for downloads recorded in another cache file, as it does
                    // for the current map in FileDownloaderReceiver.
                    if (autoplay) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a tracked key also lowers the count
                    // and may end the foreground state.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.KEY");
                // Untracked keys are ignored. Tracked ones are removed and counted down with no
                // broadcast; the same holds for the ERROR branch below.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.lormelin.rayvannynewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The setters delegate to the current map and do nothing after onDestroy has nulled it. Status
     * changes made through them reach itemListener and so mark the cache as changed.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) cacheMap.setSaved(key, saved);
    }

    /**
     * Returns true when the download is already tracked, already cached, or started, and false for
     * a null map, a null or empty key, or when storage use is not allowed. An item that is marked
     * cached but whose file is missing is downloaded again.
     */
    @Override
    public final boolean download(String key, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) return true;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!replace && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    // Already cached.
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lormelin.rayvannynewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", key);
                    intent.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (CachePreferences.canUseStorage()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download raises the count by one. It is raised before
                // startForeground, and the receivers lower it again for tracked downloads when
                // they finish, fail or are cancelled.
                ++activeDownloads;
                // The notification uses the same id as the progress updates, so those updates
                // replace it.
                startForeground(R.id.audio_download_notification, notification);
                // The item stays QUEUED until the downloader broadcasts DOWNLOADING.
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                // The mkdirs result is not checked; an existing directory is left as it is.
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is stored on the item first, so that TO_PATH below and later
                // getCachePath calls return the same path.
                String path = cacheMap.makePath(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", key);
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY", autoplay);
                // Receivers compare this tag with currentFile, so if another file is selected
                // before the download ends, its result is forwarded to the updater.
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.lormelin.rayvannynewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.lormelin.rayvannynewsongs.extra.OVERWRITE", replace);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lormelin.rayvannynewsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Added after the service start; from then on, repeat calls for the key return
                // true at the top without starting anything.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean downloadFile(String key) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // Sends a cancel only for items that are QUEUED or DOWNLOADING. The status and count
        // change later, when the downloader's CANCELLED broadcast arrives.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.lormelin.rayvannynewsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", key);
                serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public final boolean deleteCached(String key) {
        // Returns true for any cached item, even one with no stored path, where nothing is done.
        // Returns false for a null map, an empty key, disallowed storage or an uncached item.
        if (cacheMap != null && key != null && key.length() > 0 && CachePreferences.canUseStorage()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // An existing file is deleted asynchronously and the item is reset in the
                    // callback; a missing file resets the item at once, with no DELETED broadcast.
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setSaved(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    } else {
                        cacheMap.setSaved(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() once the map has been nulled by onDestroy.
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) return cacheMap.hasItem(key);
        return false;
    }

    @Override
    public final boolean isInCache(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        // Returns an empty string when no map is set.
        if (cacheMap != null) return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final void selectFile(String key) {
        // Selecting the current file does nothing. With a file already selected, its map is stored
        // under its old name and saved, then the new file gets its stored map or a fresh one that
        // the loader fills.
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFile)) return;
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    switchToFile(key, true);
                    return;
                }
            }
            switchToFile(key, false);
        }
    }

    @Override
    public final void requestLoad(String key) {
        // Looks up the "notfound_" flag before starting anything, so a file already merged or
        // found missing is never requested again.
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences(AudioCacheService.SHARED_PREFS, Context.MODE_PRIVATE);
                if (sharedPrefs != null) notFound = sharedPrefs.getBoolean("notfound_" + key, false);
            }
            // Skips the selected file; the loader runs in merge mode, and AudioCacheLoaderReceiver
            // merges the result into the current map.
            if (!notFound && !key.equals(currentFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.FILENAME", key);
                serviceIntent.putExtra("com.lormelin.rayvannynewsongs.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

}
