package com.mivorio.dev804224.app974047;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Joins the app's parts under Robolectric as the system would: binding reaches the running
 * AudioService and AudioCacheService, and started services handle their intents.
 */
final class AppDriver {
    /**
     * Reset before any service is set up, so that every receiver registers with the new instance.
     */
    final Application app = newBroadcastManager(RuntimeEnvironment.getApplication());
    final AudioService audioService = Robolectric.setupService(AudioService.class);
    final AudioCacheService cacheService = Robolectric.setupService(AudioCacheService.class);

    AppDriver() {
        ShadowApplication shadowApp = shadowOf(app);
        // Binding returns these services' own binders, so clients reach the instances the test
        // holds.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Starts a screen to resumed and lets the services it starts run, its PlaylistManager first.
     */
    <T extends Activity> T start(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        runServices();
        return screen;
    }

    /**
     * The playlist's own item behind a row of the screen's list.
     */
    static AudioItem item(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /**
     * Delivers every started service intent, an IntentService's on its handler method as its
     * worker thread would, and runs the main looper in between, until none is left.
     */
    void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        idle();
        // The main looper runs after each intent, so work it posts can start more services, and
        // the loop picks those up too.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
            Class<?> type = classOf(intent);
            if (intent.getAction() == null && (type == AudioService.class || type == AudioCacheService.class)) {
                continue; // a bind is recorded as a start too
            } else if (type == AudioService.class) {
                // Every delivery uses flags 0 and startId 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // The isAssignableFrom check above makes this cast hold.
                handle((Class<? extends IntentService>) type, intent);
            }
        }
    }

    /**
     * LocalBroadcastManager keeps its instance, with the receivers of earlier tests and their main
     * looper, in a static field; each test starts with a new one.
     */
    private static Application newBroadcastManager(Application app) {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return app;
    }

    static void handle(Class<? extends IntentService> type, Intent intent) {
        // create() runs onCreate before the handler, and onDestroy follows it, as around a real
        // worker run.
        Service service = Robolectric.buildService(type, intent).create().get();
        try {
            // getDeclaredMethod finds onHandleIntent only when type declares it itself, not when
            // it inherits it.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service.onDestroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Class<?> classOf(Intent intent) {
        try {
            // The intent must name a component; one without a component throws
            // NullPointerException here.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
