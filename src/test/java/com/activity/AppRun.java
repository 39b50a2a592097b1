package com.activity;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import device.SdkManager;
import sim.SimDrone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (ActivityStart, then the activity its intent opens) and keeps the
 * main looper and Robolectric's clock running with real time, as the app's threads expect.
 */
public final class AppRun {
    public ActivityController<ActivityAerocraft> controller;
    public ActivityAerocraft activity;

    /** Starts from the splash screen; the simulated drone answers on the SDK drone.sdk names. */
    public static AppRun start() {
        SimDrone.reset();
        ActivityStart splash = Robolectric.buildActivity(ActivityStart.class).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
            run(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("the splash screen opened nothing");
        AppRun app = new AppRun();
        app.controller = Robolectric.buildActivity(ActivityAerocraft.class, next).setup();
        app.activity = app.controller.get();
        return app;
    }

    /** Runs the main looper for ms of real time. */
    public static void run(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after ms. */
    public static void until(String what, long ms, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); run(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Leaves the screen and drops the drone, so the next test starts afresh. */
    public void finish() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        SdkManager.getInstance().disconnect();
        SimDrone.reset();
        run(50);
    }
}
