/*
 * Drives the app in a Robolectric test. The constructor resets the local broadcast manager, makes
 * MediaPlayer prepare every source at once, and registers both services' binders. launch builds
 * the activity. pump, await and idleFor all call step, which idles the main looper and hands each
 * recorded start intent to its service. Services are created once per host and kept by class name,
 * so every start and bind reaches the same instance. The host must exist before launch, because
 * the binders are registered in its constructor.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric: creates each service on its first start or bind,
 * hands it every started intent, registers its binder before the activity binds, and runs the
 * main looper until the work is done.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    ActivityController<Audio476969> controller;
    /**
     * Rises by one per delivered start, so the first start gets 1.
     */
    private int startId;

    AppHost() {
        // A fresh process: no LocalBroadcastManager still holding an earlier test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Robolectric's MediaPlayer plays any source as a 3-second track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Robolectric keys binders by intent; the player is bound with several actions, so it
        // is the default and the cache service is keyed by its one bind intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // This bind is matched against this exact intent: the component only, with no action.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Starts the launcher activity the way the launcher does, and lets it settle.
     */
    Audio476969 launch() {
        // setup() runs the create, start and resume steps and makes the activity visible. pump
        // then delivers the services the activity started.
        controller = Robolectric.buildActivity(Audio476969.class).setup();
        pump();
        return controller.get();
    }

    /**
     * Records the app's local broadcasts prefix + each name (category DEFAULT) into the list.
     */
    void record(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Adding DEFAULT lets broadcasts carrying that category match; intents without categories
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered here. The next AppHost drops them by clearing the
        // manager's static instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name. The first call creates the service and runs onCreate; later calls
        // return that same instance.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and delivers started intents until nothing happened for 300 ms.
     */
    void pump() {
        // Each busy step restarts the 300 ms quiet window. The 20 s deadline ends pumping without
        // failing, even if work never stops.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while ((System.currentTimeMillis() - quietSince < 300) && (System.currentTimeMillis() < deadline)) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Pumps until the condition holds; fails after timeoutMillis.
     */
    void await(BooleanSupplier condition, long timeoutMillis) {
        // Unlike pump, this fails the test on timeout. The condition is checked before each step,
        // so a condition that already holds returns without pumping.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            step();
        }
    }

    /**
     * Moves the clock on, running what falls due on the main looper.
     */
    void idleFor(long millis) {
        // The looper clock moves on and delayed messages due in that span run; pump then delivers
        // the intents they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private boolean step() {
        // busy is read before idling, so queued messages count as work even though idle runs them
        // all.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Holds the last intent delivered, so the same object recorded twice is treated as a bind.
        Intent previous = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            // Robolectric records each bind as a start too: the activity binds with the player's
            // START intent, the cache service's plain intent, and the PLAY intent it has just
            // started. Android calls onStartCommand for none of those binds.
            boolean bind = (intent == previous)
                    || "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.audio.action.START".equals(intent.getAction())
                    || ((intent.getAction() == null) && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()));
            previous = intent;
            if (!bind) {
                // Only real starts reach onStartCommand, with flags 0 and the next start id.
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            }
        }
        // Sleeping only when nothing happened keeps pump's time-based loop from spinning hard.
        if (!busy) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Every started intent must carry an explicit component; one without would throw
            // NullPointerException here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
