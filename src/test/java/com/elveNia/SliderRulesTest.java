/*
 * Checks how lgHraeSlider turns touches and setPosition calls into x and y percentages, and how
 * lxSlider steps and clamps its value. Touches go straight to each view's dispatchTouchEvent, and
 * results are read back from getXPercent, getYPercent, value and getPercent. Listeners log actions
 * or values into told in order. Percentages run from 0 to 1, with 0.5 at the centre and y growing
 * upwards.
 */
package com.elveNia;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.xxh.syubea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules of the flight sticks (lgHraeSlider) and the trim and speed sliders (lxSlider). */
@RunWith(RobolectricTestRunner.class)
public class SliderRulesTest {
    private Activity activity;
    /**
     * Listener calls land here during the touches, clicks and setters and are checked straight
     * after, with no waiting.
     */
    private final List<Object> told = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private lgHraeSlider stick(int w, int h) {
        lgHraeSlider s = new lgHraeSlider(activity, null);
        // The stick's size comes only from these params; it is never measured or laid out here.
        s.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        s.listener = (slider, action) -> told.add(action);
        return s;
    }

    private static void assertPercent(lgHraeSlider s, float x, float y) {
        assertEquals("x", x, s.getXPercent(), 0.001f);
        assertEquals("y", y, s.getYPercent(), 0.001f);
    }

    @Test
    public void stickPositionGivesPercentagesHeldInsideItsTrackAndSnapsBack() {
        // 200 x 200: a round track of radius 75 about (100, 100).
        lgHraeSlider s = stick(200, 200);
        told.clear();
        touch(s, MotionEvent.ACTION_DOWN, 100, 100);
        touch(s, MotionEvent.ACTION_MOVE, 175, 100);
        // dx = 75 is the full radius: x = 0.5 + 75 / 150 = 1, and y stays at its centre, 0.5.
        assertPercent(s, 1, 0.5f);
        touch(s, MotionEvent.ACTION_MOVE, 100, 25);
        // dy = -75 (upwards) gives y = 0.5 + 75 / 150 = 1.
        assertPercent(s, 0.5f, 1);
        touch(s, MotionEvent.ACTION_MOVE, 100 - 30, 100 + 45);
        // Inside the track: x = 0.5 - 30 / 150 = 0.3 and y = 0.5 - 45 / 150 = 0.2.
        assertPercent(s, 0.3f, 0.2f);
        touch(s, MotionEvent.ACTION_MOVE, 400, 400);
        // Past the track on the diagonal, the thumb stops on the circle at 45 degrees, r times
        // √0.5 from the centre on each axis: about 0.854 and 0.146.
        assertPercent(s, 0.5f + 0.5f * (float) Math.sqrt(0.5), 0.5f - 0.5f * (float) Math.sqrt(0.5));
        touch(s, MotionEvent.ACTION_MOVE, 400, 100);
        assertPercent(s, 1, 0.5f);
        touch(s, MotionEvent.ACTION_MOVE, -300, 100);
        // Far outside along one axis, that axis clamps to its end and the other stays at 0.5.
        assertPercent(s, 0, 0.5f);
        touch(s, MotionEvent.ACTION_MOVE, 100, -300);
        assertPercent(s, 0.5f, 1);
        touch(s, MotionEvent.ACTION_UP, 100, -300);
        // Letting go returns both axes to 0.5.
        assertPercent(s, 0.5f, 0.5f);
        // One action per touch: DOWN, seven MOVEs for the seven moves, then UP.
        assertEquals(Arrays.asList(lgHraeSlider.SliderAction.DOWN, lgHraeSlider.SliderAction.MOVE,
                lgHraeSlider.SliderAction.MOVE, lgHraeSlider.SliderAction.MOVE, lgHraeSlider.SliderAction.MOVE,
                lgHraeSlider.SliderAction.MOVE, lgHraeSlider.SliderAction.MOVE, lgHraeSlider.SliderAction.MOVE,
                lgHraeSlider.SliderAction.UP), told);
        // A drag that the parent takes over snaps back too.
        touch(s, MotionEvent.ACTION_MOVE, 175, 100);
        // A CANCEL centres the thumb just as an UP does.
        touch(s, MotionEvent.ACTION_CANCEL, 175, 100);
        assertPercent(s, 0.5f, 0.5f);

        // The throttle stick keeps its height when let go.
        s.snapToCenterY = false;
        touch(s, MotionEvent.ACTION_DOWN, 100, 100);
        touch(s, MotionEvent.ACTION_MOVE, 130, 55);
        touch(s, MotionEvent.ACTION_UP, 130, 55);
        // x snaps back to 0.5, while y keeps 0.5 + 45 / 150 = 0.8 from the move up to y 55.
        assertPercent(s, 0.5f, 0.8f);

        // A wide track is an ellipse: straight up past its edge stays at the top.
        lgHraeSlider wide = stick(300, 200);
        // The centre is (150, 100); a point 200 px above it lies past the ellipse's shorter axis
        // and still clamps to 1.
        touch(wide, MotionEvent.ACTION_MOVE, 150, -100);
        assertPercent(wide, 0.5f, 1);
        touch(wide, MotionEvent.ACTION_MOVE, 600, 100);
        assertPercent(wide, 1, 0.5f);

        // A straight track holds the thumb inside its square.
        lgHraeSlider square = stick(200, 200);
        square.curvedTrack = false;
        touch(square, MotionEvent.ACTION_MOVE, 400, -300);
        // Each axis clamps on its own, so the corner (1, 1) is reachable, unlike the curved
        // track's 0.854.
        assertPercent(square, 1, 1);
        touch(square, MotionEvent.ACTION_MOVE, 100 - 30, 100 + 45);
        // Inside the square, the mapping is the same as on the curved track.
        assertPercent(square, 0.3f, 0.2f);
    }

