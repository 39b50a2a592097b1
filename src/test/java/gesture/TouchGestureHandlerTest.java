/*
 * Robolectric tests that feed TouchGestureHandler hand-built MotionEvents and record what it
 * passes to its GestureCallback. A drag starts only past the system touch slop and is measured
 * from the down point. A fast release flings and a slow one does not. A two-finger spread scales
 * about the fingers' midpoint. When one of two fingers lifts, the other carries the drag on
 * without a jump.
 */
package gesture;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchGestureHandlerTest {
    private final List<float[]> drags = new ArrayList<>();
    private final List<float[]> flings = new ArrayList<>();
    private final List<float[]> scales = new ArrayList<>();
    private TouchGestureHandler handler;
    private float slop;

    @Before
    public void setUp() {
        // The slop comes from ViewConfiguration, so the distances in the tests follow the test
        // device's density rather than fixed pixels.
        slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();
        handler = new TouchGestureHandler(RuntimeEnvironment.getApplication(), new GestureCallback() {
            public void onDrag(float dx, float dy) {
                drags.add(new float[]{dx, dy});
            }

            public void onFling(float startX, float startY, float velocityX, float velocityY) {
                flings.add(new float[]{startX, startY, velocityX, velocityY});
            }

            public void onScale(float scaleFactor, float focusX, float focusY) {
                scales.add(new float[]{scaleFactor, focusX, focusY});
            }
        });
    }

    /** A touch at time t (ms) of pointers with ids firstId, firstId + 1, ... at the x, y pairs. */
    private void touch(long t, int action, int firstId, float... xy) {
        // xy holds one x, y pair per pointer, so n is the pointer count. Ids count up from
        // firstId, which lets an event carry only the finger with id 1 once the first finger has
        // lifted.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = firstId + i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event has down time 0 and event time t, so the times chosen in the tests decide
        // the velocities, and with them whether a release is fast or slow.
        handler.onTouchEvent(MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void dragPastTheSlopFastReleaseAndPinchReachTheCallback() {
        touch(0, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(10, MotionEvent.ACTION_MOVE, 0, 100 + slop / 2, 100);
        assertEquals("no drag within the touch slop", 0, drags.size());
        // slop + 10 clears the slop. The first drag reports the whole distance from the down
        // point, not only the part beyond the slop.
        touch(20, MotionEvent.ACTION_MOVE, 0, 100 + slop + 10, 100);
        assertEquals(1, drags.size());
        assertEquals("measured from the down point", slop + 10, drags.get(0)[0], 0.01f);
        // Later drags are deltas from the previous event: (160 + slop) - (110 + slop) = 50 and 110
        // - 100 = 10.
        touch(30, MotionEvent.ACTION_MOVE, 0, 160 + slop, 110);
        assertEquals(50, drags.get(1)[0], 0.01f);
        assertEquals(10, drags.get(1)[1], 0.01f);
        touch(40, MotionEvent.ACTION_UP, 0, 210 + slop, 120);
        assertEquals(1, flings.size());
        float[] f = flings.get(0);
        assertEquals(210 + slop, f[0], 0.01f);
        // The fling reports the release point, and its velocity signs are opposite to the motion:
        // this right-and-down swipe gives negative x and negative y.
        assertTrue("a swipe to the right flings with a negative x velocity: " + f[2], f[2] < -1000);
        assertTrue(f[3] < 0);

        touch(100, MotionEvent.ACTION_DOWN, 0, 200, 300);
        // The pointer index 1 is shifted into the action, so this event adds the second finger at
        // 400, 300.
        touch(110, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 400, 300);
        for (int i = 1; i <= 4; i++) {
            // Each step moves both fingers 40 px further apart while their midpoint stays at x
            // 300. So every scale factor is at least 1 and the focus x stays at 300.
            touch(110 + 10 * i, MotionEvent.ACTION_MOVE, 0, 200 - 40 * i, 300, 400 + 40 * i, 300);
        }
        assertTrue("a spreading pinch scales", scales.size() > 0);
        for (float[] s : scales) {
            assertTrue("scale factor " + s[0], s[0] >= 1);
            assertEquals(300, s[1], 0.01f);
        }
        assertTrue(scales.get(scales.size() - 1)[0] > 1);
    }

    @Test
    public void slowReleaseDoesNotFlingAndALiftedFingerHandsTheDragOver() {
        touch(0, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(20, MotionEvent.ACTION_MOVE, 0, 100 + slop + 1, 100);
        // Almost two seconds pass before the last small move, and the release comes at the same
        // point. Both moves still count as drags, but the release is too slow to fling.
        touch(2000, MotionEvent.ACTION_MOVE, 0, 102 + slop, 100);
        touch(2200, MotionEvent.ACTION_UP, 0, 102 + slop, 100);
        assertEquals(2, drags.size());
        assertEquals("no fling after a slow drag", 0, flings.size());

        drags.clear();
        touch(3000, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(3010, MotionEvent.ACTION_MOVE, 0, 130 + slop, 100);
        touch(3020, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 130 + slop, 100, 600, 400);
        touch(3030, MotionEvent.ACTION_POINTER_UP, 0, 130 + slop, 100, 600, 400);
        // Only id 1 is left, and it moved from 600, 400 to 610, 395, so the drag is 10, -5 rather
        // than a jump from the first finger's position.
        touch(3040, MotionEvent.ACTION_MOVE, 1, 610, 395);
        float[] last = drags.get(drags.size() - 1);
        assertEquals("the drag goes on from the remaining finger", 10, last[0], 0.01f);
        assertEquals(-5, last[1], 0.01f);
    }
}
