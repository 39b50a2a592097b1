/*
 * Bridges the native UAVSDK to the app's DeviceController API through one shared instance. init()
 * starts the native layer, registers this object as its data listener and starts a Watchdog
 * thread, and connect() starts the stream. Each incoming JPEG frame stamps lastFrameTime, which
 * arms the watchdog to request the device version until a control reply of type 'e' parses it into
 * VersionInfo and sets connected; only after that are frames forwarded. Every listener callback is
 * posted through one Handler, and the volatile flags are the state shared between the SDK
 * callbacks and the watchdog thread.
 */
package device;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.util.LogUtil;

import com.example.sdk.UAVSDK;

import java.util.Locale;

public class UavSdkManager extends DeviceController implements UAVSDK.DataListener {

    private static final String TAG = "lxUavSdk";
    /**
     * Built eagerly during class initialisation, so the Handler below is created on whichever
     * thread first loads this class, and Android's no-argument Handler constructor needs a Looper
     * on that thread.
     */
    private static final UavSdkManager INSTANCE = new UavSdkManager();
    private Listener listener = null;
    private UAVSDK sdk = UAVSDK.getInstance();
    private final VersionInfo versionInfo = new VersionInfo();
    /**
     * All four listener callbacks are posted here, so listeners run on this handler's thread
     * rather than on the thread delivering SDK data or on the watchdog.
     */
    private final Handler handler = new Handler();
    private boolean ready = true;
    private Watchdog watchdog = null;
    private boolean mcuBusy = false;
    /**
     * Set only by the 'e' version reply, and cleared by a 'j' message, by a frame gap over 2000 ms
     * or by disconnect(); handleJpeg forwards frames only while it is true.
     */
    private volatile boolean connected = false;
    /**
     * Keeps the watchdog re-requesting the version; the 'e' reply clears it and every drop of the
     * connection sets it again.
     */
    private volatile boolean versionPending = true;
    /**
     * Zero means no frame has arrived since the last drop or disconnect, which keeps the watchdog
     * idle; handleJpeg stamps it with wall-clock milliseconds.
     */
    private volatile long lastFrameTime = 0;

    private UavSdkManager() {
    }

    private void startWatchdog() {
        stopWatchdog();
        if (watchdog == null) {
            watchdog = new Watchdog();
            watchdog.start();
        }
    }

    private void stopWatchdog() {
        if (watchdog != null) {
            watchdog.running = false;
            watchdog.interrupt();
            watchdog = null;
        }
    }

    public static UavSdkManager getInstance() {
        return INSTANCE;
    }

