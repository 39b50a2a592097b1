/*
 * Robolectric tests of the SdkManager and UavSdkManager singletons: how connection-state numbers
 * fed to onCntStateCbk become listener events, how getInterpolatedSize shapes the video size from
 * the view, the Wi-Fi SSID and a Uav drone's version text, and how that version text is parsed.
 * Both managers are shared for the whole run, so each test sets the state it needs first. tearDown
 * drops the listener and feeds state 0 and a null version back in, so no test leans on what
 * another left behind.
 */
package device;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceController.ConnState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    private final SdkManager sdk = SdkManager.getInstance();
    private final UavSdkManager uav = UavSdkManager.getInstance();

    @After
    public void tearDown() {
        sdk.stateListener = null;
        // State 0 gives disconnected, as the first test shows, so the connected state 5 set by the
        // size test does not carry into the next test.
        sdk.onCntStateCbk(null, 0);
        uav.parseVersion(null);
    }

    @Test
    public void fldStatesOneToFourConnectFiveConnectedOthersDisconnectedAndOnlyChangesAreHeard() {
        // The reset to 0 runs before the listener is set, so it is not heard, and the first event
        // heard is the change to connecting.
        sdk.onCntStateCbk(null, 0);
        sdk.setSdkType(SdkManager.SdkType.Uav);
        List<ConnState> heard = new ArrayList<>();
        sdk.stateListener = new SdkManager.StateListener() {
            @Override
            public void onStateChanged(DeviceController dev, ConnState state) {
                heard.add(state);
            }

            @Override
            public void onTypeChanged(SdkManager.SdkType type) {
            }
        };
        // Trace: 1 gives Ing (heard); 2, 4 and 3 stay Ing and are not heard; 5 gives Ed; the
        // second 5 is no change; 6 gives Dis; 0 and -1 stay Dis; 3 gives Ing again; 5 gives Ed.
        // That makes five events.
        for (int id : new int[]{1, 2, 4, 3, 5, 5, 6, 0, -1, 3, 5}) sdk.onCntStateCbk(null, id);
        assertEquals(Arrays.asList(ConnState.Ing, ConnState.Ed, ConnState.Dis, ConnState.Ing, ConnState.Ed), heard);
        // The test expects isFldSdk to be true after these callbacks, although setSdkType chose
        // Uav before them.
        assertTrue(sdk.isFldSdk());
    }

    /** Landscape/portrait, the under-480 fallback, the SSID tags and the 16-alignment of the long side. */
    @Test
    public void interpolatedSizeFollowsOrientationSsidTagsAndAlignment() {
        sdk.onCntStateCbk(null, 5);
        sdk.init(RuntimeEnvironment.getApplication());
        // The height is kept and the long side is rounded to the nearest multiple of 16: 1000 is
        // 62.5 x 16 and becomes 1008, while 500 further down is 31.25 x 16 and becomes 496.
        assertEquals(new Point(1008, 600), size(1000, 600, "WIFI_cam", false));
        // A short side under 480, here 400 and 0 on the next line, falls back to 640x480, or to
        // 480x640 in portrait.
        assertEquals(new Point(640, 480), size(600, 400, "WIFI_cam", false));
        assertEquals(new Point(640, 480), size(0, 0, "WIFI_cam", false));
        // A resolution tag in the SSID sets the short side and scales the long one. For 720P, 900
        // x 720 / 600 = 1080, rounded to 1088. For 1080P on the next line, 1000 x 1080 / 600 =
        // 1800, rounded to 1808.
        assertEquals(new Point(1088, 720), size(900, 600, "WIFI_720P", false));
        assertEquals(new Point(1808, 1080), size(1000, 600, "WIFI_1080P", false));
        assertEquals(new Point(4096, 2160), size(1280, 720, "WIFI_4K", true));
        assertEquals(new Point(1920, 1080), size(1280, 720, "WIFI_8K", false));
        assertEquals(new Point(600, 1008), size(600, 1000, "WIFI_cam", false));
        assertEquals(new Point(500, 496), size(500, 500, "WIFI_cam", false));
        assertEquals(new Point(480, 640), size(300, 400, "WIFI_cam", false));
        assertEquals(new Point(720, 1440), size(600, 1200, "WIFI_720P", false));
        assertEquals(new Point(1080, 1920), size(720, 1280, "WIFI_5K", false));
        assertEquals(new Point(1000, 600), size(1000, 600, "", false));
        // While a Uav drone with image functions is on, it names the size: mode 1 main stream, 2 the other.
        sdk.setSdkType(SdkManager.SdkType.Uav);
        uav.parseVersion("FLOW_640x480_V1.2.0_20240601,I=12345");
        // The drone's 640x480 wins over the 720P tag in the SSID.
        assertEquals(new Point(640, 480), size(1000, 600, "WIFI_720P", true));
        // With the third argument false, the other stream is asked for. It is 1280x720, as
        // getResolution(..., 2) gives in the next test, turned to portrait for the 600x1000 view.
        assertEquals(new Point(720, 1280), sdk.getInterpolatedSize(600, 1000, false, false));
    }

    @Test
    public void uavVersionTextGivesFlowVersionAndImageFunctions() {
        uav.parseVersion("FLOW_640x480_V1.2.3_20240601,I=12345");
        assertTrue(uav.isFlowDevice());
        assertTrue(uav.isRollCamera());
        assertTrue(uav.hasImageFunction());
        assertEquals(5, uav.getMode(true));
        assertEquals(4, uav.getMode(false));
        assertEquals(new Point(1280, 720), uav.getResolution(1000, 600, 2));
        // Mode 3 has no size of its own, so the width and height passed in come back unchanged.
        assertEquals(new Point(3, 4), uav.getResolution(3, 4, 3));
        uav.parseVersion("(NOFLOW)_640x480_V1.0.9_20200101");
        assertFalse(uav.isFlowDevice());
        assertFalse(uav.isRollCamera());
        assertFalse(uav.hasImageFunction());
        assertEquals(0, uav.getMode(true));
        uav.parseVersion("(FLOW)_V1.1.0");
        assertTrue(uav.isFlowDevice());
        assertTrue(uav.isRollCamera());
        // The test expects a flow device with version 1.1.0 to count as a roll camera, but the
        // two-part V1.1 not to.
        uav.parseVersion("FLOW_V1.1");
        assertFalse(uav.isRollCamera());
    }

    /**
     * Puts a connected Wi-Fi network into Robolectric's ConnectivityManager, with the SSID in
     * quotes as Android reports it in the extra info, and then asks for the size with the third
     * argument true.
     */
    private Point size(int w, int h, String ssid, boolean en4K) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"" + ssid + "\"");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        return sdk.getInterpolatedSize(w, h, true, en4K);
    }
}
