package com.brabetra.moeslimapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, which neither runs started services nor answers binds: the
 * app's services are created once each, binds get their real binders, and started intents are
 * delivered to them until no work is left.
 */
final class Host {
    private static Application app;
    private static final Map<String, Service> services = new HashMap<>();
    private static PausedExecutorService background;
    private static int startId;

    /** Starts the launcher activity as the system does, with its services bound for real. */
    static ActivityController<Audio625891> launch() {
        service(AudioService.class, "com.brabetra.moeslimapps.audio.action.START",
                "com.brabetra.moeslimapps.audio.action.PLAY");
        service(AudioCacheService.class, "com.brabetra.moeslimapps.AudioCache.action.START");
        ActivityController<Audio625891> controller = Robolectric.buildActivity(Audio625891.class).setup();
        run();
        return controller;
    }

    /** The one instance of a service in this test, answering binds with these actions. */
    static <T extends Service> T service(Class<T> cls, String... bindActions) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            forgetBroadcastReceivers();
            AudioCacheService.registerMap("audio_cache.dat", null);
            background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
        }
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        for (String action : bindActions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        return cls.cast(service);
    }

    /** Delivers the started intents and waits for the work they cause, until none is left. */
    @SuppressWarnings("unchecked")
    static void run() {
        service(AudioService.class);
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                            intent.getComponent().getClassName());
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (background.runAll() == 0 && !idleBackground()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** The support library keeps one LocalBroadcastManager per process; each test's app gets its own. */
    private static void forgetBroadcastReceivers() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean idleBackground() {
        boolean ran = false;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                shadowOf(looper).idle();
                ran = true;
            }
        }
        return ran;
    }
}
