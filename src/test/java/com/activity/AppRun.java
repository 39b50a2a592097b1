package com.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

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

    /** Taps the middle of v with a touch sent through its activity's window, as a finger would. */
    public static void tap(View v) {
        run(30); // lays out what changed since, as the screen would be before a finger comes
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ((Activity) v.getContext()).dispatchTouchEvent(
                    MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        }
        // A list acts on a tap once its pressed state has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        run(30);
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
