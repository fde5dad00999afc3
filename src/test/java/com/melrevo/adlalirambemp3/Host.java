/*
 * Stands in for the system that would run services, since Robolectric only records a started
 * service's intent. `runStartedServices` drains those recorded intents through `run`, which builds
 * and starts each service and then calls `idle`. `idle` runs an IntentService's worker looper,
 * then the main looper, so broadcasts are delivered. `idleUntil` polls for work that other threads
 * post to the main looper.
 */
package com.melrevo.adlalirambemp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Plays the host for the app's services: Robolectric only records a started service.
 */
final class Host {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Host() {
    }

    /** Runs each service the app started, and those they start, until none is left. */
    static void runStartedServices() throws Exception {
        // Each call takes the next recorded intent off the queue, and a service run in the loop
        // may add more, so the loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            run(intent);
    }

    /** Creates the intent's service, hands it the intent and lets it finish. */
    static Service run(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Every service run here gets start id 1.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle(service);
        return service;
    }

    /** Waits until an IntentService handled its intents, then delivers what it broadcast. */
    static void idle(Service service) {
        if (service instanceof IntentService)
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Runs afterwards, so work the service posted to the main thread, such as broadcasts, gets
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until another thread's work posted to it is done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. On timeout it returns quietly, so the caller's
        // next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
