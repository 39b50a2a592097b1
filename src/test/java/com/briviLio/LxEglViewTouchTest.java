/*
 * Sends synthetic touch events to the main screen's video view and checks the pan offset, the zoom
 * scale and the tap and scale callbacks. setUp wraps the view's GestureCbk so that each callback
 * state is recorded in taps or zooms and still passed to the screen's own handler, which keeps
 * reactions such as showing the controls. Tap timing is driven by idle.
 */
package com.briviLio;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.activity.AppRun;
import com.xxh.syubea.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.SdkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Touches on the main screen's video view: pan, pinch zoom, tap and double tap (job 16). */
@RunWith(RobolectricTestRunner.class)
public class LxEglViewTouchTest {
    private AppRun app;
    private lxEglView ply;
    /**
     * States from lxEglViewTouchEvenCbk in order: the asserts expect 1 for a single tap and 2 for
     * a double tap.
     */
    private final List<Integer> taps = new ArrayList<>();
    /**
     * States from lxEglViewScaleChangeCbk; a pinch starts with 1 and ends with 0.
     */
    private final List<Integer> zooms = new ArrayList<>();

    @Before
    public void setUp() {
        app = AppRun.start();
        AppRun.until("the drone's video", 8000, () -> SdkManager.getInstance().isPlaying());
        AppRun.run(300);
        ply = app.activity.findViewById(R.id.AerocraftPlyView);
        // Records what reaches the screen's GestureCbk and hands it on.
        final lxEglView.GestureCbk screen = ply.mGestureCbk;
        ply.mGestureCbk = new lxEglView.GestureCbk() {
            public void lxEglViewTouchEvenCbk(lxEglView v, int state) {
                taps.add(state);
                screen.lxEglViewTouchEvenCbk(v, state);
            }

            public void lxEglViewScaleChangeCbk(lxEglView v, int state) {
                zooms.add(state);
                screen.lxEglViewScaleChangeCbk(v, state);
            }
        };
    }

    @After
    public void tearDown() {
        app.finish();
    }

    /** Robolectric's clock, which lxEglView reads, moves on by ms. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float... xy) {
        // xy holds one x, y pair per finger, and pointer ids count up from 0.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Precisions are 1 and the other fields are 0; only the positions and the pointer count
        // matter.
        ply.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
    }

    /** Two fingers on a line at y 300, spread from span 200 through the given spans, then lifted. */
    private void pinch(float... spans) {
        // The fingers start at x 400 and x 600, a span of 200 around x 500; each move keeps them
        // symmetric about x 500 at the given span.
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_POINTER_2_DOWN, 400, 300, 600, 300);
        for (float s : spans) {
            touch(MotionEvent.ACTION_MOVE, 500 - s / 2, 300, 500 + s / 2, 300);
        }
        float s = spans[spans.length - 1];
        touch(MotionEvent.ACTION_POINTER_2_UP, 500 - s / 2, 300, 500 + s / 2, 300);
        // Only the first finger is left for the final up.
        touch(MotionEvent.ACTION_UP, 500 - s / 2, 300);
    }

    @Test
    public void dragPansPinchZoomsAndTapsReachTheScreen() {
        View controls = app.activity.findViewById(R.id.AerocraftCtrlView);
        app.activity.onBtnClick(app.activity.findViewById(R.id.AerocraftVrBtn));
        assertEquals("VR mode hides the controls", View.GONE, controls.getVisibility());

        float x0 = ply.getStMove().x;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 12; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 + 10 * i, 100);
        }
        touch(MotionEvent.ACTION_UP, 220, 100);
        // 12 moves of 10 px make 120 px, and the expected shift of 0.3 works out to 0.0025 per px.
        assertEquals("120 px pans by 0.3", 0.3f, ply.getStMove().x - x0, 0.001f);
        // Each idle(400) outlasts the tap wait, so one gesture does not run into the next.
        idle(400);
        assertEquals("a long drag is no tap", 0, taps.size());

        tap();
        idle(290);
        assertEquals("the single tap waits for a second one", 0, taps.size());
        // No report by 290 ms and one by 310 ms place the single-tap delay between the two.
        idle(20);
        assertEquals(Arrays.asList(1), taps);
        assertEquals("a tap in VR mode shows the controls", View.VISIBLE, controls.getVisibility());

        idle(400);
        tap();
        idle(100);
        // Two taps 100 ms apart make one double tap, state 2, and the controls stay visible.
        tap();
        idle(400);
        assertEquals(Arrays.asList(1, 2), taps);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(400);
        tap();
        idle(310);
        // A further single tap in VR mode hides the controls again.
        assertEquals(View.GONE, controls.getVisibility());

        idle(400);
        taps.clear();
        pinch(300, 600);
        assertEquals("span 300 to 600 zooms from 1 by 1", 2f, ply.getScale(), 0.001f);
        assertEquals(Integer.valueOf(1), zooms.get(0));
        assertEquals(Integer.valueOf(0), zooms.get(zooms.size() - 1));
        idle(400);
        assertEquals("a pinch is no tap", 0, taps.size());
    }

    @Test
    public void pinchStaysWithinTheScreensLimits() {
        // The spans grow far beyond what 5.9 allows, so the scale must stop at that limit.
        pinch(300, 600, 1800, 4000);
        assertEquals("the screen's largest scale", 5.9f, ply.getScale(), 0.001f);
        float x0 = ply.getStMove().x;
        // Shrinking from 1000 to 300 would go below 1, so the scale stops at 1.
        pinch(1000, 300);
        assertEquals("the smallest scale", 1f, ply.getScale(), 0.001f);
        assertEquals("two fingers do not pan", x0, ply.getStMove().x, 0.0001f);
    }
}
