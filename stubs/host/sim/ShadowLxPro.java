// Stand-in for lxPro's natives, the Fld SDK (libraries lxffmpeg and lxPro) that talks to the drone
// over its Wi-Fi: a Robolectric shadow of the natives on the app's paths. It reaches the simulated
// drone sim.SimDrone, which answers here only when drone.sdk is Fld (the default), and calls back
// through lxPro's own callback methods (lgCntStateCbk, lgStreamCbk, lgCfgCbk).
package sim;

import com.briviLio.lxPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(lxPro.class)
public class ShadowLxPro implements SimDrone.Link {

    @RealObject
    private lxPro pro;

    // The connection state lxPro numbers 0..5; linked once Connect is asked, until DisConnect.
    private volatile int state = 0;
    private volatile boolean linked = false;

    @Implementation
    protected long ntvCreate(String prm) {
        return 1;
    }

    @Implementation
    protected int ntvSetMid(long u64, int mode) {
        return 0;
    }

    @Implementation
    protected int ntvUidsInit(long u64, int[] AuIds) {
        return 0;
    }

    @Implementation
    protected static String ntvkeyCmd() {
        return SimDrone.KEY_CMD;
    }

    @Implementation
    protected static String ntvkeyStMirror() {
        return SimDrone.KEY_MIRROR;
    }

    @Implementation
    protected static int ntvStCfgId() {
        return SimDrone.ST_CFG_ID;
    }

    @Implementation
    protected static String ntvGetEidInFo(int Eid) {
        return Eid >= 0 ? "ok" : "no link";
    }

    /** Connecting (1) at once; a drone that answers takes it on to 5, otherwise it stays at 1. */
    @Implementation
    protected int ntvConnectInt(long u64, int Id) {
        linked = true;
        onState(1);
        SimDrone.connect("Fld", this);
        return 0;
    }

    @Implementation
    protected int ntvDisConnect(long u64) {
        linked = false;
        SimDrone.disconnect("Fld");
        onState(0);
        return 0;
    }

    @Implementation
    protected int ntvCntState(long u64) {
        return state;
    }

    @Implementation
    protected int ntvAppCtrlSt(long u64) {
        return state == 5 ? 1 : 0;
    }

    // A bufLen of 0 sends the whole buffer.
    @Implementation
    protected int ntvDataForward(long u64, byte[] buf, int bufLen) {
        if (state != 5) {
            return -1;
        }
        int len = bufLen > 0 ? bufLen : buf.length;
        SimDrone.control(buf, len);
        return len;
    }

    /** The drone's reply comes back through lgCfgCbk; 1 when it took the config. */
    @Implementation
    protected int ntvSetCfg(long u64, String jsonStr) {
        if (state != 5) {
            return -1;
        }
        String reply = SimDrone.config(jsonStr);
        if (reply == null) {
            return -1;
        }
        ReflectionHelpers.callInstanceMethod(pro, "lgCfgCbk",
                ClassParameter.from(int.class, SimDrone.ST_CFG_ID), ClassParameter.from(String.class, reply));
        return 1;
    }

    @Implementation
    protected int ntvStPlay(long u64, int recType) {
        if (state != 5) {
            return -1;
        }
        SimDrone.stream(true);
        return 0;
    }

    @Implementation
    protected int ntvStStop(long u64) {
        SimDrone.stream(false);
        return 0;
    }

    @Implementation
    protected int ntvSdCapture(long u64, int index) {
        return state == 5 ? SimDrone.sdCapture(index) : -1;
    }

    @Implementation
    protected int ntvSdRecode(long u64, boolean recAdo) {
        return state == 5 ? (SimDrone.sdRecord(recAdo) ? 1 : 0) : -1;
    }

    /**
     * Sends one firmware packet: -1 without a link. The drone acknowledges it through lxPro's
     * lgUpdateFwCbk (state 0, the share of packets it holds), which lets UpdateFw's thread send
     * the next one; a packet it does not acknowledge runs into the time-out.
     */
    @Implementation
    protected int ntvUpDataFw(long u64, byte[] buf, int bufLen, int PktCount, int PktIndex) {
        if (!linked) {
            return -1;
        }
        if (SimDrone.firmware(buf, bufLen, PktCount, PktIndex)) {
            ReflectionHelpers.callInstanceMethod(pro, "lgUpdateFwCbk", ClassParameter.from(int.class, 0),
                    ClassParameter.from(float.class, (float) PktIndex / PktCount));
        }
        return 0;
    }

    @Override
    public void onState(int s) {
        state = s;
        if (s == 0) {
            linked = false;
        }
        ReflectionHelpers.callInstanceMethod(pro, "lgCntStateCbk", ClassParameter.from(int.class, s));
    }

    @Override
    public void onFrame(byte[] jpeg, int w, int h, int index) {
        lxPro.lgFrameInFo info = new lxPro.lgFrameInFo();
        info.W = w;
        info.H = h;
        info.FrameType = 1;
        info.FrameBuf = jpeg;
        info.FrameNum = index;
        info.FrameRate = 1000 / SimDrone.FRAME_MS;
        info.Pts = index * SimDrone.FRAME_MS * 1000L;
        ReflectionHelpers.callInstanceMethod(pro, "lgStreamCbk",
                ClassParameter.from(lxPro.lgFrameInFo.class, info));
    }
}
