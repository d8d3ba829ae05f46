/*
 * Downloads one URI per start intent to a file path on the IntentService worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, PROGRESS, CANCELLED, ERROR or DOWNLOADED.
 * Every broadcast carries the extras of the request intent plus its own status extras. Cancel
 * intents are acted on in onStartCommand on the main thread, before they are queued. There they
 * set volatile cancelled flags on the service and on the current ProgressNotifier. The running
 * fetch sees the flag through the return value of onProgress. The fields fromUri, timestamp,
 * cancelled and progressListener are written by the worker and read by the main thread to decide
 * whether a cancel matches.
 */
package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These describe the download in progress, so onStartCommand can tell whether a cancel request
     * targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each download.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so it exists before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the notifier too means a fetch still running reports true from its next
        // onProgress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; each download starts uncancelled.
        if ("com.lormelin.rayvannynewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Resetting here keeps a cancel aimed at an earlier download from stopping this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
        // A missing timestamp becomes 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.lormelin.rayvannynewsongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lormelin.rayvannynewsongs.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.lormelin.rayvannynewsongs.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI when the URI itself is missing.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means downloadFile has already sent its error broadcast, so nothing more
        // is sent here.
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success, so a download stopped part way reports CANCELLED even though a
        // file object came back.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        if (toFile != null) {
            sendDownloadedBroadcast(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.lormelin.rayvannynewsongs.FileDownloader.action.CANCEL")) {
                    String extra = intent.getStringExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI");
                    long extraTimestamp = intent.getLongExtra("com.lormelin.rayvannynewsongs.extra.TIMESTAMP", 0);
                    // With a current timestamp of 1000, a cancel stamped 999 does not match, while
                    // 1000 or 1500 does; a zero on either side always matches.
                    boolean match = (extraTimestamp == 0 || timestamp == 0) || extraTimestamp >= timestamp;

                    // a cancel without a uri cancels the current download
                    if (extra == null || extra.length() > 0 && (extra.equals(fromUri) && match)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast names the current fromUri, not the URI in the cancel
                        // intent.
                        sendCancelledBroadcast(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The intent is still passed on and queued for onHandleIntent, which skips cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null after an
     * IOException. It throws IllegalArgumentException when no file name can be derived for a
     * directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory, a name is guessed from the URI; for example, toPath /sdcard/Music with
        // a URI ending in song.mp3 gives /sdcard/Music/song.mp3.
        if (toFile.isDirectory()) {
            // toPath is a directory
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // An existing file is returned without any download or DOWNLOADING broadcast, and
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager manager  = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, a single release frees the lock however it was
                // acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // not supported on some devices; continue without the lock
                    e.printStackTrace();
                }
            }

            try {
                // The resolved absolute path is what the DOWNLOADING broadcast reports.
                toPath = toFile.getAbsolutePath();
                sendDownloadingBroadcast(fromUri, toPath, intent);
                // A fresh notifier per download gets a copy of the intent. It is stored in the
                // field so that onStartCommand and onDestroy can flag it.
                progressListener = new ProgressNotifier(fromUri, new Intent(intent));
                FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), intent);
            }
        } finally {
            // The finally block runs on every exit, including the return inside the try. The
            // isHeld check skips release when acquire failed.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * Written on the worker thread and read on the main thread.
     */
    private volatile ProgressNotifier progressListener;

    /**
     * Receives FileFetcher callbacks, turns them into PROGRESS broadcasts, and reports
     * cancellation through the return value of onProgress.
     */
    private final class ProgressNotifier implements FileFetcher.ProgressListener {
        private String fromUri;
        private long total;
        volatile boolean cancelled;
        private Intent intent;

        ProgressNotifier(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The size is 5% of the total, at least 2097152 bytes: a 100,000,000-byte total gives
            // 5,000,000, a 10,000,000-byte total gives 2097152, and a total of 0 before
            // setTotalBytes also gives 2097152.
            return Math.max((int) (total * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long total) {
            this.total = total;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no further progress is broadcast, and true is returned to the
            // fetcher.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progress, total, intent);
            }
            return cancelled;
        }
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the status extras put afterwards replace any
        // of the same name; the other senders follow the same order.
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendProgressBroadcast(String fromUri, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.PROGRESS_BYTES", progress);
        // The total is whatever setTotalBytes last gave, or 0 if it was never called.
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        // The message may be null when the exception carries none.
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lormelin.rayvannynewsongs.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lormelin.rayvannynewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

}
