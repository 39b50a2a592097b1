// Stand-in for the Uav SDK (com.example.sdk.UAVSDK, a native library that talks to the drone over
// its Wi-Fi). It passes the app's calls to the simulated drone sim.SimDrone, which answers here
// only when the system property drone.sdk is Uav; otherwise no drone is found and nothing comes.
package com.example.sdk;

import java.util.zip.CRC32;

import sim.SimDrone;

public class UAVSDK {

    public interface DataListener {
        void handleJpeg(byte[] jpeg, long checksum, byte format, int index);

        void handleCtlMsg(byte[] d, long checksum);

        void handleUpdateMsg(int code, int v);

        void handleTrack(int trackState, float[] data);
    }

    private static final UAVSDK instance = new UAVSDK();
    private volatile DataListener listener = null;

    // Frames reach the listener as JPEG bytes with their CRC-32.
    private final SimDrone.Link link = new SimDrone.Link() {
        @Override
        public void onState(int state) {
        }

        @Override
        public void onFrame(byte[] jpeg, int w, int h, int index) {
            DataListener l = listener;
            if (l != null) {
                l.handleJpeg(jpeg, crc(jpeg), (byte) 0, index);
            }
        }
    };

    public static UAVSDK getInstance() {
        return instance;
    }

    public void setDataListener(DataListener listener) {
        this.listener = listener;
    }

    public void nativeInit() {
    }

    public void nativeStart() {
        SimDrone.connect("Uav", link);
    }

    public void nativeStop() {
        SimDrone.disconnect("Uav");
    }

    // The drone answers {1, 'e', version text}.
    public void nativeGetVersion() {
        DataListener l = listener;
        if (l != null && SimDrone.isReady("Uav")) {
            byte[] text = SimDrone.version().getBytes();
            byte[] d = new byte[2 + text.length];
            d[0] = 1;
            d[1] = 'e';
            System.arraycopy(text, 0, d, 2, text.length);
            l.handleCtlMsg(d, crc(d));
        }
    }

    public void nativeSendCtlMsg(byte[] data, int len) {
        if (SimDrone.isReady("Uav")) {
            SimDrone.control(data, len);
        }
    }

    public void nativeSetCameraIndex(int index) {
        if (SimDrone.isReady("Uav")) {
            SimDrone.camera(index);
        }
    }

    private static long crc(byte[] d) {
        CRC32 c = new CRC32();
        c.update(d);
        return c.getValue();
    }
}
