/*
 * Works the photo and record buttons of the main screen under Robolectric, and checks the files
 * written, the toasts, the video view's recording state and the storage permission flow. The media
 * tests wait in connected() until the drone's frames are drawn. The permission tests lower
 * Build.VERSION.SDK_INT by reflection to take the older Android path, and tearDown writes back the
 * value read at construction before finishing the app. Saved files are looked up either in the
 * app's own external files folders or at the root of shared external storage.
 */
package com.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briviLio.lxEglView;
import com.elveNia.lxBtn;
import com.elveNia.lxPromitView;
import com.xxh.syubea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import device.SdkManager;
import sim.ShadowLxEglView;
import sim.SimDrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo (job 5), video recording (job 6) and the storage permission (job 12). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * SDK_INT as the test starts, kept so that tearDown can undo the reflection writes below.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private AppRun app;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        if (app != null) app.finish();
    }

    /** The app from its start, connected to the drone and showing its frames. */
    private AppRun connected() {
        app = AppRun.start();
        ShadowLxEglView screen = Shadow.extract(view(R.id.AerocraftPlyView));
        // framesSet above 1 means more than one frame reached the view, not just a first one.
        AppRun.until("the drone's frames", 10000, () -> SdkManager.getInstance().isPlaying() && screen.framesSet > 1);
        return app;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails where the result is used, not here.
        return (T) app.activity.findViewById(id);
    }

    private String text(int id) {
        return app.activity.getString(id);
    }

    private File[] files(String folder) {
        // listFiles returns null for a folder it cannot list; that is read as no files.
        File[] all = app.activity.getExternalFilesDir(folder).listFiles();
        return all == null ? new File[0] : all;
    }

    /** Whether any file descriptor of this process still refers to f. */
    private static boolean isOpen(File f) throws IOException {
        // Each entry of /proc/self/fd is a link to an open file, and getCanonicalPath follows that
        // link; this relies on the Linux /proc file system.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(f.getCanonicalPath())) return true;
        }
        return false;
    }

    private static void clickText(View root, String label) {
        // Walks the tree depth first and clicks every TextView whose text equals label, not only
        // the first one.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), label);
        }
    }

    @Test
    public void photoSavesTheDronesFrameAsJpegAtTheInterpolatedSizeAndWithoutDroneSaysSo() {
        connected();
        ShadowLxEglView screen = Shadow.extract(view(R.id.AerocraftPlyView));
        // Stops the stream and waits, so the view's bitmap stays the frame the photo is taken
        // from.
        SimDrone.stream(false);
        AppRun.run(400);
        Bitmap frame = screen.bitmap;

        view(R.id.AerocraftPhotoBtn).performClick();

        File[] pics = files("NimbusPic");
        assertEquals(1, pics.length);
        assertTrue(pics[0].getName().endsWith(".jpg"));
        Bitmap jpg = BitmapFactory.decodeFile(pics[0].getPath());
        // The photo's size must be what getInterpolatedSize gives for 1920 by 1080 with both flags
        // set.
        Point size = SdkManager.getInstance().getInterpolatedSize(1920, 1080, true, true);
        assertEquals(size, new Point(jpg.getWidth(), jpg.getHeight()));
        // Four points of the photo are mapped back to the frame by scaling; for instance, a photo
        // 1920 wide taken from a frame 640 wide maps x 600 to x 200. Each colour channel may
        // differ by 16, which allows for JPEG loss and scaling.
        for (int[] p : new int[][]{{600, 180}, {1200, 540}, {1800, 900}, {96, 36}}) {
            int want = frame.getPixel(p[0] * frame.getWidth() / size.x, p[1] * frame.getHeight() / size.y);
            int got = jpg.getPixel(p[0], p[1]);
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals("channel " + shift + " at " + p[0] + "," + p[1], (want >> shift) & 0xff, (got >> shift) & 0xff, 16);
            }
        }
        assertEquals(text(R.string.ShowMsg_SaveRecSuccess), ShadowToast.getTextOfLatestToast());
        // At SDK 35 the storage permission is never asked for.
        assertNull(shadowOf(app.activity).getLastRequestedPermission());

        // Without the drone, the photo button only shows the not-playing toast and writes nothing,
        // so one file remains.
        SimDrone.reset();
        AppRun.until("the drone gone", 5000, () -> !SdkManager.getInstance().isPlaying());
        view(R.id.AerocraftPhotoBtn).performClick();
        assertEquals(text(R.string.ShowMsg_NotPlaying), ShadowToast.getTextOfLatestToast());
        assertEquals(1, files("NimbusPic").length);
    }

    @Test
    public void recordButtonRecordsAnMp4UnderNimbusRecWhileTheTimerCountsAndASecondPressSavesIt() throws IOException {
        connected();
        lxEglView screen = view(R.id.AerocraftPlyView);
        lxBtn record = view(R.id.AerocraftRecordBtn);
        TextView time = view(R.id.AerocraftRecText);

        record.performClick();
        assertTrue(record.getSel());
        // A non-zero rec state means the view is recording, and the mp4 file exists from the first
        // press.
        assertTrue(screen.getRecState() != 0);
        File[] videos = files("NimbusRec");
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        // The timer reads mm:ss, so its first second shows as 00:01 to 00:09.
        AppRun.until("the timer's first second", 10000, () -> time.getText().toString().matches("00:0[1-9]"));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Two minutes later by the renderer's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        AppRun.until("the timer's minutes", 5000, () -> time.getText().toString().matches("02:0\\d"));

        record.performClick();
        assertFalse(record.getSel());
        assertEquals(0, screen.getRecState());
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(text(R.string.ShowMsg_SaveRecSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(videos[0].exists());
        // The second press must also close the file: no descriptor of this process may still point
        // to it.
        assertFalse(isOpen(videos[0]));
    }

    @Test
    public void leavingTheScreenStopsTheRecordingAndClosesItsFile() throws IOException {
        connected();
        lxBtn record = view(R.id.AerocraftRecordBtn);
        record.performClick();
        File video = files("NimbusRec")[0];
        assertTrue(isOpen(video));

        // Pausing and stopping the activity, with no button press, must end the recording the same
        // way.
        app.controller.pause().stop();

        assertEquals(0, ((lxEglView) view(R.id.AerocraftPlyView)).getRecState());
        assertFalse(record.getSel());
        assertFalse(isOpen(video));
    }

    @Test
    public void onOldAndroidThePhotoAsksForStorageOnceThenOffersTheAppSettings() {
        app = AppRun.start();
        // The SDK level is lowered after start, so only the button handlers see the older version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        lxPromitView prompt = view(R.id.promitView);
        ShadowActivity activity = shadowOf(app.activity);

        view(R.id.AerocraftPhotoBtn).performClick();
        // The first press asks for WRITE with request code 101; it also starts an activity, which
        // getNextStartedActivity removes from the queue here.
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(101, asked.requestCode);
        assertEquals(WRITE, asked.requestedPermissions[0]);
        assertNotNull(activity.getNextStartedActivity());
        assertEquals(View.GONE, prompt.getVisibility());
        // No photo may reach the shared NimbusPic folder while the permission is missing.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "NimbusPic").exists());

        // Denied for good: the system shows no request any more, the app offers its settings.
        app.activity.onRequestPermissionsResult(101, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        view(R.id.AerocraftPhotoBtn).performClick();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(text(R.string.rwPermissionRqTip), prompt.getTipV().getText().toString());
        // The request is still the same object as before, so nothing new was asked for.
        assertSame(asked, activity.getLastRequestedPermission());
        // Cancel hides the prompt and starts nothing.
        clickText(prompt, text(R.string.lgDBtn_Cancel));
        assertEquals(View.GONE, prompt.getVisibility());
        assertNull(activity.getNextStartedActivity());

        // The record button leads to the same prompt; its confirm button opens this package's
        // details page in the system settings.
        view(R.id.AerocraftRecordBtn).performClick();
        clickText(prompt, text(R.string.lgDBtn_Determine));
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.activity.getPackageName(), settings.getDataString());
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    public void onOldAndroidADenialWithRationaleAsksAgainAndAGrantTakesThePhoto() {
        connected();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        lxPromitView prompt = view(R.id.promitView);
        view(R.id.AerocraftPhotoBtn).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(101, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});

        // With the rationale flag set, the denial is not final, so the next press asks again
        // instead of showing the prompt.
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        view(R.id.AerocraftPhotoBtn).performClick();
        assertNotSame(first, shadowOf(app.activity).getLastRequestedPermission());
        assertEquals(View.GONE, prompt.getVisibility());

        // The grant is set in the shadow application and also reported through the result
        // callback, so the next press saves the photo.
        shadowOf(app.activity.getApplication()).grantPermissions(WRITE);
        app.activity.onRequestPermissionsResult(101, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        view(R.id.AerocraftPhotoBtn).performClick();
        // At this SDK level the photo goes to the shared NimbusPic folder.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "NimbusPic").list().length);
        assertEquals(text(R.string.ShowMsg_SaveRecSuccess), ShadowToast.getTextOfLatestToast());
    }
}
