/*
 * Routes device calls to one of two controllers held in deviceMap, picking the one keyed by the
 * currently detected SdkType, and passes SDK events back to the app. Callbacks from lxPro and from
 * UavSdkManager come in here. A completed connection sets the active type, and each event is then
 * handed to whichever of the four public listeners is set. Lifecycle calls (init, connect,
 * disconnect, onRestore, onResume, onPause) go to every controller in the map. Per-stream
 * operations go only to the active type's controller and return a fallback value (-1, 0, false or
 * null) while no controller matches. getInterpolatedSize picks recording sizes from the frame
 * dimensions and tags in the Wi-Fi SSID.
 */
package device;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.util.CommonUtil;
import app.util.LogUtil;

import com.briviLio.lxPro;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callback interfaces of both SDKs, so the single instance sits between both
 * controllers and the app's listeners.
 */
public class SdkManager extends DeviceController implements lxPro.Callback, UavSdkManager.Listener, lxPro.UpdateFwCbk {

    ////////////////////////

    // interface
    public interface ConfigListener {
        /**
         * Called from onCfgCbk with the Fld controller as dev, and the lxPro message id and path
         * passed through unchanged.
         */
        void onConfig(DeviceController dev, int code, String message);
    }

    /**
     * onSerialData is fed by onSrlDataCbk with the Fld controller; onOutData is fed by onCtlMsg
     * with the UAV controller.
     */
    public interface DataListener {
        void onSerialData(DeviceController dev, byte[] data);

        // 添加到输出队列数据
        void onOutData(DeviceController dev, byte[] data);
    }

    /**
     * onStateChanged is raised by both SDK paths. onTypeChanged is raised only from setSdkType,
     * and only when the type or the flow flag actually changes.
     */
    public interface StateListener {
        // 视频设备状态通知
        void onStateChanged(DeviceController dev, ConnState state);

        // 检测到SDK类型改变
        void onTypeChanged(SdkType type);
    }

    /**
     * UAV frames arrive as JPEG bytes and are wrapped in an lgFrameInFo with FrameType 1 first;
     * Fld frames are forwarded as received.
     */
    public interface StreamListener {
        // 视频数据回调
        void onStreamFrame(DeviceController dev, lxPro.lgFrameInFo frame);

        // 智能事件
        void onFrameEvent(int ev, UavSdkManager.TrackData data);
    }

    /////////////

    public enum SdkType {
        /**
         * Null and Jl have no entry in deviceMap, so every per-device getter falls back for them;
         * setSdkType still accepts Jl.
         */
        Null,   // 无SDK
        Uav,    // Uav库文件
        Fld,    // fld库文件
        Jl,
    }

    /**
     * Wakes every 10 ms and passes the sampling check at most once per interval. onPause and
     * onResume toggle paused, and stopThread clears alive.
     */
    public class KeepAliveThread extends Thread {
        public boolean alive = true;
        public boolean paused = false;
        private long lastSampleTime = 0L;  // 上一次取样时间
        private long lastTick = 0L;
        /**
         * Interval in milliseconds, compared against System.currentTimeMillis differences.
         */
        private final int interval = 1000;

