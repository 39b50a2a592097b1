/*
 * Checks three input widgets on a bare Activity by feeding them synthetic touches or calls and
 * comparing what their listeners or getters report. The path pad's reports arrive over time, so
 * its test waits for them and then runs on a little to catch extras. The keyboard test idles the
 * main looper after each tap. DialogHelper is a shared singleton, so tearDown dismisses whatever
 * dialog a test left open.
 */
package com.elveNia;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.activity.AppRun;
import com.xxh.syubea.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the path pad (lxPathView), the digital keyboard and the input dialog (DialogHelper). */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private Activity activity;
    /**
     * Synchronized so that listener calls and the test's polling can share it, whatever thread the
     * listeners run on.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // DialogHelper is a singleton, so an open dialog would otherwise carry into the next test.
        DialogHelper.getInstance().dismiss();
    }

    private static void touch(View v, int action, float x, float y) {
        // Dispatched straight to the view, so x and y are taken in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void pathReportsEachStepOfTheDrawnStrokeThenStops() {
        lxPathView pad = new lxPathView(activity, null);
        // Each report is one step's offset, written as "x,y".
        pad.listener = (view, offset) -> told.add(offset.x + "," + offset.y);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 300);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 300);
        touch(pad, MotionEvent.ACTION_MOVE, 210, 290);
        // Screen y falls from 300 to 240 here, and the reports give that rise as positive y.
        touch(pad, MotionEvent.ACTION_MOVE, 200, 240);
        touch(pad, MotionEvent.ACTION_UP, 200, 240);
        // Ten reports are expected; the extra 300 ms lets any further report break the exact
        // comparison.
        AppRun.until("the walk along the path", 5000, () -> told.size() >= 10);
        AppRun.run(300);
        // 100 px right and 60 px up in steps of about 20 px; the lift's own point, then the end.
        assertEquals(Arrays.asList("20.0,0.0", "20.0,0.0", "20.0,0.0", "20.0,0.0", "20.0,0.0",
                "0.0,20.0", "0.0,20.0", "0.0,20.0", "0.0,0.0", "0.0,0.0"), told);
    }

    @Test
    public void keyboardTakesKeysUpToItsMask() {
        lxDigitalKeyboard keyboard = new lxDigitalKeyboard(activity, null);
        activity.setContentView(keyboard);
        ViewGroup keys = keyboard.findViewById(R.id.lxDigitalKeyBoardBgView);
        // The tag "item" given here comes back with every key.
        keyboard.setListener("item", (kb, key, tag) -> told.add(key + " " + tag));
        // Masks 4, 0 and 9 enable keys 1 to 4, then none, then 1 to 9, as the expected list shows;
        // every key is tapped in each round, and only enabled ones report.
        for (int mask : new int[]{4, 0, 9}) {
            keyboard.setEnable(mask);
            for (int i = 0; i < keys.getChildCount(); i++) {
                touch(keys.getChildAt(i), MotionEvent.ACTION_DOWN, 1, 1);
                touch(keys.getChildAt(i), MotionEvent.ACTION_UP, 1, 1);
                // Runs anything the tap posted to the main looper before the next key is tapped.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(Arrays.asList("1 item", "2 item", "3 item", "4 item", "1 item", "2 item", "3 item",
                "4 item", "5 item", "6 item", "7 item", "8 item", "9 item"), told);
    }

    private static DialogHelper.InputItem input(String text) {
        // A text field item with its starting text.
        return new DialogHelper.InputItem(lgInputView.InputType.TEXT, text);
    }

    @Test
    public void inputDialogGivesItsFieldsInOrderAndAPromptNone() {
        DialogHelper dialogs = DialogHelper.getInstance();
        dialogs.showInputDialog(activity, null, 102, "name",
                Arrays.asList(input("a"), input("b"), input("c"), input("d")));
        // Four items are given but only three values come back, because the dialog shows at most
        // three fields.
        assertEquals(Arrays.asList("a", "b", "c"), dialogs.getInputValues());
        // This second dialog replaces the first in the singleton; its empty second field is typed
        // into below.
        dialogs.showInputDialog(activity, null, 102, "name", Arrays.asList(input("first"), input("")));
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        lgInputView second = shown.findViewById(R.id.lxDialogInputEdit1);
        ((EditText) second.getChildAt(0)).setText("typed");
        // With only two items, the third field is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.lxDialogInputEdit2).getVisibility());
        // The values reflect the fields' current text, so the typed text replaces the empty one.
        assertEquals(Arrays.asList("first", "typed"), dialogs.getInputValues());
        dialogs.showPromptDialog(activity, null, 103, "sure?");
        // A prompt has no fields, so there are no values to return.
        assertNull(dialogs.getInputValues());
    }
}
