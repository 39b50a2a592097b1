/*
 * Checks under Robolectric that starting the app through AppRun loads SoundManager's sound pool,
 * and that the speed slider's button clicks and a named playSound call play through that pool. The
 * static instance and pool are cleared before the class and after each test, so each start builds
 * its own pool.
 */
package app.util;

import com.activity.AppRun;
import com.elveNia.lxSlider;
import com.xxh.syubea.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sounds (job 13): the application's start loads them, the slider's steps play them. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private AppRun app;

    /** SoundManager is a static singleton: an earlier test's pool must not stand in for this start's. */
    @BeforeClass
    public static void forget() {
        SoundManager.instance = null;
        SoundManager.soundPool = null;
    }

    @After
    public void tearDown() {
        // app stays null if AppRun.start threw, so finish runs only on a started app.
        if (app != null) app.finish();
        forget();
    }

    @Test
    public void theSpeedSlidersStepAndMiddleSoundsPlayThroughTheStartsSoundPool() {
        app = AppRun.start();
        // The shadow records each play on the pool the start created, so it is taken after start.
        ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
        lxSlider slider = app.activity.findViewById(R.id.mlxSlider);
        assertEquals(25, slider.value, 0);

        slider.findViewById(R.id.lxSlderViewRBtn).performClick();
        assertTrue(pool.wasResourcePlayed(R.raw.button));
        assertFalse(pool.wasResourcePlayed(R.raw.btn_middle));
        // Stepping left plays the middle sound without a second step sound, as the count of one
        // below checks.
        slider.findViewById(R.id.lxSlderViewLBtn).performClick();
        assertTrue(pool.wasResourcePlayed(R.raw.btn_middle));
        assertEquals(1, pool.getResourcePlaybacks(R.raw.button).size());

        // playSound takes a name, here one that maps to the takephoto resource.
        SoundManager.playSound("Takephoto");
        assertTrue(pool.wasResourcePlayed(R.raw.takephoto));
    }
}
