/*
 * Drives one Activity under Robolectric and stands in for the device around it. The constructor
 * creates a single AudioService and registers its binder, so every bind to that component reaches
 * the same instance. The start, rotate, click and contextMenu methods all end in settle, which
 * alternates idling the main looper with draining the queue of started-service intents. Each
 * intent goes either to that AudioService or to a cached service of its class, and is logged in
 * started. Other helpers read list rows, write a playlist file and serve a status page, and
 * destroy tears all of it down at the end of a test.
 */
package com.lormelin.rayvannynewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a screen by its launcher intent and plays the system's part: it binds the screen to a
 * real AudioService and runs the services the screen starts (its playlist manager, the player,
 * SetRingtoneService) as the device would.
 */
class ScreenHarness<T extends Activity> {
    final Class<T> screen;
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController;
    final AudioService audio;
    /** Every service intent the screen started, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * One instance per service class, created on its first intent and reused, so later intents
     * reach the same object and its state.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Null until start is called; rotate, the row helpers and click all need start first.
     */
    ActivityController<T> controller;
    /**
     * Null unless streamServer ran; destroy stops it only then.
     */
    private HttpServer server;
    T activity;

    ScreenHarness(Class<T> screen) {
        this.screen = screen;
        // The device decodes every track as one minute of audio, ready 10 ms after asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // create() runs onCreate only; onStartCommand runs later, once per intent, through run.
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // The binder is taken once here, so every connection the screen makes shares it and talks
        // to the same audio object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    String name() {
        return screen.getSimpleName();
    }

    static Intent launcherIntent(Class<?> screen) {
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit component, the way a launcher opens
        // the screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
    }

    /** Starts the screen with its launcher intent (and the extras given), and lets it settle. */
    T start(Bundle extras) {
        Intent intent = launcherIntent(screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() moves the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        // Settling here runs the services the screen started while coming up, before the caller
        // inspects it.
        settle();
        return activity;
    }

    /** Turns the device: the screen is recreated with its saved state. */
    T rotate() {
        // recreate saves state and builds a new instance, so activity must be reassigned; a
        // reference kept from before points at the destroyed screen.
        controller.recreate();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs every service the screen started, and what they post, until nothing is left. */
    void settle() {
        // At most 50 rounds. Each round first idles 100 ms of main-looper time, so posted work and
        // delayed callbacks such as the 10 ms media prepare run, and then takes one started
        // intent. The loop returns as soon as the queue is empty.
        for (int round = 0; round < 50; ++round) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedService removes the intent from the queue, so each intent runs once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Added before running, so started.size() is this intent's 1-based position and serves
            // as its startId.
            started.add(intent);
            run(intent);
        }
    }

    private void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService intents go to the bound instance, so start commands and binder calls
            // share one object.
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, started.size());
                return;
            }
            Service service = services.get(type);
            if (service == null) {
                // Built and created on the first intent for this class only.
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            if (service instanceof IntentService) {
                PlaylistManagerHarness.runWorker((IntentService) service, intent);
            } else {
                service.onStartCommand(intent, 0, started.size());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last intent started for a service of the given class, or null. */
    Intent lastStarted(Class<?> service) {
        // Walking backward returns the newest match; the class name is compared exactly, so a
        // subclass does not match.
        for (int i = started.size() - 1; i >= 0; --i) {
            if (started.get(i).getComponent().getClassName().equals(service.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Lays the list out at the given height, as the screen shows it. */
    LinearLayoutManager layOut(int height) {
        RecyclerView list = list();
        // A fixed 480-pixel width and the given height, both EXACTLY. Measure and layout must both
        // run before RecyclerView binds child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return (LinearLayoutManager) list.getLayoutManager();
    }

    /** The titles the list's rows show. */
    List<String> rows() {
        RecyclerView list = list();
        // 4000 pixels tall, so that every row of a short list is laid out and has a view holder
        // for row(i).
        layOut(4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
            rows.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    View row(int index) {
        // A view holder exists only for laid-out positions, so call layOut or rows first.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        // The click may start services, so settle runs them before returning.
        activity.findViewById(id).performClick();
        settle();
    }

    /** The screen's saved playlist, as its manager writes it, with the tracks given as uri, title, source. */
    void savePlaylist(String... tracks) throws Exception {
        org.json.JSONArray array = new org.json.JSONArray();
        // The tracks come in triples of uri, title and source. For example, ("a.mp3", "A",
        // "ASSET") gives one track. A count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException. The description is always empty.
        for (int i = 0; i < tracks.length; i += 3) {
            array.put(new org.json.JSONObject().put("uri", tracks[i]).put("title", tracks[i + 1])
                    .put("description", "").put("source", tracks[i + 2]));
        }
        // substring(5) drops the first five characters of the simple name. For Audio351163 the
        // folder becomes "Audio351163/playlist_822985_681005_351163".
        String json = new org.json.JSONObject().put("id", screen.getName())
                .put("folder", name() + "/playlist_822985_681005_" + name().substring(5)).put("repeatMode", "OFF")
                .put("shuffleMode", "SEQUENTIAL").put("tracks", array).toString();
        // Written as "<screen>_playlist.json" in app-private files; MODE_PRIVATE replaces any
        // earlier file.
        try (FileOutputStream out = app.openFileOutput(name() + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /** A SHOUTcast server on this machine whose status page gives the line; returns a stream of it. */
    String streamServer(String statusLine) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; it wraps the status line in a minimal HTML body.
        server.createContext("/7.html", exchange -> {
            byte[] body = ("<html><body>" + statusLine + "</body></html>").getBytes("UTF-8");
            // The length is the UTF-8 byte count, which can differ from the character count of the
            // line.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URL shares the host and port of the status page; its path is "/;stream.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    void contextMenu(int row, String title) {
        // The menu is built directly instead of through a touch gesture; the row's
        // createContextMenu lets the screen fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
            titles.add(item.getTitle().toString());
        }
        // The titles seen are collected so that the failure names the items that were available.
        throw new AssertionError(title + " not in " + titles);
    }

    /** Waits for a track-info fetch running in the background to reach the screen. */
    Dialog trackInfoDialog() throws InterruptedException {
        // Up to 100 tries, about five seconds in all. The real sleep lets the background thread
        // progress, and the idle then runs whatever that thread posted to the main looper.
        for (int i = 0; i < 100; ++i) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text tells the track info dialog apart from any other dialog that is
            // showing.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no track info dialog");
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden or gone fields give null, so a test can assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void destroy() {
        // Resets Robolectric's static data-source registry, so the next test starts without this
        // test's sources.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order; this is skipped when start never
            // ran.
            controller.pause().stop().destroy();
        }
        // Destroyed last, after the activity has been torn down.
        audioController.destroy();
    }
}