    public void requestVersion() {
        sdk.nativeGetVersion();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces every previously parsed field, even when the new text is null or empty.
     */
    public void parseVersion(String s) {
        versionInfo.parse(s);
    }

    public interface Listener {
        void onJpeg(UavSdkManager sdk, byte[] data);

        void onCtlMsg(UavSdkManager sdk, byte[] data);

        void onConnectionChanged(UavSdkManager sdk, boolean connected);

        void onTrack(UavSdkManager sdk, int recognizing, TrackData trackData);
    }

    public static class TrackData {
        public float L = 0.0f;
        public float T = 0.0f;
        public float R = 0.0f;
        public float B = 0.0f;

        /**
         * Resets first, so a null array or one shorter than four values leaves all four fields at
         * zero; values past index 3 are ignored.
         */
        public void update(float[] fa) {
            reset();
            if (fa == null || fa.length < 4) return;
            L = fa[0];
            T = fa[1];
            R = fa[2];
            B = fa[3];
        }

        public void reset() {
            L = 0.0f;
            T = 0.0f;
            R = 0.0f;
            B = 0.0f;
        }

        @Override
        public String toString() {
            // Each value is padded to width 5 with one decimal, so 12.345f prints as " 12.3".
            return String.format(Locale.ENGLISH, "{%5.1f,%5.1f,%5.1f,%5.1f}", L, T, R, B);
        }
    }

    /**
     * Each query reads only what the most recent parse() stored, and all of it is zero or null
     * before the first parse.
     */
    public static class VersionInfo {
        private String raw = null;
        private String entry = null;
        private String start = null;
        private String resolution = null;
        private String version = null;
        private String data = null;
        private String beta = null;
        private String imgFunHex = null;
        /**
         * Packed as 0xMMmmpp from a "V" item, so "V1.2.3" gives 0x010203; it stays 0 when no such
         * item parses.
         */
        private int versionCode = 0;
        private long imgFunValue = 0;

        /**
         * Leaves raw untouched because parse() overwrites it immediately after calling this.
         */
        private void clear() {
            entry = null;
            start = null;
            resolution = null;
            version = null;
            data = null;
            beta = null;
            imgFunHex = null;
            versionCode = 0;
            imgFunValue = 0;
        }

        public boolean isFlow() {
            // Text starting with "(NOFLOW)" matches neither prefix here, so isFlow and isNoFlow
            // are never both true.
            return !TextUtils.isEmpty(start) && (start.startsWith("FLOW") || start.startsWith("(FLOW)"));
        }

        public boolean isNoFlow() {
            return !TextUtils.isEmpty(start) && start.startsWith("(NOFLOW)");
        }

        public boolean hasImageFunction() {
            // True as soon as an "I=" entry was present, even if its hex failed to parse and
            // imgFunValue stayed zero.
            return !TextUtils.isEmpty(imgFunHex);
        }

        public boolean isVersionAtLeast(int ver) {
            return versionCode >= ver;
        }

        public int getImageFunction(boolean wide) {
            // The wide case reads bits 0-3 and the other reads bits 4-7; with imgFunValue 0x31052,
            // wide gives 2 and not wide gives 5.
            return (int) ((imgFunValue >> (wide ? 0 : 4)) & 0x0F);
        }

        /**
         * Splits on commas: "I=" entries set the image-function hex, and every other entry is
         * split on "_" into start, resolution, version, data and beta by position, with later
         * entries overwriting earlier ones. Returns false only for null or empty text.
         */
        public boolean parse(String ver) {
            clear();
            raw = ver;
            if (TextUtils.isEmpty(raw)) return false;

            String[] split = raw.split(",");
            if (split == null) return false;

            for (String s : split) {
                if (s.startsWith("I=")) {
                    imgFunHex = s.substring(2);
                    try {
                        // On failure imgFunValue keeps the zero set by clear(), while imgFunHex
                        // keeps the unparsable text.
                        imgFunValue = Long.parseLong(imgFunHex, 16);
                    } catch (Exception ex) {
                        LogUtil.logError(TAG, "Error: Long.parseLong(\"%s\", 10)", imgFunHex);
                    }
                    continue;
                }

                entry = s;

                String[] items = s.split("_");
                // Fields fill left to right only as far as items exist, so "FLOW_720P" leaves
                // version, data and beta null.
                if (items.length > 0) start = items[0];
                if (items.length > 1) resolution = items[1];
                if (items.length > 2) version = items[2];
                if (items.length > 3) data = items[3];
                if (items.length > 4) beta = items[4];

                for (String item : items) {
                    // A "V" item is recognised at any position in the entry, and a later one
                    // overwrites versionCode from an earlier one.
                    if (!item.startsWith("V")) continue;

                    String[] parts = item.split("\\.");
                    // Needs three or more dot-separated parts and at least one character after
                    // "V", so "V1.2" or "V.1.2" leave versionCode unchanged.
                    if (parts.length >= 3 && parts[0].length() > 1) {
                        try {
                            int major = Integer.parseInt(parts[0].substring(1));
                            int minor = Integer.parseInt(parts[1]);
                            int patch = Integer.parseInt(parts[2]);
                            // Each part is masked to 8 bits, so "V1.256.3" gives 0x010003 rather
                            // than carrying into the major byte.
                            versionCode = ((major & 0xFF) << 16) | ((minor & 0xFF) << 8) | (patch & 0xFF);
                        } catch (Exception ex) {
                            // malformed version numbers are ignored
                        }
                    }
                }
            }

            LogUtil.logDebug(TAG, "VerInFo: start:%s  resolution:%s  ver:%s(0x%08x)  data:%s  beta:%s  bFlow:%d  bNoFlow:%d  imgFun:0x%05x",
                    start, resolution, version, versionCode, data, beta, isFlow() ? 1 : 0, isNoFlow() ? 1 : 0, imgFunValue);
            return true;
        }

        public Point getResolution(int width, int height, int mode) {
            // Returns null when no "I=" entry was parsed, and callers get that null unchanged
            // through the outer getResolution.
            if (!hasImageFunction()) return null;

            // resolution code: bits 16-19 for mode 1, bits 12-15 for mode 2
            int res = -1;
            // Any mode other than 1 or 2 leaves res at -1, which falls to the default case; with
            // 0x31052, mode 1 reads 3 (1920x1080 in landscape) and mode 2 reads 1 (640x480).
            if (mode == 1) {
                res = (int) ((imgFunValue >> (4 * 4)) & 0xF);
            } else if (mode == 2) {
                res = (int) ((imgFunValue >> (3 * 4)) & 0xF);
            }

            // A square size counts as portrait, so equal width and height get the taller ordering,
            // such as (480, 640) for code 1.
            boolean isLandspace = width > height;
            switch (res) {
                case 1:
                    return isLandspace ? new Point(640, 480) : new Point(480, 640);
                case 2:
                    return isLandspace ? new Point(1280, 720) : new Point(720, 1280);
                case 3:
                    return isLandspace ? new Point(1920, 1080) : new Point(1080, 1920);
                case 4:
                    return isLandspace ? new Point(2732, 1536) : new Point(1536, 2732);
                case 5:
                    return isLandspace ? new Point(3840, 2160) : new Point(2160, 3840);
                case 0:
                default:
                    // Codes 0, 6 to 15 and -1 all return the caller's own size without swapping.
                    return new Point(width, height);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "VerInFo: start:%s  resolution:%s  ver:%s(0x%08x)  data:%s  beta:%s  bFlow:%d  bNoFlow:%d  imgFun:0x%05x",
                    start, resolution, version, versionCode, data, beta, isFlow() ? 1 : 0, isNoFlow() ? 1 : 0, imgFunValue);
        }
    }

    /**
     * Polls every 5 ms. Once a frame has arrived, a gap over 2000 ms drops the connection, tells
     * the listener and re-arms the version request; until the version reply comes, it asks again
     * at most once per 1000 ms.
     */
    private class Watchdog extends Thread {
        public boolean running = true;
        public boolean active = true;

        private int lastStatus = -1;
        private long lastCheck = 0;
        private long lastSeen = 0;

        @Override
        public void run() {
            // stopWatchdog clears running, and its interrupt ends a pending sleep so the loop
            // exits through the break below.
            while (running) {
                try {
                    sleep(5);
                } catch (Exception ignored) {
                    break;
                }

                long time = System.currentTimeMillis();

                // Nothing is checked until the first frame arrives, so version requests begin only
                // once streaming has started.
                if (lastFrameTime != 0) {
                    long delay = time - lastFrameTime;
                    if (delay > 2000) {
                        // Zeroing lastFrameTime makes the drop fire once; the loop then stays idle
                        // until handleJpeg stamps a new frame.
                        lastFrameTime = 0;
                        connected = false;
                        versionPending = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onConnectionChanged(UavSdkManager.this, false);
                                }
                            }
                        });
                    } else if (versionPending && time - lastCheck > 1000) {
                        lastCheck = time;
                        requestVersion();
                    }
                }
            }
        }
    }

    @Override
    public int getAppStatus() {
        return 1;
    }

    @Override
    public ConnState getConnState() {
        // Ed needs connected plus a frame within 1500 ms, while the watchdog drops only after 2000
        // ms, so between those gaps this reads Dis with connected still true.
        return isPlaying() ? ConnState.Ed : ConnState.Dis;
    }

    @Override
    public int connect() {
        sdk.nativeStart();
        return 0;
    }

    @Override
    public int sendData(byte[] data) {
        // The whole array length is passed as the message size.
        sdk.nativeSendCtlMsg(data, data.length);
        return 0;
    }

    @Override
    public void handleJpeg(byte[] jpeg, long checksum, byte format, int index) {
        // timestamp and retryCount are inherited from DeviceController, and every frame updates
        // them even before the version reply.
        timestamp = lastFrameTime = System.currentTimeMillis();
        retryCount = 0;

        // Frames before the 'e' reply only keep the watchdog armed; a forwarded frame also clears
        // the busy flag set by an 'i' message.
        if (connected) {
            mcuBusy = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onJpeg(UavSdkManager.this, jpeg);
                    }
                }
            });
        }
    }

    @Override
    public void handleCtlMsg(byte[] d, long checksum) {
        // Only messages whose first byte is 1 are interpreted; every message except the 'j' case
        // still reaches onCtlMsg below, including 'e', 'g' and 'i'.
        if (d[0] == 1) {
            switch (d[1]) {
                case 'e': {
                    versionPending = false;
                    connected = true;
                    // The bytes after the two-byte header are the version text that parse() reads,
                    // so isRollCamera(), isFlowDevice() and the image functions only hold after
                    // this reply.
                    String version = new String(d, 2, d.length - 2);
                    parseVersion(version);
                    Log.d(TAG, "MCU Version : " + version);
                    Log.i(TAG, "bRollCamera: " + isRollCamera() + "  isFlowDev:" + isFlowDevice());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onConnectionChanged(UavSdkManager.this, true);
                            }
                        }
                    });
                    break;
                }
                case 'g': {
                    // Copies the bytes after the two-byte header only to log them as text.
                    byte[] msg = new byte[d.length - 2];
                    System.arraycopy(d, 2, msg, 0, d.length - 2);
                    Log.d(TAG, " Set SSID info : " + new String(msg));
                    break;
                }
                case 'i': {
                    Log.d(TAG, " MCU BUSY!!");
                    // Stays set until a frame arrives while connected.
                    mcuBusy = true;
                    break;
                }
                case 'j': {
                    Log.d(TAG, " MCU DISCONNECTED!!");
                    connected = false;
                    versionPending = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onConnectionChanged(UavSdkManager.this, false);
                            }
                        }
                    });
                    // Returning here keeps the disconnect message from reaching onCtlMsg.
                    return;
                }
            }
        }

        // The listener receives the same array d that the SDK delivered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCtlMsg(UavSdkManager.this, d);
                }
            }
        });
    }

    @Override
    public void handleUpdateMsg(int code, int v) {
    }

    @Override
    public void handleTrack(int trackState, float[] data) {
        // Each update gets its own TrackData, so a later one cannot change its fields before the
        // posted callback reads them.
        final TrackData track = new TrackData();
        track.update(data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTrack(UavSdkManager.this, trackState, track);
                }
            }
        });
    }

    @Override
    public int disconnect() {
        // Zeroing lastFrameTime idles the watchdog so no version requests follow the stop; unlike
        // a watchdog timeout, no onConnectionChanged is posted.
        lastFrameTime = 0;
        connected = false;
        versionPending = true;
        sdk.nativeStop();
        return 0;
    }

    @Override
    public int init(Context ctx) {
        // Must run before connect(); a second call starts a fresh watchdog thread after stopping
        // the old one.
        sdk.nativeInit();
        sdk.setDataListener(this);
        startWatchdog();
        Log.d(TAG, "InitSdk: xxxxx");
        return 0;
    }

    @Override
    public int capture(int mode) {
        return -1;
    }

    @Override
    public int record(boolean isDown) {
        return -1;
    }

    @Override
    public int setMirror(int mirror) {
        return 0;
    }

    @Override
    public int startPlay() {
        // Selects camera index 0 on the native side each time play starts.
        sdk.nativeSetCameraIndex(0);
        return 0;
    }

    @Override
    public int stopPlay() {
        return 0;
    }

    @Override
    public boolean isFlowDevice() {
        return versionInfo.isFlow();
    }

    @Override
    public boolean isPlaying() {
        // The 1500 ms window is shorter than the watchdog's 2000 ms drop threshold.
        return connected && System.currentTimeMillis() - lastFrameTime < 1500;
    }

    @Override
    public boolean isRollCamera() {
        // Requires parsed version 1.1.0 or later; before the 'e' reply versionCode is 0, so this
        // is false.
        return versionInfo.isVersionAtLeast(0x010100);
    }

    @Override
    public boolean hasImageFunction() {
        return versionInfo.hasImageFunction();
    }

    @Override
    public int getMode(boolean isPhoto) {
        // isPhoto selects the low nibble of the image-function value; without an "I=" entry the
        // mode is 0.
        return hasImageFunction() ? versionInfo.getImageFunction(isPhoto) : 0;
    }

    @Override
    public int setCameraMode(boolean isPhoto) {
        return -1;
    }

    @Override
    protected Point getResolution(int width, int height, int mode) {
        return versionInfo.getResolution(width, height, mode);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {
    }
}
