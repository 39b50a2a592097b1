/*
 * Drives the app's main screen through AppRun under Robolectric and checks two things: the control
 * frames the simulated drone logged, and what the shadowed video view holds. Each test starts the
 * app and waits with AppRun.until for a condition polled on the running app. It then acts through
 * clicks, stick touches or the More popup menu, and reads the result back. The helpers in the last
 * section rebuild control frames from the drone's "ctl " log lines, so byte offsets in the asserts
 * index that parsed array, with bytes 2 to 5 holding the four stick channels. Tests set the
 * drone.sdk system property when they need a given SDK, and tearDown clears it after finishing the
 * app.
 */
package com.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xxh.syubea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.SdkManager;
import device.UavSdkManager;
import sim.ShadowLxEglView;
import sim.SimDrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flying from the main screen (jobs 2, 3, 4, 7, 11), read from what the drone received and the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {
    /**
     * The running app of the current test; tests that restart the app reassign it, and tearDown
     * finishes whichever is left.
     */
    private AppRun app;

    @After
    public void tearDown() {
        if (app != null) app.finish();
        // Cleared so that a later test which does not set the property starts on the default
        // drone.
        System.clearProperty("drone.sdk");
    }

    @Test
    public void connectsOnEitherSdkAndShowsTheStateAndTheBackgroundAfterFramesStop() {
        // Runs the whole connect and disconnect cycle once per SDK, finishing the app at the end
        // of each pass so the next start is fresh.
        for (String sdk : new String[]{"Fld", "Uav"}) {
            System.setProperty("drone.sdk", sdk);
            app = AppRun.start();
            List<String> seen = new ArrayList<>();
            // state(seen) returns true, so it only samples the status bar on each poll, while the
            // frame check decides when waiting stops.
            AppRun.until(sdk + " frames", 8000, () -> state(seen) && isFrame(screen().bitmap));
            Bitmap bg = BitmapFactory.decodeResource(app.activity.getResources(), R.mipmap.background_main);
            // The Uav drone counts as connected once it answered the version request.
            assertEquals(sdk.equals("Uav"), SimDrone.log().contains("version"));
            // The Fld drone says it is gone; the Uav drone just goes silent.
            if (sdk.equals("Uav")) SimDrone.stream(false); else SimDrone.reset();
            // Wall-clock time at which the drone was lost; the background may show no sooner than
            // 1500 ms after it.
            long gone = System.currentTimeMillis();
            // The background is told apart from a drone frame by its height matching the decoded
            // background_main bitmap.
            AppRun.until("the background image", 6000, () -> state(seen) && screen().bitmap.getHeight() == bg.getHeight());
            assertTrue(System.currentTimeMillis() - gone >= 1500);
            // seen holds each status bar state once per change, so exactly these three in this
            // order means no other state came between them.
            assertEquals(sdk, Arrays.asList("Connecting " + R.mipmap.cntstate_ing,
                    "Connected " + R.mipmap.cntstate_ed, "Disconnected " + R.mipmap.cntstate_dis), seen);
            app.finish();
        }
    }

    @Test
    public void framesReachTheScreenDecodedAndSmallOnesTurned() {
        System.setProperty("drone.sdk", "Uav");
        app = AppRun.start();
        ShadowLxEglView screen = screen();
        AppRun.until("a frame", 8000, () -> isFrame(screen.bitmap));
        // The simulated picture is white near its top-left corner; the mirror test relies on the
        // same point.
        assertTrue(white(screen.bitmap.getPixel(10, 10)));
        // videoSize is a private field of the activity, so it is read by reflection.
        assertEquals(new PointF(SimDrone.W, SimDrone.H), ReflectionHelpers.getField(app.activity, "videoSize"));
        assertEquals(0, screen.rotate, 0);
        // The drone sends a 320x240 frame: shown turned, and videoSize is the size as shown.
        SimDrone.stream(false);
        // Waits for the drone's own frames to stop, so the next frame on screen can only be the
        // one handed in below.
        AppRun.run(300);
        // Feeds a JPEG straight into the Uav SDK's handler as if the drone had sent it; only its
        // size matters, since the wait below checks for width 320.
        UavSdkManager.getInstance().handleJpeg(jpeg(320, 240), 0, (byte) 0, 0);
        AppRun.until("the small frame", 2000, () -> screen.bitmap.getWidth() == 320);
        assertEquals(-90, screen.rotate, 0);
        assertEquals(new PointF(240, 320), ReflectionHelpers.getField(app.activity, "videoSize"));
    }

    @Test
    public void sticksTrimsAndHighModeReachTheDroneEvery50ms() {
        fly();
        // The first 11 bytes must match exactly; bytes 2 to 5 are 0x80, the centred sticks.
        byte[] f = next();
        assertEquals(13, f.length);
        assertEquals("AA09808080802020200102", hex(f).substring(0, 22));
        // Counts the frames sent during one second of AppRun time; one frame per 50 ms gives about
        // 20, and the bounds 8 to 21 leave room for timing slack.
        int n = frames().size();
        AppRun.run(1000);
        int sent = frames().size() - n;
        assertTrue("frames in 1 s: " + sent, sent >= 8 && sent <= 21);

        // Each stick is pressed at its centre and then moved; the expected bytes are the fractions
        // times 255, e.g. left stick 0.75 up gives throttle 191 and 0.25 across gives rudder 64,
        // right stick 0.8 across gives aileron 204 and 0.4 up gives elevator 102.
        stick(R.id.AerocraftHraeSlL, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        stick(R.id.AerocraftHraeSlL, MotionEvent.ACTION_MOVE, 0.25f, 0.75f);
        stick(R.id.AerocraftHraeSlR, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        stick(R.id.AerocraftHraeSlR, MotionEvent.ACTION_MOVE, 0.8f, 0.4f);
        f = next();
        // throttle, aileron, elevator, rudder
        near(new int[]{191, 204, 102, 64}, f, 2);
        // Releasing both sticks must bring bytes 2 to 5 back to 0x80 each.
        stick(R.id.AerocraftHraeSlL, MotionEvent.ACTION_UP, 0.25f, 0.75f);
        stick(R.id.AerocraftHraeSlR, MotionEvent.ACTION_UP, 0.8f, 0.4f);
        assertEquals("80808080", hex(next()).substring(4, 12));

        // Each tap is one press of a trim button; the button is looked up inside its slider, so
        // the shared button ids resolve to that slider's own button.
        tap(R.id.AerocraftRSlider, R.id.lxSlderViewRBtn, 8);
        tap(R.id.AerocraftMSlider, R.id.lxSlderViewLBtn, 8);
        tap(R.id.AerocraftLSlider, R.id.lxSlderViewRBtn, 16);
        // aileron, elevator and rudder trims: 40, 24 and 48 of 64 sent as 0..63
        assertEquals("27182F", hex(next()).substring(12, 18));

        // High mode shows in the throttle byte, 0 against 0x80, and in mask 2 of byte 10; the two
        // clicks check both states.
        click(R.id.AerocraftHighBtn);
        f = next();
        assertEquals(0, f[2]);
        assertEquals(0, f[10] & 2);
        click(R.id.AerocraftHighBtn);
        f = next();
        assertEquals(0x80, f[2] & 0xff);
        assertEquals(2, f[10] & 2);
    }

    @Test
    public void takeOffLandingStopAndCalibrationArePulsesAndAnArmedSwipeRolls() {
        fly();
        // from is the index into the parsed frame list where the pulse search starts; tapped is
        // the wall-clock time the pulse lengths are measured from.
        int from = frames().size();
        long tapped = System.currentTimeMillis();
        click(R.id.AerocraftTakeOffBtn);
        click(R.id.AerocraftLandingBtn);
        click(R.id.AerocraftStopBtn);
        menu(1);
        // Each int packs a frame byte index above a bit mask: 9 << 8 | 0x08 is mask 0x08 in byte
        // 9, and 10 << 8 | 0x01 is mask 0x01 in byte 10. A bit that never clears gives -1, which
        // fails the 1000 ms lower bound.
        for (long ms : pulses(from, tapped, 9 << 8 | 0x08, 9 << 8 | 0x10, 9 << 8 | 0x20, 10 << 8 | 0x01)) {
            assertTrue("pulse of " + ms + " ms", ms >= 1000 && ms <= 4000);
        }
        assertFalse(((com.elveNia.lxBtn) app.activity.findViewById(R.id.AerocraftStopBtn)).getSel());

        // The roll button arms first; the swipe of the right stick to 0.8 across then has to raise
        // mask 0x40 in byte 9.
        click(R.id.AerocraftRollBtn);
        from = frames().size();
        tapped = System.currentTimeMillis();
        stick(R.id.AerocraftHraeSlR, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        stick(R.id.AerocraftHraeSlR, MotionEvent.ACTION_MOVE, 0.8f, 0.5f);
        long ms = pulses(from, tapped, 9 << 8 | 0x40)[0];
        assertTrue("roll of " + ms + " ms", ms >= 400 && ms <= 2500);
        for (byte[] f : frames().subList(from, frames().size())) {
            // While the roll bit is set, the aileron byte 3 must be at its full 0xFF.
            if ((f[9] & 0x40) != 0) assertEquals("full aileron while rolling", 0xFF, f[3] & 0xff);
        }
        // After the roll, the right stick, still held at 0.8 across, is sent again as aileron 204
        // with the other channels centred.
        near(new int[]{128, 204, 128, 128}, next(), 2);
        assertFalse(((com.elveNia.lxBtn) app.activity.findViewById(R.id.AerocraftRollBtn)).getSel());
    }

    @Test
    public void pathAndGyroModesDriveTheRightStickAndOnOffStopsSending() {
        // Registers a gravity sensor with the shadow SensorManager before the app starts, so that
        // gyro mode below has a sensor to listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        fly();
        click(R.id.AerocraftPathBtn);
        assertEquals(View.GONE, app.activity.findViewById(R.id.AerocraftHraeSlR).getVisibility());
        View path = app.activity.findViewById(R.id.AerocraftPathView);
        // A drag of ten steps, each 20 px right and 10 px up, from (100, 300) to (300, 200).
        path.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 10; i++) {
            path.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + 20 * i, 300 - 10 * i, 0));
        }
        path.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
        // Right 20 and up 10 a step: aileron 0.9, elevator 0.7.
        AppRun.until("the path's aileron and elevator", 3000, () -> isNear(new int[]{128, 229, 178, 128}, last(), 1));
        // The path has to end with all four channels back at exactly 128.
        AppRun.until("the path's end", 3000, () -> isNear(new int[]{128, 128, 128, 128}, last(), 0));

        click(R.id.AerocraftGyroBtn);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.AerocraftHraeSlR).getVisibility());
        // A single gravity reading; the next frame must carry it as aileron about 191 and elevator
        // about 204, with throttle and rudder centred.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{2.1f, -1.75f, 9f}).setTimestamp(1).build());
        near(new int[]{128, 191, 204, 128}, next(), 2);

        // Off hides the left stick and stops sending; within 500 ms at most one frame already
        // under way may still arrive.
        click(R.id.AerocraftOnOffBtn);
        assertEquals(View.GONE, app.activity.findViewById(R.id.AerocraftHraeSlL).getVisibility());
        int n = frames().size();
        AppRun.run(500);
        assertTrue(frames().size() <= n + 1);
        click(R.id.AerocraftOnOffBtn);
        // Turning it back on must bring the frames back: more than three new ones within 3 s.
        AppRun.until("frames again", 3000, () -> frames().size() > n + 3);
    }

    @Test
    public void speedMirrorAndVrButtonsOnEitherSdk() {
        fly();
        ImageView speed = app.activity.findViewById(R.id.AerocraftSpeedBtn);
        // Clicks step the speed icon through speed_1, speed_2 and speed_0, while the low three
        // bits of byte 9 go 2, 3, 1, which is (i + 1) % 3 + 1 for i = 0, 1, 2.
        int[] icons = {R.mipmap.speed_1, R.mipmap.speed_2, R.mipmap.speed_0};
        for (int i = 0; i < 3; i++) {
            speed.performClick();
            assertEquals(icons[i], shadowOf(speed.getBackground()).getCreatedFromResId());
            assertEquals((i + 1) % 3 + 1, next()[9] & 7);
        }

        ShadowLxEglView screen = screen();
        click(R.id.AerocraftMirrorBtn);
        // On the default drone, mirroring is a config request that the drone logs under
        // KEY_MIRROR, and the picture comes back turned over: the white moves from near (10, 10)
        // to near (W - 10, 10).
        assertTrue(SimDrone.log().stream().anyMatch(l -> l.startsWith("cfg") && l.contains(SimDrone.KEY_MIRROR)));
        AppRun.until("the turned-over picture", 5000, () -> white(screen.bitmap.getPixel(SimDrone.W - 10, 10))
                && !white(screen.bitmap.getPixel(10, 10)));
        // A value given to setMirror directly is sent as it is, checked on the last logged line.
        SdkManager.getInstance().setMirror(3);
        assertTrue(SimDrone.log().get(SimDrone.log().size() - 1).contains("\"" + SimDrone.KEY_MIRROR + "\":3"));

        click(R.id.AerocraftVrBtn);
        // VR mode splits the screen in two and hides the controls; a second click returns to one
        // picture.
        assertEquals(2, screen.splitScreen);
        assertEquals(View.GONE, app.activity.findViewById(R.id.AerocraftCtrlView).getVisibility());
        click(R.id.AerocraftVrBtn);
        assertEquals(1, screen.splitScreen);

        // A Uav drone is not asked: the view itself turns over.
        app.finish();
        System.setProperty("drone.sdk", "Uav");
        app = AppRun.start();
        AppRun.until("Uav frames", 8000, () -> isFrame(screen().bitmap));
        click(R.id.AerocraftMirrorBtn);
        assertTrue(screen().mirrorH && screen().mirrorV);
        assertFalse(SimDrone.log().stream().anyMatch(l -> l.startsWith("cfg")));
    }

    @Test
    public void backTwiceAndConfirmStopsEverythingAndExits() {
        app = AppRun.start();
        // Waits for both the video and at least one control frame, so the exit below has something
        // to stop.
        AppRun.until("frames", 8000, () -> isFrame(screen().bitmap) && frames().size() > 0);
        app.activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // The first back press only warns; no dialog may be showing yet.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        app.activity.onBackPressed();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Exit the app?", ((TextView) ask.findViewById(R.id.lxDialogPromptTip)).getText().toString());
        ask.findViewById(R.id.lxDialogPromptCommitBtn).performClick();
        // The 200 ms let anything already under way finish before the counts are taken; the counts
        // must then stay the same over the next 700 ms.
        AppRun.run(200);
        int sent = frames().size();
        int shown = screen().framesSet;
        AppRun.run(700);
        assertEquals(sent, frames().size());
        assertEquals(shown, screen().framesSet);
        assertFalse(SimDrone.isReady("Fld"));
        assertTrue(app.activity.isFinishing());
        // The control loop's thread is found by the simple name of its class among all live
        // threads.
        AppRun.until("the control loop's end", 2000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("ControlThread")));
    }

    // --- the app, as a user works it

    /** Starts the app on the default drone, waits for the connection and leaves the coding view (menu: Sticks). */
    private void fly() {
        app = AppRun.start();
        // Waits until the video is playing and at least one control frame has been sent before the
        // menu is used.
        AppRun.until("the connection", 8000, () -> SdkManager.getInstance().isPlaying() && frames().size() > 0);
        menu(0);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.AerocraftHraeSlL).getVisibility());
    }

    /**
     * Opens the More popup and clicks the list row at position, passing a row view that the
     * adapter builds for it.
     */
    private void menu(int position) {
        click(R.id.AerocraftMoreBtn);
        PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.MenuSwitchDevListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private void click(int id) {
        app.activity.findViewById(id).performClick();
    }

    private void tap(int slider, int button, int times) {
        for (int i = 0; i < times; i++) app.activity.findViewById(slider).findViewById(button).performClick();
    }

    /** Touches a stick at fx of its width from the left and fy of its height from the bottom. */
    private void stick(int id, int action, float fx, float fy) {
        View s = app.activity.findViewById(id);
        // Relies on the layout params holding pixel sizes. ox and oy inset the touch by (w / 4) /
        // 2, with the division by 4 done in int: for w = 400, ox = 50, and fx = 0.25 lands at x =
        // 50 + 0.25 * 300 = 125. y is flipped so that fy counts from the bottom.
        int w = s.getLayoutParams().width;
        int h = s.getLayoutParams().height;
        float ox = w / 4 / 2f;
        float oy = h / 4 / 2f;
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ox + fx * (w - 2 * ox), oy + (1 - fy) * (h - 2 * oy), 0));
    }

    private ShadowLxEglView screen() {
        // The ShadowLxEglView attached to the video view, which records what the view was given:
        // bitmap, rotation, mirror flags, split count and frames set.
        return Shadow.extract(app.activity.findViewById(R.id.AerocraftPlyView));
    }

    /** Adds the status bar's state (text and icon) to seen when it changed; always true. */
    private boolean state(List<String> seen) {
        TextView text = app.activity.findViewById(R.id.lxStatusBarStateText);
        ImageView icon = app.activity.findViewById(R.id.lxStatusBarStateImg);
        String now = text.getText() + " " + shadowOf(icon.getDrawable()).getCreatedFromResId();
        // Adds only when the state differs from the last entry, so a state seen on many polls
        // counts once.
        if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) seen.add(now);
        return true;
    }

    private static boolean isFrame(Bitmap b) {
        // A drone frame is recognised by the simulator's exact W by H size.
        return b != null && b.getWidth() == SimDrone.W && b.getHeight() == SimDrone.H;
    }

    private static boolean white(int c) {
        // Checks blue, green and red, the low three bytes of an ARGB colour, each above 200; alpha
        // is ignored.
        return (c & 0xff) > 200 && (c >> 8 & 0xff) > 200 && (c >> 16 & 0xff) > 200;
    }

    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 80; only its width and height are used.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    // --- what the drone received

    private static List<byte[]> frames() {
        // Rebuilds the list from the whole log on every call, so an index taken in one call still
        // points to the same frame in a later call as long as the log only grows.
        List<byte[]> out = new ArrayList<>();
        for (String line : SimDrone.log()) {
            if (!line.startsWith("ctl ")) continue;
            // Each line is "ctl " followed by two hex digits per byte, so the byte count is half
            // the remaining length.
            byte[] b = new byte[(line.length() - 4) / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(line.substring(4 + 2 * i, 6 + 2 * i), 16);
            out.add(b);
        }
        return out;
    }

    private static byte[] last() {
        List<byte[]> f = frames();
        // With no frames logged it returns 13 zero bytes, the length of a control frame, so
        // callers can index it without a check.
        return f.isEmpty() ? new byte[13] : f.get(f.size() - 1);
    }

    /** A frame built after everything done so far. */
    private static byte[] next() {
        int n = frames().size();
        // Waits for two new frames, not one: the first may have been built before the last action,
        // but the second comes after it.
        AppRun.until("a frame", 3000, () -> frames().size() > n + 1);
        return last();
    }

    private static String hex(byte[] f) {
        StringBuilder sb = new StringBuilder();
        // Two upper-case hex digits per byte, in the same form as the hex strings in the asserts.
        for (byte b : f) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /** Whether the throttle, aileron, elevator and rudder bytes are each within tolerance of want. */
    private static boolean isNear(int[] want, byte[] f, int tolerance) {
        // Bytes 2 to 5 hold the four channels; & 0xff reads them unsigned, 0 to 255.
        for (int i = 0; i < 4; i++) if (Math.abs((f[2 + i] & 0xff) - want[i]) > tolerance) return false;
        return true;
    }

    private static void near(int[] want, byte[] f, int tolerance) {
        assertTrue(Arrays.toString(want) + " in " + hex(f), isNear(want, f, tolerance));
    }

    /** For each bit (byte index << 8 | mask) set in the frames from frame from on: ms from tapped until it cleared. */
    private static long[] pulses(int from, long tapped, int... bits) {
        boolean[] on = new boolean[bits.length];
        long[] off = new long[bits.length];
        // Polls for up to 6 s and runs the app for 10 ms between scans; each scan looks only at
        // frames not scanned before.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; AppRun.run(10)) {
            List<byte[]> f = frames();
            for (; from < f.size(); from++) {
                for (int i = 0; i < bits.length; i++) {
                    // bits[i] >> 8 picks the byte and bits[i] & 0xff the mask.
                    boolean set = (f.get(from)[bits[i] >> 8] & bits[i] & 0xff) != 0;
                    on[i] |= set;
                    // The clear time is the wall-clock time when the frame is scanned, not when it
                    // was sent, so each length can be off by up to one poll.
                    if (!set && on[i] && off[i] == 0) off[i] = System.currentTimeMillis();
                }
            }
            // Stops early once every bit has both come on and gone off.
            if (Arrays.stream(off).allMatch(t -> t != 0)) break;
        }
        long[] ms = new long[bits.length];
        // -1 marks a bit that never cleared, including one that never came on.
        for (int i = 0; i < bits.length; i++) ms[i] = off[i] == 0 ? -1 : off[i] - tapped;
        return ms;
    }
}
