package com.lormelin.rayvannynewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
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
    private final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<T> controller;
    T activity;

    ScreenHarness(Class<T> screen) {
        this.screen = screen;
        // The device decodes every track as one minute of audio, ready 10 ms after asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    static Intent launcherIntent(Class<?> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
    }

    /** Starts the screen with its launcher intent (and the extras given), and lets it settle. */
    T start(Bundle extras) {
        Intent intent = launcherIntent(screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Turns the device: the screen is recreated with its saved state. */
    T rotate() {
        controller.recreate();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs every service the screen started, and what they post, until nothing is left. */
    void settle() {
        for (int round = 0; round < 50; ++round) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent);
            run(intent);
        }
    }

    private void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, started.size());
                return;
            }
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, started.size());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last intent started for a service of the given class, or null. */
    Intent lastStarted(Class<?> service) {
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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return (LinearLayoutManager) list.getLayoutManager();
    }

    /** The titles the list's rows show. */
    List<String> rows() {
        RecyclerView list = list();
        layOut(4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
            rows.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
    }
}
