/*
 * Drives lxPro.UpdateFw against the simulated drone and checks what its callback reports and what
 * the simulator logs. The first test starts the app, waits for the Fld drone, briefly wraps the
 * app's lxPro.Callback to record which thread calls it, then uploads a 10000-byte image. The
 * second test checks the return codes for bad arguments and the failure states for a missing link
 * and a missing acknowledgement. tearDown undoes what the tests change: the app, the device link,
 * the drone.sdk property and the simulator.
 */
package com.briviLio;

import android.os.Looper;

import com.activity.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import device.LxDeviceController;
import sim.SimDrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Firmware upload through the Fld SDK (lxPro.UpdateFw), and lxPro's callbacks on the main thread (job 14). */
@RunWith(RobolectricTestRunner.class)
public class UpdateFwTest {
    private AppRun app;
    private final lxPro pro = lxMPro.getInstance();
    /**
     * Synchronized because cbk adds to it from whatever thread lxPro calls it on, while the test
     * polls its size.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records each callback as "state progress": state 0 carries progress, and the second test
     * expects -1 after a failed send and -2 after a missing acknowledgement.
     */
    private final lxPro.UpdateFwCbk cbk = (p, state, progress) -> got.add(state + " " + progress);

    @After
    public void tearDown() {
        // app is null in the second test, which never starts the app.
        if (app != null) app.finish();
        LxDeviceController.getInstance().disconnect();
        // The second test sets this to Uav; clearing it keeps the value out of the next test.
        System.clearProperty("drone.sdk");
        SimDrone.reset();
    }

    private static File firmware(int size) throws IOException {
        byte[] b = new byte[size];
        // The i / 4096 term adds the 4096-byte block index, so equal offsets in different packets
        // hold different bytes: byte 0 is 0 and byte 4096 is 1.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + i / 4096);
        // Every call writes the same fw.bin in the app's files dir, overwriting the last one.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
        return f;
    }

    @Test
    public void uploadSendsAckedPacketsWithProgressAndCallbacksComeOnTheMainThread() throws IOException {
        app = AppRun.start();
        AppRun.until("the Fld drone", 8000, () -> SimDrone.isReady("Fld"));
        // The app's lxPro.Callback (SdkManager), watched for the thread that calls it.
        final lxPro.Callback sdk = pro.Interface;
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // Forwards every call to the original callback unchanged, returns its result, and records
        // the calling thread.
        pro.Interface = (lxPro.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{lxPro.Callback.class}, (p, m, a) -> {
                    threads.add(Thread.currentThread());
                    return m.invoke(sdk, a);
                });
        try {
            AppRun.until("a frame through lxPro.Callback", 5000, () -> !threads.isEmpty());
        } finally {
            // Restored in finally so a failed wait does not leave the proxy installed.
            pro.Interface = sdk;
        }
        // HashSet's constructor iterates the list, and iterating a synchronized list needs its
        // lock held.
        synchronized (threads) {
            // Equal to the one-element set only if at least one call came and every call came on
            // the main looper's thread.
            assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(threads));
        }

        File f = firmware(10000);
        CRC32 crc = new CRC32();
        // The simulator's done line carries a CRC32 of the bytes it received; this is the file's,
        // formatted the same way as eight upper-case hex digits.
        crc.update(java.nio.file.Files.readAllBytes(f.toPath()));
        // Without this, earlier log lines would join the fw lines compared below.
        SimDrone.clearLog();
        assertEquals(0, pro.UpdateFw(app.activity, f.getPath(), 2000, cbk));
        // Two callbacks per packet: k/3 and then bytes acknowledged / 10000, so 1/3 and 0.4096,
        // 2/3 and 0.8192, then 1.0 twice.
        AppRun.until("three packets", 5000, () -> got.size() >= 6);
        // Runs 100 ms more so that any extra callback would break the exact comparison.
        AppRun.run(100);
        // Each packet's progress follows the drone's acknowledgement of it.
        assertEquals(List.of("0 0.33333334", "0 0.4096", "0 0.6666667", "0 0.8192", "0 1.0", "0 1.0"), got);
        // 10000 bytes in 4096-byte packets: two full ones and 10000 - 8192 = 1808.
        assertEquals(List.of("fw 1/3 4096", "fw 2/3 4096", "fw 3/3 1808",
                String.format(Locale.ENGLISH, "fw done 10000 bytes crc %08X", crc.getValue())),
                SimDrone.log().stream().filter(l -> l.startsWith("fw")).collect(Collectors.toList()));
    }

    @Test
    public void missingInputsFailedSendAndMissingAckEndTheUpload() throws IOException {
        File f = firmware(5000);
        // A null context or an empty path gives -1; a path with no file behind it gives -2.
        assertEquals(-1, pro.UpdateFw(null, f.getPath(), 1000, cbk));
        assertEquals(-1, pro.UpdateFw(RuntimeEnvironment.getApplication(), "", 1000, cbk));
        assertEquals(-2, pro.UpdateFw(RuntimeEnvironment.getApplication(), f.getPath() + ".none", 1000, cbk));

        // No link to a drone: the first send fails.
        LxDeviceController.getInstance().disconnect();
        // 0 only means the upload was accepted; the send failure arrives later through cbk as -1
        // with progress 0.
        assertEquals(0, pro.UpdateFw(RuntimeEnvironment.getApplication(), f.getPath(), 1000, cbk));
        AppRun.until("the failure", 5000, () -> !got.isEmpty());
        AppRun.run(100);
        assertEquals(List.of("-1 0.0"), got);

        // Linked, but no Fld drone on the Wi-Fi answers: no acknowledgement within the time-out.
        got.clear();
        System.setProperty("drone.sdk", "Uav");
        LxDeviceController.getInstance().connect();
        assertEquals(0, pro.UpdateFw(RuntimeEnvironment.getApplication(), f.getPath(), 1000, cbk));
        AppRun.until("the first packet", 5000, () -> !got.isEmpty());
        // 4096 of the 5000 bytes is 0.8192.
        assertEquals("sent, and waiting for its acknowledgement", List.of("0 0.8192"), got);
        AppRun.until("the time-out", 5000, () -> got.size() > 1);
        AppRun.run(100);
        // -2 reports the missing acknowledgement, and no fw line reaches the simulator's log.
        assertEquals(List.of("0 0.8192", "-2 0.0"), got);
        assertTrue(SimDrone.log().isEmpty());
    }
}
