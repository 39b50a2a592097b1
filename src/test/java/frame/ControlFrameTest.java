/*
 * Robolectric test of ControlFrame.encode. It sets every stick, trim and flag field and checks the
 * exact bytes. It then encodes the same object again with other values, to show that flags set for
 * the first frame are not carried into the second.
 */
package frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ControlFrameTest {

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /** Header, sticks x255, trims x63, the flag bits of bytes 8..10, XOR of bytes 1..10, trailer; re-encoding drops old flags. */
    @Test
    public void encodesSticksTrimsFlagsAndChecksum() {
        ControlFrame f = new ControlFrame();
        f.throttle = 1;
        f.aileron = 0;
        f.elevator = 0.5f;
        f.rudder = 0.25f;
        f.rightSliderValue = 1;
        f.middleSliderValue = 0;
        f.leftSliderValue = 0.5f;
        f.auxFlag = true;
        f.speedLevel = 3;
        f.takeOff = true;
        f.stop = true;
        f.noHeadToggle = true;
        f.highMode = true;
        f.standby = true;
        // Sticks are scaled by 255 and rounded, so 0.5 gives 0x80 and 0.25 gives 0x40. A trim of 1
        // gives 63 (0x3F). The checksum 0xC8 is the XOR of the ten bytes from 09 through 0A.
        assertEquals("AA09FF0080403F0060AB0AC8FF", hex(f.encode()));

        f.throttle = 0;
        f.aileron = 1;
        f.elevator = 1;
        f.rudder = 0;
        f.rightSliderValue = 0;
        f.middleSliderValue = 1;
        f.leftSliderValue = 0;
        f.auxFlag = false;
        f.byte8Bit7 = true;
        f.speedLevel = 9;
        f.takeOff = false;
        f.stop = false;
        f.noHeadToggle = false;
        f.highMode = false;
        f.standby = false;
        f.land = true;
        f.roll = true;
        f.gyroCalibrate = true;
        f.ledFlash = true;
        // Here the XOR of bytes 1..10 is 0xE2.
        assertEquals("AA0900FFFF00003F805105E2FF", hex(f.encode()));
    }
}