    @Test
    public void stickSetPositionClampsToItsRangeAndCentres() {
        lgHraeSlider s = stick(200, 200);
        s.minX = -50;
        s.maxX = 50;
        s.minY = 10;
        s.maxY = 30;
        told.clear();
        // x 80 clamps to maxX 50, giving 1; y 20 is the middle of 10..30, giving 0.5.
        s.setPosition(80, 20);
        assertPercent(s, 1, 0.5f);
        s.setPosition(0, 0);
        // x 0 is the middle of -50..50; y 0 clamps to minY 10, giving 0.
        assertPercent(s, 0.5f, 0);
        s.snapToCenterY = false;
        s.setPosition(25, 15);
        // (25 + 50) / 100 = 0.75 and (15 - 10) / 20 = 0.25.
        assertPercent(s, 0.75f, 0.25f);
        s.clampAndApply();
        // x goes back to the centre; y keeps 0.25 because snapToCenterY is false.
        assertPercent(s, 0.5f, 0.25f);
        // One report for each setPosition and one for clampAndApply; the last one is SET.
        assertEquals(4, told.size());
        assertEquals(lgHraeSlider.SliderAction.SET, told.get(3));
    }

    @Test
    public void sliderStepsWithinItsRangeByButtonsTapsAndDrags() {
        lxSlider s = new lxSlider(activity, null);
        s.setLayoutParams(new FrameLayout.LayoutParams(600, 100));
        s.listener = slider -> told.add(slider.value);
        View minus = s.findViewById(R.id.lxSlderViewLBtn);
        View plus = s.findViewById(R.id.lxSlderViewRBtn);
        // As the speed slider: 0..50 in steps of 5.
        s.setRange(50, 0);
        s.setStepValue(5);
        // A step of 0 is ignored: the presses below still move by 5.
        s.setStepValue(0);
        s.setValue(27.9f);
        // 27.9 becomes 27, truncated rather than rounded or snapped to a multiple of 5; setValue
        // does not report to the listener, since told starts at 32.
        assertEquals(27, s.value, 0);
        for (int i = 0; i < 6; i++) plus.performClick();
        // Six steps of 5 from 27 would pass 50, so the value stops at 50, and the sixth press
        // still reports 50.
        assertEquals(50, s.value, 0);
        assertEquals(1, s.getPercent(), 0.001f);
        minus.performClick();
        assertEquals(Arrays.<Object>asList(32f, 37f, 42f, 47f, 50f, 50f, 45f), told);
        s.setRange(-20, 20);
        // The held value 45 clamps into the new -20..20 range.
        assertEquals(20, s.value, 0);
        minus.performClick();
        // One step of 5 down to 15 gives (15 + 20) / 40 = 0.875.
        assertEquals(0.875f, s.getPercent(), 0.001f);

        // A trim: 0..64 from 32. Taps step towards the touched half; a drag sets the value.
        s.setRange(0, 64);
        s.setStepValue(1);
        s.setValue(32);
        // Measured and laid out at 600 × 100 so that touch x maps onto the track.
        s.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        s.layout(0, 0, 600, 100);
        touch(s, MotionEvent.ACTION_DOWN, 150, 50);
        touch(s, MotionEvent.ACTION_UP, 150, 50);
        // A tap at 150 falls in the left half of the 600 px and steps down one; a tap at 450 falls
        // in the right half and steps up one.
        assertEquals(31, s.value, 0);
        touch(s, MotionEvent.ACTION_DOWN, 450, 50);
        touch(s, MotionEvent.ACTION_UP, 450, 50);
        assertEquals(32, s.value, 0);
        // The 402 px track starts at 99; the 50 px thumb's left edge runs over 0..352.
        touch(s, MotionEvent.ACTION_DOWN, 300, 50);
        for (int i = 0; i < 6; i++) touch(s, MotionEvent.ACTION_MOVE, 300 - 20 * i, 50);
        touch(s, MotionEvent.ACTION_UP, 99 + 88, 50);
        // The lift 88 px into the track is 88 / 352, a quarter of the thumb's travel, and a
        // quarter of 64 is 16.
        assertEquals(16, s.value, 0);
        assertEquals(0.25f, s.getPercent(), 0.001f);
        assertEquals(View.VISIBLE, s.findViewById(R.id.lxSlderViewQj).getVisibility());
        // The extra 25 px is half the thumb's 50 px width, which puts the touch in the middle of
        // the thumb left at 16.
        touch(s, MotionEvent.ACTION_DOWN, 99 + 88 + 25, 50);
        for (int i = 0; i < 6; i++) touch(s, MotionEvent.ACTION_MOVE, 500 + 20 * i, 50);
        touch(s, MotionEvent.ACTION_UP, 700, 50);
        // The lift at 700 is past the track's end and clamps to the top, 64.
        assertEquals(64, s.value, 0);
    }
}
