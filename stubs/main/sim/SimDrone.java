// Stand-in for the camera drone on the Wi-Fi, which both drone SDKs talk to: the Fld SDK (lxPro's
// natives, libraries lxffmpeg and lxPro, stood in for by the host shadow sim.ShadowLxPro) and the
// Uav SDK (com.example.sdk.UAVSDK). It answers on one SDK only, the one the system property
// drone.sdk names (Fld by default, or Uav); the other finds no drone.
package sim;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drone: once an SDK has reached it, its thread reports the connection, then streams
 * generated JPEG frames (W x H, one every FRAME_MS) while the stream is on. Everything the app
 * sends it is written to its log, which log() reads.
 */
public final class SimDrone {
    public static final String TAG = "SimDrone";
    public static final int W = 640;
    public static final int H = 480;
    public static final int FRAME_MS = 250;
    // The Fld config keys and the stream config id, as lxPro's ntvkey* natives name them.
    public static final String KEY_CMD = "cmd";
    public static final String KEY_MIRROR = "mirror";
    public static final int ST_CFG_ID = 1;

    /** The SDK side the drone answers through. */
    public interface Link {
        /** The connection state, as lxPro numbers it (0 gone, 1..4 on the way, 5 ready). */
        void onState(int state);

        void onFrame(byte[] jpeg, int w, int h, int index);
    }

    private static final List<String> log = new ArrayList<>();
    private static final List<Link> links = new ArrayList<>();
    private static Thread thread = null;
    private static volatile boolean ready = false;
    private static volatile boolean streaming = false;
    private static volatile boolean flipped = false;
    private static boolean sdRecording = false;
    private static int photos = 0;
    private static volatile int camera = 0;
    private static int fwNext = 1;
    private static int fwBytes = 0;
    private static final CRC32 fwCrc = new CRC32();

    private SimDrone() {
    }

    /** The SDK the drone answers on: the system property drone.sdk, Fld unless it says Uav. */
    public static String sdk() {
        return "Uav".equals(System.getProperty("drone.sdk")) ? "Uav" : "Fld";
    }

    /** What the drone received so far, oldest first: "ctl <hex>", "cfg <json>", "sd ...", "fw ...". */
    public static List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void clearLog() {
        synchronized (log) {
            log.clear();
        }
    }

    private static void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        Log.i(TAG, line);
    }

    /**
     * An SDK starts looking for the drone. Only the SDK drone.sdk names reaches it: its link then
     * gets the connection states and, while the stream is on, the frames. The Uav SDK streams from
     * the start, the Fld SDK once StPlay asks. Returns whether the drone answers.
     */
    public static synchronized boolean connect(String sdkName, Link l) {
        synchronized (links) {
            if (!links.contains(l)) {
                links.add(l);
            }
        }
        if (!sdkName.equals(sdk())) {
            return false;
        }
        stop();
        streaming = "Uav".equals(sdkName);
        final Link me = l;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connected (2), checking (3), checked (5): the states lxPro reports.
                    for (int state : new int[]{2, 3, 5}) {
                        Thread.sleep(200);
                        ready = state == 5;
                        me.onState(state);
                    }
                    for (int n = 0; ; n++) {
                        if (streaming) {
                            me.onFrame(picture(n), W, H, n);
                        }
                        Thread.sleep(FRAME_MS);
                    }
                } catch (InterruptedException e) {
                    // disconnected
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** The SDK gives up its connection: the drone's thread ends and no more frames come. */
    public static synchronized void disconnect(String sdkName) {
        if (sdkName.equals(sdk())) {
            stop();
        }
    }

    private static synchronized void stop() {
        Thread t = thread;
        thread = null;
        ready = false;
        streaming = false;
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether the drone is connected through that SDK and takes commands. */
    public static boolean isReady(String sdkName) {
        return ready && sdkName.equals(sdk());
    }

    /**
     * Turns the drone off and on again for the next run: its thread ends, its state and log are
     * cleared, and each SDK that looked for it is told it is gone (state 0).
     */
    public static void reset() {
        stop();
        List<Link> all;
        synchronized (links) {
            all = new ArrayList<>(links);
            links.clear();
        }
        for (Link l : all) {
            l.onState(0);
        }
        flipped = false;
        sdRecording = false;
        photos = 0;
        camera = 0;
        fwNext = 1;
        fwBytes = 0;
        fwCrc.reset();
        clearLog();
    }

    public static void stream(boolean on) {
        streaming = on;
    }

    /** A control frame (DataForward / nativeSendCtlMsg), logged in hex as received. */
    public static void control(byte[] buf, int len) {
        StringBuilder sb = new StringBuilder("ctl ");
        for (int i = 0; i < len; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X", buf[i] & 0xff));
        }
        log(sb.toString());
    }

    /**
     * A Fld config. The drone applies the keys it knows (each stream config with the mirror key
     * turns its picture over) and returns its stream config as it now stands, or null for a config
     * it cannot read.
     */
    public static String config(String json) {
        log("cfg " + json);
        try {
            JSONObject in = new JSONObject(json);
            if (in.optInt(KEY_CMD, -1) == ST_CFG_ID && in.has(KEY_MIRROR)) {
                flipped = !flipped;
            }
            JSONObject out = new JSONObject();
            out.put(KEY_CMD, ST_CFG_ID);
            out.put(KEY_MIRROR, flipped ? 1 : 0);
            return out.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The Fld SD-card photo command; returns the number of the photo taken. */
    public static int sdCapture(int index) {
        photos++;
        log("sd capture " + index + " photo " + photos);
        return photos;
    }

    /** The Fld SD-card record command: each one starts or stops the card's recording. */
    public static boolean sdRecord(boolean audio) {
        sdRecording = !sdRecording;
        log("sd record " + (sdRecording ? "start" : "stop") + " audio " + audio);
        return sdRecording;
    }

    /**
     * One Fld firmware packet (1-based index of count). The drone acknowledges a packet that comes
     * in order while it is connected; after the last one it logs the image's size and CRC.
     */
    public static boolean firmware(byte[] buf, int len, int count, int index) {
        if (!isReady("Fld") || (index != 1 && index != fwNext)) {
            return false;
        }
        if (index == 1) {
            fwBytes = 0;
            fwCrc.reset();
        }
        fwCrc.update(buf, 0, len);
        fwBytes += len;
        fwNext = index + 1;
        log("fw " + index + "/" + count + " " + len);
        if (index == count) {
            log(String.format(Locale.ENGLISH, "fw done %d bytes crc %08X", fwBytes, fwCrc.getValue()));
            fwNext = 1;
        }
        return true;
    }

    /** The Uav version text: start, resolution, version and date, as the drone is built. */
    public static String version() {
        log("version");
        return "FLOW_" + W + "x" + H + "_V1.2.0_20240601";
    }

    /** The Uav camera choice. */
    public static void camera(int index) {
        camera = index;
        log("camera " + index);
    }

    /**
     * Frame n: colour bands drifting with n, a white bar sweeping across, and a mark at the top
     * left (top right once the picture is turned over).
     */
    static byte[] picture(int n) {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int r = (x + n * 8) & 0xff;
                int g = (y + n * 4) & 0xff;
                int b = (camera * 96 + (x + y) / 5) & 0xff;
                int c = 0xff000000 | (r << 16) | (g << 8) | b;
                if (((x - n * 16) % W + W) % W < 12 || (x < 48 && y < 48)) {
                    c = 0xffffffff;
                }
                px[y * W + (flipped ? W - 1 - x : x)] = c;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bmp.recycle();
        return out.toByteArray();
    }
}
