/*
 * Checks the splash activity under Robolectric. Left alone, it shows one content view, finishes no
 * sooner than 1500 ms and opens the main screen. Destroyed before its delay, its SplashThread ends
 * and it opens nothing.
 */
package com.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppRun app;

    @After
    public void tearDown() {
        if (app != null) app.finish();
    }

    @Test
    public void splashOpensTheMainScreenAfterItsDelayAndFinishes() {
        long started = System.currentTimeMillis();
        ActivityController<ActivityStart> splash = Robolectric.buildActivity(ActivityStart.class).setup();
        assertEquals(1, ((android.view.ViewGroup) splash.get().findViewById(android.R.id.content)).getChildCount());
        AppRun.until("the main screen", 4000, () -> splash.get().isFinishing());
        // The 1500 ms floor is measured on the wall clock from before setup.
        assertTrue(System.currentTimeMillis() - started >= 1500);
        assertEquals(ActivityAerocraft.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());

        // Left before its delay: it opens nothing and its thread ends.
        ActivityController<ActivityStart> left = Robolectric.buildActivity(ActivityStart.class).setup();
        left.pause().stop().destroy();
        // The thread is found by its type among all live threads.
        AppRun.until("the splash thread's end", 3000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof ActivityStart.SplashThread));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
