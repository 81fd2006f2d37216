/*
 * Plays Android's side for the tests under Robolectric. startCacheService creates one
 * AudioCacheService and registers its binder for any bind, and runStartedServices and run execute
 * the service starts that the app queued. until repeats both while polling a condition for work on
 * other threads, and lastBroadcast searches the broadcasts Robolectric recorded.
 */
package com.renrorel.suaraayamhutanpikatan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the tests and the start example: runs the services that the app starts,
 * hands AudioCacheService's binder to a bind, and turns the loopers.
 */
final class AndroidHost {
    private AndroidHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs each service start that the app asked for, as Android would, until none is left.
     * Robolectric records a bind as a start too: AudioCacheService is only bound, to the instance
     * that startCacheService made, so its entries are passed over.
     */
    static void runStartedServices() throws ClassNotFoundException {
        // Each pass takes the oldest queued start, and starts made while a service runs join the
        // queue, so the loop ends only when none is left.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A new instance is made for each start and destroyed after its one intent, so no
            // service state carries over between starts.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            run(controller.get(), intent);
            controller.destroy();
        }
    }

    /** Hands the intent to the service, waits for an IntentService's worker and delivers the broadcasts. */
    static <T extends Service> T run(T service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            // IntentService handles intents on its own worker looper, kept in the private field
            // mServiceLooper, and idling that looper runs onHandleIntent before this returns.
            shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Creates AudioCacheService and hands its binder to whoever binds it. */
    static AudioCacheService startCacheService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every bindService to this component now receives this instance's binder, so the app and
        // the test share one cache service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs started services and the main looper until the condition holds, for work on other threads. */
    static void until(BooleanSupplier condition) throws Exception {
        // Checks every 10 ms for up to 10,000 ms. Each pass runs services and the main looper
        // before the check, and the deadline is tested only after it, so a condition met on the
        // last pass still counts.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 10 s");
        }
    }

    /** The last broadcast sent with this action, or null. */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Walks back from the newest entry, since the recorded list keeps every broadcast of the
        // test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }
}
