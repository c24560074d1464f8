package com.torvalin.lagubetrandpeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric: creates and runs the services
 * the app starts and binds, delivers what the main looper holds, and gives MediaPlayer media info.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    AppHost() {
        // Each test is a new process: the statics that the app and the support library keep start
        // empty again.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
        clearStatic(AudioService.class, "instance");
        clearStatic(Audio615825_PlaylistManager.class, "currentPlaylist");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindOnly.add(bindable(new Intent("com.torvalin.lagubetrandpeto.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
        bindable(new Intent("com.torvalin.lagubetrandpeto.audio.action.PLAY", null, app, AudioService.class));
    }

    /**
     * Robolectric lists a bound intent among the started ones; Android does not start a service
     * for a bind, so the host skips the intents that the app only binds with, and the second
     * listing of an intent that the app both starts and binds with.
     */
    private boolean isBindOnly(Intent intent, Intent previous) {
        for (Intent bind : bindOnly) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return intent == previous;
    }

    private Intent bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return service(serviceClass.getName());
    }

    /**
     * Opens the screen with the intent, and runs the app until its list is shown.
     */
    ActivityController<Audio615825> open(Intent intent) {
        ActivityController<Audio615825> controller = Robolectric.buildActivity(Audio615825.class, intent).setup();
        until(() -> controller.get().recyclerView.getAdapter() != null);
        settle();
        return controller;
    }

    ActivityController<Audio615825> open() {
        return open(new Intent(app, Audio615825.class));
    }

    /**
     * Saves the screen's playlist file with the given tracks, as a later start finds it.
     */
    void savePlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio615825/playlist_0";
        builder.ownerClassName = Audio615825.class.getName();
        builder.setTracks(files, titles, descriptions, types);
        new Playlist.PlaylistStore(builder.build()).save(app, "Audio615825_playlist.json");
    }

    /**
     * Chooses an item of a track's context menu, as a long press and a tap on it do.
     */
    static void contextItem(Audio615825 screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a private field of the app's, where the app keeps what a test checks.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the app's started services and main looper until nothing has happened for a while.
     */
    void settle() {
        until(() -> false, 300);
    }

    /**
     * Runs the app until the condition holds, or fails after ten seconds.
     */
    void until(BooleanSupplier condition) {
        if (!until(condition, 10000)) {
            throw new AssertionError("The app did not get there in time");
        }
    }

    private boolean until(BooleanSupplier condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            boolean busy = false;
            Intent intent;
            Intent previous = null;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!isBindOnly(intent, previous)) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
                previous = intent;
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if ((now - quietSince >= quietMillis) || (now > deadline)) {
                return false;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }
}
