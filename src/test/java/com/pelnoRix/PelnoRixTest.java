package com.pelnoRix;

import android.app.Activity;
import android.widget.FrameLayout;

import com.activity.AppRun;
import com.xxh.syubea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.activity.CodingTest.at;
import static com.activity.CodingTest.drag;
import static com.activity.CodingTest.drop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** pelnoRix's grid rules, its saved codings and its playback's stop, on the view alone (sized as in the app). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PelnoRixTest {
    private pelnoRix code;

    @Before
    public void setUp() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        code = new pelnoRix(act, null);
        act.setContentView(code, new FrameLayout.LayoutParams(800, 440));
        AppRun.run(30);
    }

    private LxImgButton item(String cmd) {
        return com.activity.CodingTest.item(code, cmd);
    }

    private String rows() {
        return com.activity.CodingTest.rows(code.findViewById(R.id.pelnoRixDrawItemView));
    }

    @Test
    public void dropsKeepStartOnTopEndAtTheBottomAndSideBySideItemsBesideAddRows() {
        assertTrue(drop(code, 2, 0, new float[]{100, 60}));
        // A start dropped below the first row still goes on top; an end dropped above, to the bottom.
        assertTrue(drop(code, 0, 0, new float[]{100, 150}));
        assertTrue(drop(code, 0, 2, new float[]{100, 10}));
        assertFalse(drop(code, 0, 0, new float[]{100, 10}));
        assertFalse(drop(code, 0, 2, new float[]{100, 10}));
        // Middle items: above the start they go after it, below the end before it.
        assertTrue(drop(code, 0, 1, new float[]{100, 0}));
        drop(code, 2, 1, at(item("Land"), .5f, 2f));
        assertEquals("Standby | Takeoff | THROadd=1 | THROsub=1 | Land", rows());
        // Beside an add-type row a side-by-side item joins it, ordered by x.
        drop(code, 3, 0, at(item("THROadd"), 1.1f, .75f));
        drop(code, 3, 2, at(item("THROadd"), 1.05f, .75f));
        // Beside a row of another kind, or for an item that is not side-by-side, it makes a row below.
        drop(code, 4, 0, at(item("Takeoff"), 1.1f, .75f));
        drop(code, 3, 1, at(item("RUDDright"), 1.1f, .75f));
        drop(code, 2, 2, at(item("THROsub"), 1.1f, .75f));
        assertEquals("Standby | Takeoff | RUDDright=1 ELEVdown=1 | THROadd=1 AILEright=1 ELEVup=1 | THROsub=1 | THROmid=1 | Land", rows());
        // A row dragged beside an add-type row joins it, bringing its own side-by-side items.
        drag(code, item("RUDDright"), item("AILEright"), .9f, .75f);
        assertEquals("Standby | Takeoff | THROadd=1 AILEright=1 RUDDright=1 ELEVdown=1 ELEVup=1 | THROsub=1 | THROmid=1 | Land", rows());
    }

    @Test
    public void loopStartAndEndStayPaired() {
        drop(code, 0, 0, new float[]{100, 60});
        drop(code, 0, 2, new float[]{100, 60});
        drop(code, 2, 0, at(item("Land"), .5f, .5f));
        drop(code, 2, 1, at(item("Land"), .5f, .5f));
        assertTrue(drop(code, 6, 0, at(item("THROadd"), .5f, .75f)));
        assertFalse("one start at a time", drop(code, 6, 0, at(item("THROadd"), .5f, .75f)));
        // An end dropped above its start goes right below it.
        assertTrue(drop(code, 6, 1, at(item("Standby"), .5f, .1f)));
        assertEquals("Standby | THROadd=1 | LoopSt=1 | LoopEn | THROsub=1 | Land", rows());
        drag(code, item("LoopEn"), item("THROsub"), .5f, .9f);
        assertEquals("Standby | THROadd=1 | LoopSt=1 | THROsub=1 | LoopEn | Land", rows());
        // With the start deleted, only a start can be dropped, and below its end it goes right above it.
        drag(code, item("LoopSt"), code.findViewById(R.id.pelnoRixDeleteBtn), .5f, .5f);
        assertEquals("Standby | THROadd=1 | THROsub=1 | LoopEn | Land", rows());
        assertFalse(drop(code, 6, 1, at(item("Land"), .5f, .5f)));
        assertTrue(drop(code, 6, 0, at(item("Land"), .5f, .5f)));
        assertEquals("Standby | THROadd=1 | THROsub=1 | LoopSt=1 | LoopEn | Land", rows());
    }

    @Test
    public void savedCodingsLoadBackAsSavedUnderTheirNamesAndAreDeleted() {
        drop(code, 0, 0, new float[]{100, 60});
        drop(code, 0, 2, new float[]{100, 60});
        for (int[] gi : new int[][]{{6, 0}, {2, 0}, {6, 1}, {1, 0}}) drop(code, gi[0], gi[1], at(item("Land"), .5f, .5f));
        drop(code, 3, 0, at(item("THROadd"), 1.1f, .75f));
        item("LoopSt").setValue(3);
        item("THROadd").setValue(2);
        item("Speedx").setValue(4);
        String saved = rows();
        assertEquals(1, code.saveCoding("a"));
        item("Speedx").setValue(2);
        assertEquals(1, code.saveCoding("b"));
        assertEquals(1, code.saveCoding("b"));
        assertEquals(Arrays.asList("a", "b"), code.getNameList());

        assertEquals(0, code.loadCoding("a"));
        assertEquals("Standby | LoopSt=3 | THROadd=2 ELEVup=1 | LoopEn | Speedx=4 | Land", saved);
        assertEquals(saved, rows());
        // The loaded items keep their kinds and limits: a start is there, THROadd takes a side-by-side item.
        assertEquals(4, item("Speedx").action.maxValue);
        assertFalse(drop(code, 0, 0, new float[]{100, 10}));
        drop(code, 3, 2, at(item("THROadd"), 1.05f, .75f));
        assertEquals("Standby | LoopSt=3 | THROadd=2 AILEright=1 ELEVup=1 | LoopEn | Speedx=4 | Land", rows());
        assertEquals(0, code.loadCoding("b"));
        assertEquals(saved.replace("Speedx=4", "Speedx=2"), rows());

        assertEquals(1, code.deleteCoding("a"));
        assertEquals(Arrays.asList("b"), code.getNameList());
        code.loadCoding("a");
        assertEquals("", rows());
    }

    @Test
    public void aStopWhileATakeOffRowSendsEndsThePlaybackAtOnce() throws InterruptedException {
        drop(code, 0, 1, new float[]{100, 60});
        CountDownLatch sending = new CountDownLatch(1), end = new CountDownLatch(1);
        code.startPlayback(null, (view, ev, acs) -> {
            if (ev == pelnoRix.PlayListener.PlayEvent.End) end.countDown();
            if (ev != pelnoRix.PlayListener.PlayEvent.SendCmd || acs.isEmpty() || sending.getCount() == 0) return;
            // The take-off row is sending; the stop comes now.
            sending.countDown();
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(sending.await(2, TimeUnit.SECONDS));
        code.stopPlayback(true);
        assertTrue("End within 1 s of the stop", end.await(1, TimeUnit.SECONDS));
    }
}
