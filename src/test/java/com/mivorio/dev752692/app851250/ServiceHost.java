/*
 * Plays the system's part for the app's services in Robolectric tests. A test builds the host
 * before its screen, because the constructor resets LocalBroadcastManager and registers the
 * binders that later binds receive. waitFor drives the work: each pass hands recorded starts to
 * start(), runs the main looper and checks the IntentService worker loopers. It also waits for the
 * threads in draining, and tests its condition only when a pass found nothing left to do. services
 * holds one controller per service class; removing an entry makes service() build a new instance
 * on the next start.
 */
package com.mivorio.dev752692.app851250;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's side of the app's services under Robolectric, which only records what an app starts:
 * it binds AudioService and AudioCacheService, hands each started intent to its service as the
 * system would, runs the main looper and waits for the services' worker threads. An IntentService
 * that stopped itself is destroyed once its queue is empty, so the next start makes a new instance.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; an entry is removed whenever its service is destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, so each onStartCommand gets a new id, the first being 1.
     */
    private int startId;
    /** Worker threads of destroyed IntentServices that still finish their intent. */
    private final List<Thread> draining = new ArrayList<>();
    /**
     * Robolectric records a bind as a start too. The app starts AudioCacheService only with an
     * action, so this intent is its bind and is not delivered.
     */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    ServiceHost() {
        // Must run before any receiver is registered, since receivers on the old instance are
        // dropped.
        resetLocalBroadcastManager();
        // Creating the service here lets its binder be handed out before the screen binds.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        // Every other bind gets AudioService's binder; a bind of AudioCacheService gets its own.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, cacheBind.getComponent(), service(AudioCacheService.class).onBind(cacheBind));
    }

    /**
     * LocalBroadcastManager keeps one static instance for the process; Robolectric makes a new
     * application for each test, so the old instance and its receivers are dropped.
     */
    private static void resetLocalBroadcastManager() {
        try {
            Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate, which for an IntentService starts its worker looper.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers one intent to its service's onStartCommand. */
    void start(Intent intent) {
        try {
            // The intent must name its component; a class that is not a Service fails in
            // asSubclass.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            // The stop state before the command is kept so the check after it can tell whether
            // this very command stopped the service.
            boolean stopped = shadowOf(service).isStoppedBySelf();
            int stopId = shadowOf(service).getStopSelfId();
            services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            // An IntentService that calls stopSelf() in onStartCommand is destroyed at once, as on
            // a device: its worker finishes the intent in hand and drops the queued ones. (Its
            // worker's own stopSelf(id) changes the id.)
            if (service instanceof IntentService && !stopped && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == stopId) {
                // The worker thread is kept so waitFor waits until it has finished the intent in
                // hand after its looper is told to quit.
                draining.add(workerLooper(service).getThread());
                services.remove(type.getName()).destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers started intents and runs the loopers until nothing is left to do. */
    void deliver() {
        // The condition always holds, so this returns at the first pass with nothing left to do.
        waitFor(() -> true, 10_000);
    }

    /** Delivers and runs the loopers until the condition holds; fails after timeoutMillis. */
    void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The condition is tested only on a quiet pass, before the timeout check, so a condition
        // that holds on the last pass still passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean busy = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // The cache bind is not delivered but still counts as work, so another pass runs.
                if (!next.filterEquals(cacheBind)) {
                    start(next);
                }
                busy = true;
            }
            ShadowLooper.idleMainLooper();
            for (ServiceController<? extends Service> controller : services.values()) {
                Looper worker = workerLooper(controller.get());
                // A worker looper with queued messages marks the pass busy, so the condition waits
                // for the worker thread's results.
                if (worker != null && !shadowOf(worker).isIdle()) {
                    busy = true;
                }
            }
            // Finished threads are dropped; any that remain keep the loop polling.
            draining.removeIf(thread -> !thread.isAlive());
            if (!busy && draining.isEmpty()) {
                // Done only once everything is quiet, so a service that stopped itself from its
                // worker is replaced on its next start.
                destroyStoppedIntentServices();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The short sleep lets the worker threads progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void destroyStoppedIntentServices() {
        // Removing the entry makes service() build a new instance next time.
        services.entrySet().removeIf(entry -> {
            Service service = entry.getValue().get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
    }

    /**
     * Returns null for services that are not IntentServices; otherwise it reads IntentService's
     * private looper field by reflection.
     */
    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