        @Override
        public void run() {
            while (alive) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    // The interrupt sent by stopThread lands here during the sleep and ends the
                    // loop at once.
                    break;
                }
                long currentTime = System.currentTimeMillis(); // milliseconds
                // Sampling happens at most once per interval ms. With interval 1000 and a 10 ms
                // sleep, roughly one pass in a hundred gets past this check.
                if (paused || (currentTime - lastSampleTime) <= interval) {
                    continue;
                }
                // Only advanced here, so after a resume the first pass samples straight away if
                // more than interval ms have gone by.
                lastSampleTime = currentTime;
            }
        }

    }


    /**
     * Created eagerly, and the constructor starts the keep-alive thread at the same time.
     */
    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance() {
        return instance;
    }

    public boolean isFldSdk() {
        return sdkType == SdkType.Fld;
    }

    /**
     * Stays Null until a connection callback calls setSdkType, so per-device calls return
     * fallbacks until then.
     */
    private SdkType sdkType = SdkType.Null;
    /**
     * Keys are Fld and Uav only. The map also serves as the lock around controller lookups and
     * fan-outs.
     */
    private final Map<SdkType, DeviceController> deviceMap = new HashMap<SdkType, DeviceController>() {{
        put(SdkType.Fld, LxDeviceController.getInstance());
        put(SdkType.Uav, UavSdkManager.getInstance());
    }};
    /**
     * Application context kept from init; read when looking up the SSID for logging and for size
     * selection.
     */
    private Context appContext = null; // Application Context
    private boolean running = false;
    private static final Map ssidPrefixMap = new HashMap<String, SdkType>() {{
        // uav
        put("FlOW_", SdkType.Uav);
        put("FLOW_", SdkType.Uav);

        // fld
        put("WIFI_", SdkType.Fld);
        put("GD89Pro_", SdkType.Fld);
        put("WTECH-", SdkType.Fld);
        put("WTECH_", SdkType.Fld);

    }};


    public StateListener stateListener = null;
    public StreamListener streamListener = null;
    public DataListener dataListener = null;
    public ConfigListener configListener = null;

    private KeepAliveThread keepAlive = null;  // 保活线程
    /**
     * Last seen value of isFlowDevice, compared in setSdkType so that a change in the flag alone
     * also notifies the listener.
     */
    private boolean flowDevice = false;
    /**
     * Tracks only the Fld SDK's state from onCntStateCbk, so a repeated state id does not notify
     * the listener again.
     */
    private ConnState connState = ConnState.Dis;

    private SdkManager() {
        startThread();
    }


    /**
     * Stopping first means a second call ends any running thread before a new one starts.
     */
    private void startThread() {
        stopThread();
        if (keepAlive == null) {
            keepAlive = new KeepAliveThread();
            keepAlive.start();
        }
    }

    /**
     * Clears alive and interrupts the thread, so it exits either at its next loop check or out of
     * the sleep.
     */
    private void stopThread() {
        if (keepAlive != null) {
            keepAlive.alive = false;
            keepAlive.interrupt();
            keepAlive = null;
        }
    }

    /////
    public void setSdkType(SdkType sdkType) {
        // Null is ignored, so a detected type stays until a different real type replaces it.
        if (sdkType == SdkType.Null) return;
        // s is the singleton and the same object as this, so s.sdkType and this.sdkType are one
        // field.
        SdkManager s = SdkManager.getInstance();
        // Example: Fld was active and the UAV SDK reports a connection, so changed is true and the
        // listener receives Uav.
        boolean changed = s.sdkType != sdkType;
        s.sdkType = sdkType;
        // isFlowDevice() reads the controller for the type just stored, not the previous one.
        if (changed || flowDevice != s.isFlowDevice()) {
            flowDevice = s.isFlowDevice();
            Log.i("lxSdkUtil", "检测SDK +: SSID:" + CommonUtil.getWifiName(appContext) + "   mSdkType:" + s.sdkType + "  bFlowDev:" + flowDevice);
            if (stateListener != null) {
                stateListener.onTypeChanged(this.sdkType);
            }
        }
    }

    /**
     * Reports the UAV controller as dev, so listeners can tell the source apart from Fld frames.
     */
    @Override
    public void onJpeg(UavSdkManager dev, byte[] data) {
        if (streamListener != null) {
            lxPro.lgFrameInFo frame = new lxPro.lgFrameInFo();
            frame.FrameType = 1;
            frame.FrameBuf = data;
            streamListener.onStreamFrame(dev, frame);
        }
    }

    @Override
    public void onCtlMsg(UavSdkManager dev, byte[] data) {
        if (dataListener != null) {
            dataListener.onOutData(dev, data);
        }
    }

    @Override
    public void onConnectionChanged(UavSdkManager dev, boolean bConnect) {
        // Only a connection switches the type; a disconnect leaves it as is, so later calls still
        // go to the UAV controller.
        if (bConnect) {
            setSdkType(SdkType.Uav);
        }
        if (stateListener != null) {
            stateListener.onStateChanged(dev, bConnect ? ConnState.Ed : ConnState.Dis);
        }
    }

    @Override
    public void onTrack(UavSdkManager dev, int ev, UavSdkManager.TrackData data) {
        if (streamListener != null) {
            streamListener.onFrameEvent(ev, data);
        }
    }

    @Override
    public int getAppStatus() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            // Returns 0 when no controller matches the active type.
            if (dev == null) return 0;
            return dev.getAppStatus();
        }
    }

    @Override
    public ConnState getConnState() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev != null) {
                return dev.getConnState();
            }
        }
        return ConnState.Dis;
    }

    /**
     * Connects every controller regardless of type, because the active type is only learned from
     * their connection callbacks; their return values are ignored and 0 is returned.
     */
    @Override
    public int connect() {
        synchronized (deviceMap) {
            for (SdkType t : deviceMap.keySet()) {
                DeviceController dev = deviceMap.get(t);
                if (dev != null) {
                    dev.connect();
                }
            }
        }
        Log.d("lxSdkUtil", "Connect: -----" + sdkType);
        return 0;
    }

    @Override
    public int sendData(byte[] data) {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return -1;
            return dev.sendData(data);
        }
    }

    /**
     * Disconnects every controller, ignores their results and returns -1 in every case.
     */
    @Override
    public int disconnect() {
        synchronized (deviceMap) {
            for (SdkType t : deviceMap.keySet()) {
                DeviceController dev = deviceMap.get(t);
                if (dev != null) {
                    dev.disconnect();
                }
            }
        }
        return -1;
    }

    @Override
    public int init(Context appCtx) {
        // Keeps the application context, or null when none is given, while each controller still
        // receives appCtx as passed.
        appContext = appCtx != null ? appCtx.getApplicationContext() : null;
        synchronized (deviceMap) {
            for (SdkType t : deviceMap.keySet()) {
                DeviceController dev = deviceMap.get(t);
                if (dev != null) {
                    dev.init(appCtx);
                    // Registers this as both lxPro.Callback and UpdateFwCbk on the Fld controller,
                    // and as listener on the UAV controller; events reach this class through these
                    // registrations.
                    if (dev instanceof LxDeviceController) {
                        ((LxDeviceController) dev).setCallbacks(this, this);
                    } else if (dev instanceof UavSdkManager) {
                        ((UavSdkManager) dev).setListener(this);
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int capture(int sec) {
        // Same pattern as sendData: look up the active controller under the lock, return -1 when
        // there is none, otherwise delegate.
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return -1;
            return dev.capture(sec);
        }
    }

    @Override
    public int record(boolean isDown) {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return -1;
            return dev.record(isDown);
        }
    }

    @Override
    public int setMute(boolean mute) {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return -1;
            return dev.setMute(mute);
        }
    }

    @Override
    public int setMirror(int kind) {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return -1;
            return dev.setMirror(kind);
        }
    }

    @Override
    public int startPlay() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            Log.d("lxSdkUtil", "StPlay: " + sdkType + " " + (dev != null));
            if (dev == null) return -1;
            return dev.startPlay();
        }
    }

    @Override
    public int stopPlay() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return -1;
            return dev.stopPlay();
        }
    }

    //////////////////////////

    @Override
    public void onCfgCbk(lxPro owner, int messId, String path) {
        if (configListener != null) {
            // Reports against the Fld controller from deviceMap rather than the owner argument.
            configListener.onConfig(deviceMap.get(SdkType.Fld), messId, path);
        }
    }

    @Override
    public void onCntStateCbk(lxPro owner, int stateId) {
        // Any state id not listed below maps to Dis.
        ConnState state = ConnState.Dis;
        // 1..4: 连接中, 5: 播放中
        if (stateId == lxPro.eCntSteCntIng ||
                stateId == lxPro.eCntSteCntEd ||
                stateId == lxPro.eCntSteCekIng ||
                stateId == lxPro.eCntSteCekErr) {
            state = ConnState.Ing;
        } else if (stateId == lxPro.eCntSteCekEd) {
            state = ConnState.Ed;
            // A completed check is where Fld becomes the active type. This runs before the state
            // listener below, so getters already route to Fld when the listener is called.
            setSdkType(SdkType.Fld);
        }
        if (connState != state) {
            connState = state;
            if (stateListener != null) {
                stateListener.onStateChanged(deviceMap.get(SdkType.Fld), connState);
            }
        }
    }

    @Override
    public void onDevInFoCbk(lxPro owner, lxPro.lgDevInFo devInFo) {
    }

    @Override
    public void onDlStateCbk(lxPro owner, int result, lxPro.lgDlState dlState) {
    }

    @Override
    public void onFileListCbk(lxPro owner, int frameIndex, int itemCount, lxPro.lgFileItem[] result) {
    }

    @Override
    public void onHwInFoCbk(lxPro owner, lxPro.lgHwInFo hwInFo) {
    }

    @Override
    public void onSrlDataCbk(lxPro owner, byte[] data) {
        // data must be non-null, since its length is read for the log dump before the listener
        // check.
        Log.d("lxSdkUtil", "接收: " + (dataListener != null) + "  " + CommonUtil.dumpBytes(null, true, data, data.length));
        if (dataListener != null) {
            dataListener.onSerialData(deviceMap.get(SdkType.Fld), data);
        }
    }

    @Override
    public void onStreamCbk(lxPro owner, lxPro.lgFrameInFo frameInfo) {
        DeviceController dev = deviceMap.get(SdkType.Fld);
        if (dev != null) {
            // Stamped on every Fld frame, whether or not a stream listener is set.
            dev.timestamp = System.currentTimeMillis();
        }
        if (streamListener != null) {
            streamListener.onStreamFrame(dev, frameInfo);
        }
    }

    @Override
    public void onUpdateFwCbk(lxPro owner, int state, float pos) {
    }

    @Override
    public boolean isPlaying() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return false;
            return dev.isPlaying();
        }
    }

    ///////////////////////////

    @Override
    public boolean isRollCamera() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return false;
            return dev.isRollCamera();
        }
    }

    @Override
    public boolean hasImageFunction() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return false;
            return dev.hasImageFunction();
        }
    }

    @Override
    public int getMode(boolean recording) {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            if (dev == null) return 0;
            return dev.getMode(recording);
        }
    }

    @Override
    protected Point getResolution(int w, int h, int type) {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            // Returns null with no active controller, which getInterpolatedSize treats as no
            // custom size.
            if (dev == null) return null;
            return dev.getResolution(w, h, type);
        }
    }

    @Override
    public boolean isFlowDevice() {
        synchronized (deviceMap) {
            DeviceController dev = deviceMap.get(sdkType);
            // False with no active controller; setSdkType relies on this to compute flowDevice.
            if (dev == null) return false;
            return dev.isFlowDevice();
        }
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {

        // Restores every controller, not only the active one.
        synchronized (deviceMap) {
            for (SdkType t : deviceMap.keySet()) {
                DeviceController dev = deviceMap.get(t);
                if (dev != null) {
                    dev.onRestore(savedInstanceState);
                }
            }
        }
    }

    @Override
    public void onResume() {
        synchronized (deviceMap) {
            for (SdkType t : deviceMap.keySet()) {
                DeviceController dev = deviceMap.get(t);
                if (dev != null) {
                    dev.onResume();
                }
            }
        }
        if (keepAlive != null) {
            // Lets the keep-alive thread resume sampling after the controllers have resumed.
            keepAlive.paused = false;
        }
    }

    @Override
    public void onPause() {
        synchronized (deviceMap) {
            for (SdkType t : deviceMap.keySet()) {
                DeviceController dev = deviceMap.get(t);
                if (dev != null) {
                    dev.onPause();
                }
            }
        }
        if (keepAlive != null) {
            // The keep-alive thread skips sampling while paused.
            keepAlive.paused = true;
        }
    }

    /**
     * 根据宽高和SSID计算录制尺寸
     */
    public Point getInterpolatedSize(int width, int height, boolean mainStream, boolean en4K) {
        // A zero or negative dimension falls back to 16:9. Example: 1280x720 gives about 1.78, and
        // 720x1280 gives 0.5625.
        float ratio = width > 0 && height > 0 ? width * 1.0f / height : 16.0f / 9.0f;
        // 录制中自定义尺寸
        if (hasImageFunction()) {
            // Requests type 1 for the main stream and 2 otherwise from the active controller.
            Point point = getResolution(width, height, mainStream ? 1 : 2); // 请求录制大小
            if (point != null) {
                // Positive dimensions from the controller are used as they are.
                if (point.x > 0 && point.y > 0) {
                    LogUtil.logDebug("lxSdkUtil", "自定义差值: en4K:%d [%d, %d] -> [%d, %d]", en4K ? 1 : 0, width, height, point.x, point.y);
                    return point;
                }
                // A result of 0x0 means to keep the requested size. Any other result, such as one
                // zero side, falls through to the SSID rules below.
                if (point.x == 0 && point.y == 0) {
                    // 使用请求的宽高
                    point.x = width;
                    point.y = height;
                    LogUtil.logDebug("lxSdkUtil", "自定义默认: en4K:%d [%d, %d] -> [%d, %d]", en4K ? 1 : 0, width, height, point.x, point.y);
                    return point;
                }
            }
        }

        // 选择视频质量
        String ssid = CommonUtil.getWifiName(appContext);
        // The landscape preset is 4096x2160 with en4K and 1920x1080 without; the portrait branch
        // swaps it.
        Point preset = new Point(en4K ? 4096 : 1920, en4K ? 2160 : 1080);
        // A ratio of exactly 1, a square frame, takes the portrait branch.
        if (ratio <= 1) {
            // 竖面
            ratio = 1 / ratio;
            preset.set(preset.y, preset.x);
            Point size;
            // When the smaller side is under 480, the size falls back to 480x640.
            if (Math.min(width, height) < 480) {
                size = new Point(480, 640);
            } else {
                size = new Point(width, height);
            }
            // 高度按16对齐
            Point aligned = size;
            // With an empty SSID no tag applies and nothing is aligned, so aligned is size itself.
            // With an SSID but no matching tag, the input size is still aligned.
            if (!TextUtils.isEmpty(ssid)) {
                if (ssid.contains("720P")) {
                    // Example: a 720P tag with ratio 1.78 gives width 720 and a height of about
                    // 1280.
                    size.set(720, (int) (ratio * 720));
                } else if (ssid.contains("1080P")) {
                    size.set(1080, (int) (ratio * 1080));
                } else if (ssid.contains("4K") || ssid.contains("5K") || ssid.contains("6K") || ssid.contains("7K") || ssid.contains("8K") || ssid.contains("9K") || ssid.contains("10K")) {
                    // 超4K取预设值
                    size.set(preset.x, preset.y);
                }
                // Rounds the height to the nearest multiple of 16. Example: 1000x1900 with no tag
                // gives 1900/16 = 118.75, which rounds to 119, for a height of 1904.
                aligned = new Point(size.x, Math.round(size.y / 16.0f) * 16);
            }
            Log.d("lxSdkUtil", String.format(Locale.ENGLISH, "getInterpolation w < h: [%4dx%4d]->[%4dx%4d]->[%4dx%4d]  %5.2f  %s", width, height, size.x, size.y, aligned.x, aligned.y, ratio, ssid));
            return aligned;
        } else {
            // 横面
            Point size;
            // The landscape fallback for a smaller side under 480 is 640x480.
            if (Math.min(width, height) < 480) {
                size = new Point(640, 480);
            } else {
                size = new Point(width, height);
            }

            // 宽度按16对齐
            Point aligned = size;
            if (!TextUtils.isEmpty(ssid)) {
                if (ssid.contains("720P")) {
                    // Example: 640x480 has ratio 1.33, so a 720P tag gives 960x720.
                    size.set((int) (ratio * 720), 720);
                } else if (ssid.contains("1080P")) {
                    size.set((int) (ratio * 1080), 1080);
                } else if (ssid.contains("4K") || ssid.contains("5K") || ssid.contains("6K") || ssid.contains("7K") || ssid.contains("8K") || ssid.contains("9K") || ssid.contains("10K")) {
                    // 超4K取预设值
                    size.set(preset.x, preset.y);
                }
                // Rounds the width to the nearest multiple of 16. Example: 1000x600 with no tag
                // gives 1000/16 = 62.5, which rounds to 63, for a width of 1008; the height is
                // unchanged.
                aligned = new Point(Math.round(size.x / 16.0f) * 16, size.y);
            }
            Log.d("lxSdkUtil", String.format(Locale.ENGLISH, "getInterpolation w > h: [%4dx%4d]->[%4dx%4d]->[%4dx%4d]  %5.2f  %s", width, height, size.x, size.y, aligned.x, aligned.y, ratio, ssid));
            return aligned;
        }
    }
}
