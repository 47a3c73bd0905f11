package com.mivorio.dev710560.app830305;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part in a run of the whole app under Robolectric: binds the app's bound
 * services to real instances, runs each service the app starts (one instance per class, an
 * IntentService on its own worker thread) and runs the main looper's work.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Started intents for components outside the app's services, e.g. another app's. */
    final List<Intent> otherIntents = new ArrayList<>();

    Host() {
        // The screens bind the playback service with its START or PLAY intent, the cache
        // service with a plain one.
        bind(AudioService.class, "com.mivorio.dev710560.app830305.audio.action.START");
        bind(AudioService.class, "com.mivorio.dev710560.app830305.audio.action.PLAY");
        bind(AudioCacheService.class, null);
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /** Runs the app's work until done holds; fails after 20 s. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            step();
        }
    }

    /** Runs the app's work until nothing is left to do for half a second. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            if (step())
                quietSince = System.currentTimeMillis();
        }
    }

    /** One round: the main looper's due work, then the next started service. True if it did any. */
    private boolean step() {
        boolean mainWork = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return mainWork;
        }
        String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
        // Robolectric lists binds among the started intents; the screens bind with no action or
        // START, which starts nothing.
        boolean bind = next.getAction() == null || next.getAction().endsWith(".action.START");
        if (bind && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))) {
            return true;
        }
        if (name.startsWith(app.getPackageName() + ".")) {
            try {
                service(Class.forName(name).asSubclass(Service.class)).onStartCommand(next, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        } else {
            otherIntents.add(next);
        }
        return true;
    }

    /** Destroys the services, as the system does when the app ends. */
    void stop() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }
}
