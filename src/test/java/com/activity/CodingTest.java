package com.activity;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elveNia.DialogHelper;
import com.elveNia.lxBtn;
import com.elveNia.lxStatusBar;
import com.pelnoRix.LxImgButton;
import com.pelnoRix.pelnoRix;
import com.xxh.syubea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.util.FileUtil;
import sim.SimDrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 10: the coding view, saved codings and running a coding, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CodingTest {
    private AppRun app;
    private pelnoRix code;

    @After
    public void tearDown() {
        DialogHelper.getInstance().dismiss();
        if (app != null) app.finish();
    }

    private void startApp() {
        app = AppRun.start();
        code = app.activity.findViewById(R.id.ActAerocraftCodingView);
        AppRun.run(50);
    }

    private View view(int id) {
        return app.activity.findViewById(id);
    }

    private static MotionEvent motion(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** A point of v's frame in its parent: left + fx * width, top + fy * height. */
    public static float[] at(View v, float fx, float fy) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        return new float[]{p.leftMargin + fx * p.width, p.topMargin + fy * p.height};
    }

    /** The grid as laid out, row by row: each item's command, with "=value" where it takes one. */
    public static String rows(ViewGroup grid) {
        List<View> items = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) items.add(grid.getChildAt(i));
        items.sort(Comparator.comparingDouble((View v) -> at(v, 0, 0)[1]).thenComparingDouble(v -> at(v, 0, 0)[0]));
        StringBuilder sb = new StringBuilder();
        float top = -1000;
        for (View v : items) {
            LxImgButton b = (LxImgButton) v;
            if (sb.length() > 0) sb.append(Math.abs(at(v, 0, 0)[1] - top) > 2 ? " | " : " ");
            top = at(v, 0, 0)[1];
            sb.append(b.action.cmd).append(b.action.clickable ? "=" + b.value : "");
        }
        return sb.toString();
    }

    private String rows() {
        return rows(code.findViewById(R.id.pelnoRixDrawItemView));
    }

    private LxImgButton item(String cmd) {
        return item(code, cmd);
    }

    /** The grid's first item with that command. */
    public static LxImgButton item(pelnoRix code, String cmd) {
        ViewGroup grid = code.findViewById(R.id.pelnoRixDrawItemView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            LxImgButton b = (LxImgButton) grid.getChildAt(i);
            if (b.action.cmd.name().equals(cmd)) return b;
        }
        throw new AssertionError(cmd + " not in the grid: " + rows(grid));
    }

    /**
     * Presses item i of palette group g (opening the group by a tap through the window) and, when
     * that starts a drag, drops it at p in grid coordinates. Returns whether the drag started.
     */
    public static boolean drop(pelnoRix code, int g, int i, float[] p) {
        ListView groups = code.findViewById(R.id.pelnoRixMainLV);
        if (!((pelnoRix.ItemGroup) groups.getItemAtPosition(g)).selected) AppRun.tap(groups.getChildAt(g));
        LxImgButton b = (LxImgButton) ((ViewGroup) code.findViewById(R.id.pelnoRixItemView)).getChildAt(i);
        b.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 2, 2));
        if (b.selectTime == 0) return false;
        View draw = code.findViewById(R.id.pelnoRixDrawView);
        for (int a : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            draw.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(a).setX(p[0]).setY(p[1]).setLocalState(b).build());
        }
        AppRun.run(30);
        return true;
    }

    private boolean drop(int g, int i, float[] p) {
        return drop(code, g, i, p);
    }

    /** A touch on the coding view at p in grid coordinates. */
    public static void touch(pelnoRix code, int action, float[] p) {
        float lx = at(code.findViewById(R.id.pelnoRixDrawView), 0, 0)[0];
        code.dispatchTouchEvent(motion(action, p[0] + lx, p[1]));
        AppRun.run(20);
    }

    /** Long-presses item, lifts it out, and releases it at (fx, fy) of anchor's frame once the item is out. */
    public static void drag(pelnoRix code, View item, View anchor, float fx, float fy) {
        float[] p = at(item, .5f, .5f);
        touch(code, MotionEvent.ACTION_DOWN, p);
        AppRun.run(300);
        touch(code, MotionEvent.ACTION_MOVE, p);
        float[] q = at(anchor, fx, fy);
        touch(code, MotionEvent.ACTION_MOVE, q);
        touch(code, MotionEvent.ACTION_UP, q);
    }

    /** Taps a grid item and then key n of the digital keyboard it opens. */
    private void setValue(View item, int n) {
        touch(code, MotionEvent.ACTION_DOWN, at(item, .5f, .5f));
        touch(code, MotionEvent.ACTION_UP, at(item, .5f, .5f));
        key(n).performClick();
    }

    private View key(int n) {
        return ((ViewGroup) view(R.id.AerocraftKeyboardView).findViewById(R.id.lxDigitalKeyBoardBgView)).getChildAt(n - 1);
    }

    private ListView popupList() {
        return shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.MenuSwitchDevListView);
    }

    /** The open popup list's texts, a disabled entry in brackets. */
    private String popupTexts() {
        ListView l = popupList();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            String t = ((TextView) l.getChildAt(i).findViewById(R.id.MenuListItemText)).getText().toString();
            sb.append(i > 0 ? "|" : "").append(l.getAdapter().isEnabled(i) ? t : "(" + t + ")");
        }
        return sb.toString();
    }

    /** Taps the popup list's entry that reads text. */
    private void pick(String text) {
        AppRun.run(30);
        ListView l = popupList();
        for (int i = 0; i < l.getChildCount(); i++) {
            if (((TextView) l.getChildAt(i).findViewById(R.id.MenuListItemText)).getText().toString().equals(text)) {
                assertTrue(text + " is enabled", l.getAdapter().isEnabled(i));
                l.performItemClick(l.getChildAt(i), i, i);
                AppRun.run(30);
                return;
            }
        }
        throw new AssertionError(text + " not in " + popupTexts());
    }

    private void openMenu() {
        AppRun.tap(view(R.id.AerocraftMoreBtn));
    }

    private void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppRun.run(30);
    }

    @Test
    public void menuOpensTheCodingViewWhereItemsAreDraggedIntoTheGrid() {
        startApp();
        // The screen starts on the coding view; the menu's first entry leaves it for the sticks.
        openMenu();
        assertEquals("Sticks|Calibrate gyro|(Save coding)|(Saved codings)", popupTexts());
        pick("Sticks");
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.AerocraftCtrlView).getVisibility());
        // Without the coding view over it, the tool bar takes taps again.
        AppRun.tap(view(R.id.AerocraftVrBtn));
        assertTrue(((lxBtn) view(R.id.AerocraftVrBtn)).getSel());
        AppRun.tap(view(R.id.AerocraftVrBtn));
        openMenu();
        pick("Coding");
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(View.GONE, view(R.id.AerocraftCtrlView).getVisibility());

        // A palette group opens its column.
        assertTrue(drop(0, 0, new float[]{80, 40}));
        assertEquals(View.VISIBLE, code.findViewById(R.id.pelnoRixScrollView).getVisibility());
        assertEquals("Standby Takeoff Land", rows(code.findViewById(R.id.pelnoRixItemView)).replace(" |", ""));
        // The end goes to the bottom wherever it is dropped, a row below the row above the drop point.
        assertTrue(drop(0, 2, new float[]{80, 10}));
        assertTrue(drop(2, 0, at(item("Land"), .5f, 2f)));
        assertTrue(drop(3, 0, at(item("THROadd"), 1.1f, .75f)));
        assertTrue(drop(1, 0, at(item("Standby"), .5f, .9f)));
        assertEquals("Standby | Speedx=1 | THROadd=1 ELEVup=1 | Land", rows());

        // A chained item dragged out of its row, then a row dragged onto the delete button.
        drag(code, item("ELEVup"), item("Speedx"), .5f, .9f);
        assertEquals("Standby | Speedx=1 | ELEVup=1 | THROadd=1 | Land", rows());
        drag(code, item("THROadd"), code.findViewById(R.id.pelnoRixDeleteBtn), .5f, .5f);
        assertEquals("Standby | Speedx=1 | ELEVup=1 | Land", rows());
        assertEquals(View.GONE, code.findViewById(R.id.pelnoRixDeleteBtn).getVisibility());

        // Tapping Speedx opens the keyboard with its keys 1..4; the key tapped becomes its value.
        touch(code, MotionEvent.ACTION_DOWN, at(item("Speedx"), .5f, .5f));
        touch(code, MotionEvent.ACTION_UP, at(item("Speedx"), .5f, .5f));
        assertEquals(View.VISIBLE, view(R.id.AerocraftKeyboardMainView).getVisibility());
        StringBuilder keys = new StringBuilder();
        for (int n = 1; n <= 9; n++) keys.append(key(n).isClickable() ? n : "-");
        assertEquals("1234-----", keys.toString());
        key(3).performClick();
        assertEquals(View.GONE, view(R.id.AerocraftKeyboardMainView).getVisibility());
        assertEquals("Standby | Speedx=3 | ELEVup=1 | Land", rows());

        // Dragging on empty space scrolls the whole grid; held, the start item pans it too, as far as
        // the view's right and bottom edges.
        float[] land = at(item("Land"), 0, 0);
        touch(code, MotionEvent.ACTION_DOWN, new float[]{400, 300});
        touch(code, MotionEvent.ACTION_MOVE, new float[]{420, 310});
        touch(code, MotionEvent.ACTION_MOVE, new float[]{440, 320});
        touch(code, MotionEvent.ACTION_UP, new float[]{440, 320});
        assertArrayEquals(new float[]{land[0] + 40, land[1] + 20}, at(item("Land"), 0, 0), 1.5f);
        touch(code, MotionEvent.ACTION_DOWN, at(item("Standby"), .5f, .5f));
        AppRun.run(300);
        touch(code, MotionEvent.ACTION_MOVE, at(item("Standby"), .5f, .5f));
        touch(code, MotionEvent.ACTION_MOVE, new float[]{2000, 2000});
        touch(code, MotionEvent.ACTION_UP, new float[]{2000, 2000});
        assertEquals("Standby | Speedx=3 | ELEVup=1 | Land", rows());
        FrameLayout.LayoutParams draw = (FrameLayout.LayoutParams) code.findViewById(R.id.pelnoRixDrawView).getLayoutParams();
        assertArrayEquals(new float[]{draw.width, draw.height}, at(item("Standby"), 1, 1), 2f);
    }

    /** The menu's save, with name typed into the input dialog and confirmed; returns that dialog. */
    private Dialog save(String name) {
        openMenu();
        pick("Save coding");
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) input.findViewById(R.id.lxDialogInputEdit0)).getChildAt(0)).setText(name);
        clickDialog(R.id.lxDialogInputCommitBtn);
        return input;
    }

    private String prompt() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptTip)).getText().toString();
    }

    @Test
    public void codingsAreSavedUnderANameListedLoadedAfterARestartAndDeleted() {
        startApp();
        drop(0, 0, new float[]{80, 40});
        drop(0, 2, new float[]{80, 40});
        drop(2, 0, at(item("Standby"), .5f, .9f));
        drop(3, 0, at(item("THROadd"), 1.1f, .75f));
        setValue(item("THROadd"), 3);
        // An empty name is refused with a toast and the dialog stays.
        Dialog input = save("");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        ((EditText) ((ViewGroup) input.findViewById(R.id.lxDialogInputEdit0)).getChildAt(0)).setText("one");
        clickDialog(R.id.lxDialogInputCommitBtn);
        assertFalse(input.isShowing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Saving again under that name asks before overwriting.
        setValue(item("ELEVup"), 2);
        save("one");
        assertEquals("one already exists. Overwrite it?", prompt());
        clickDialog(R.id.lxDialogPromptCommitBtn);
        drop(1, 0, at(item("Land"), .5f, 2f));
        save("two");

        // After a restart the list shows both; tapping one loads it as saved.
        app.finish();
        startApp();
        assertEquals("", rows());
        openMenu();
        pick("Saved codings");
        assertEquals("one|two", popupTexts());
        pick("one");
        assertEquals("Standby | THROadd=3 ELEVup=2 | Land", rows());

        // A long press asks, then deletes.
        openMenu();
        pick("Saved codings");
        ListView list = popupList();
        View two = list.getChildAt(1);
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, two.getLeft() + 5, two.getTop() + 5));
        AppRun.run(800);
        list.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, two.getLeft() + 5, two.getTop() + 5));
        assertEquals("Delete two?", prompt());
        clickDialog(R.id.lxDialogPromptCommitBtn);
        openMenu();
        pick("Saved codings");
        assertEquals("one", popupTexts());
    }

    /** A control frame's sticks and flags: stick directions ("!" at full travel), speed level other than 1, flags. */
    static String decode(String ctl) {
        int[] b = new int[13];
        for (int i = 0; i < 13; i++) b[i] = Integer.parseInt(ctl.substring(4 + 2 * i, 6 + 2 * i), 16);
        String[] up = {"up", "right", "forward", "turn-right"}, down = {"down", "left", "back", "turn-left"};
        StringBuilder sb = new StringBuilder();
        for (int a = 0; a < 4; a++) {
            int v = b[2 + a];
            if (v != 0x80) sb.append(' ').append(v > 0x80 ? up[a] : down[a]).append(v == 0 || v == 0xFF ? "!" : "");
        }
        if ((b[9] & 7) != 1) sb.append(" x").append(b[9] & 7);
        String[] flags9 = {"nohead", "roll", "stop", "land", "takeoff"}, flags10 = {"standby", "led", "high", "gyro"};
        for (int i = 0; i < 5; i++) if ((b[9] & (0x80 >> i)) != 0) sb.append(' ').append(flags9[i]);
        for (int i = 0; i < 4; i++) if ((b[10] & (8 >> i)) != 0 && i != 2) sb.append(' ').append(flags10[i]);
        return sb.toString().trim();
    }

    /**
     * Runs the app while the coding plays (and 500 ms after), returning the states of the control
     * frames the drone received, in order, as "state@n" for n frames in a row (about 55 ms each),
     * leaving out states of under 3 frames, which are passing.
     */
    private List<String> play(lxStatusBar bar) {
        List<String> out = new ArrayList<>();
        int seen = SimDrone.log().size();
        long stopped = 0;
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
            AppRun.run(10);
            if (stopped == 0 && !bar.codingRunning) stopped = System.currentTimeMillis();
            if (stopped > 0 && System.currentTimeMillis() - stopped > 500) break;
        }
        List<String> log = SimDrone.log();
        String state = null;
        int n = 0;
        for (int i = seen; i <= log.size(); i++) {
            String s = i == log.size() ? null : log.get(i).startsWith("ctl ") ? decode(log.get(i)) : state;
            if (s != null && s.equals(state)) {
                n++;
                continue;
            }
            if (n >= 3) {
                if (!out.isEmpty() && out.get(out.size() - 1).startsWith(state + "@")) {
                    n += Integer.parseInt(out.remove(out.size() - 1).replaceAll(".*@", ""));
                }
                out.add(state + "@" + n);
            }
            state = s;
            n = 1;
        }
        return out;
    }

    @Test
    public void runningACodingSendsItsRowsToTheDroneAndATapStopsAndLands() {
        startApp();
        drop(0, 0, new float[]{80, 30});
        drop(0, 2, new float[]{80, 30});
        drop(0, 1, at(item("Land"), .5f, .5f));
        assertTrue(drop(6, 0, at(item("Land"), .5f, .5f)));
        drop(2, 0, at(item("Land"), .5f, .5f));
        drop(3, 0, at(item("THROadd"), 1.1f, .75f));
        drop(3, 2, at(item("ELEVup"), .9f, .75f));
        drop(4, 0, at(item("AILEright"), .9f, .75f));
        drop(6, 1, at(item("Land"), .5f, .5f));
        drop(2, 1, at(item("Land"), .5f, .5f));
        drop(3, 1, at(item("THROsub"), 1.1f, .75f));
        drop(3, 3, at(item("ELEVdown"), .9f, .75f));
        drop(4, 1, at(item("AILEleft"), .9f, .75f));
        drop(1, 0, at(item("Land"), .5f, .5f));
        drop(6, 2, at(item("Land"), .5f, .5f));
        drop(6, 3, at(item("Land"), .5f, .5f));
        drop(6, 4, at(item("Land"), .5f, .5f));
        drop(5, 2, at(item("Land"), .5f, .5f));
        setValue(item("LoopSt"), 2);
        setValue(item("THROadd"), 2);
        setValue(item("Speedx"), 2);
        assertEquals("Standby | Takeoff | LoopSt=2 | THROadd=2 ELEVup=1 AILEright=1 RUDDright=1 | LoopEn"
                + " | THROsub=1 ELEVdown=1 AILEleft=1 RUDDleft=1 | Speedx=2 | LedFilt | TakePhoto | NoHandle | Rollright | Land", rows());

        // The status bar's right text asks first; confirming plays the rows into the control frames.
        lxStatusBar bar = (lxStatusBar) view(R.id.AerocraftStatusBar);
        TextView run = bar.findViewById(R.id.lxStatusBarRText);
        AppRun.until("control frames", 5000, () -> !SimDrone.log().isEmpty());
        AppRun.tap(run);
        assertEquals("Run the coding now?", prompt());
        clickDialog(R.id.lxDialogPromptCommitBtn);
        assertEquals("Stop coding", run.getText().toString());
        List<String> states = play(bar);
        assertEquals("[standby, takeoff, , up right forward turn-right, up, up right forward turn-right, up,"
                + " down left back turn-left, x2, x2 led, x2, x2 nohead, right! x2 nohead roll, x2 nohead, x2 nohead land, ]",
                states.toString().replaceAll("@\\d+", "").replaceFirst("^\\[, ", "["));
        int t = 0;
        while (!states.get(t).startsWith("takeoff@")) t++;
        int waited = Integer.parseInt(states.get(t + 1).replaceAll(".*@", ""));
        assertTrue("take-off waits 5 s: " + states, waited > 60 && waited < 110);
        assertEquals("Run coding", run.getText().toString());
        String[] photos = new File(FileUtil.getRecordFolder(app.activity, "NimbusPic")).list();
        assertEquals(1, photos == null ? 0 : photos.length);

        // A tap while it runs stops it and lands.
        run.performClick();
        clickDialog(R.id.lxDialogPromptCommitBtn);
        int from = SimDrone.log().size();
        AppRun.until("take-off", 5000, () -> SimDrone.log().stream().skip(from).anyMatch(l -> l.startsWith("ctl ") && decode(l).equals("takeoff")));
        run.performClick();
        assertFalse(bar.codingRunning);
        assertEquals("[land]", play(bar).toString().replaceAll("@\\d+", ""));
        assertEquals("Run coding", run.getText().toString());
    }
}
