package com.lormelin.rayvannynewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading a cache map in the background.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.lormelin.rayvannynewsongs.extra.FILENAME";
    private static final String ACTION_CANCEL = "com.lormelin.rayvannynewsongs.AudioCacheLoader.action.CANCEL";
    private static final String ACTION_CANCELLED_BROADCAST = "com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_LOADED_BROADCAST = "com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FNF_BROADCAST = "com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR_BROADCAST = "com.lormelin.rayvannynewsongs.AudioCacheLoader.broadcast.ERROR";

    private CancelSignal cancelSignal;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed. The
     * service should clean up any resources it holds (threads, registered receivers, etc) at this
     * point.  Upon return, there will be no more calls in to this Service object and it is
     * effectively dead. Do not call this method directly.
     * </p>
     * It cancels a current cache map loading.
     */
    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        if (filename != null && filename.length() > 0) {

            Intent msg;
            // Each request gets a new signal. A cancel that arrives before this assignment reaches
            // only the previous request's signal. The local stays when onDestroy clears the field.
            final CancelSignal signal = new CancelFlag();
            cancelSignal = signal;

            try {

                AudioCacheMap map = new AudioCacheMap(null);
                map.load(this, filename, signal);

                // Cancellation is checked after load returns. A cancelled map is discarded and
                // never put into AudioCacheService.
                if (signal.isCancelled()) {

                    msg = new Intent();
                    msg.setAction(ACTION_CANCELLED_BROADCAST);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        // The request's extras are copied into the reply so receivers can match it
                        // to their request.
                        msg.putExtras(intent);
                    }

                    msg.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(msg);
                } else {
                    // The map is registered before the loaded broadcast so receivers can fetch it
                    // at once.
                    AudioCacheService.putCacheMap(filename, map);

                    msg = new Intent();
                    msg.setAction(ACTION_LOADED_BROADCAST);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        msg.putExtras(intent);
                    }

                    localBroadcastManager.sendBroadcast(msg);
                }
                // Returning here skips the error broadcast at the end.
                return;

            } catch (FileNotFoundException e) {
                msg = new Intent();
                msg.setAction(ACTION_FNF_BROADCAST);
                msg.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    msg.putExtras(intent);
                    localBroadcastManager.sendBroadcast(msg);
                } else {
                    localBroadcastManager.sendBroadcast(msg);
                }
                return;

            } catch (IOException e) {
                // Other read failures fall through to the error broadcast below.
                e.printStackTrace();
            }
        }

        // missing filename or failed read
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR_BROADCAST);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            localBroadcastManager.sendBroadcast(msg);
        } else {
            msg.putExtras(intent);
            localBroadcastManager.sendBroadcast(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                // Stopping runs onDestroy, which cancels the signal again and clears it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
