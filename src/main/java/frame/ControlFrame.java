/*
 * Keeps one 13-byte buffer and refills it in place on each encode call from the control fields
 * inherited from WifiDevice. Callers that keep the returned array will see it change on the next
 * encode.
 */
package frame;

import android.util.Log;

import java.util.Locale;

/**
 * Builds a 13-byte frame: 0xAA header, 9, nine bytes of controls and flags, an XOR checksum and a
 * 0xFF trailer.
 */
public class ControlFrame extends WifiDevice {

  public ControlFrame() {
    super();
    // Default speed level; encode keeps only its low three bits, so 4 is sent as binary 100.
    speedLevel = 4;
    data = new byte[13];
    Log.d("DemoLink", "DemoLink: ");
  }

  @Override
  public byte[] encode() {
    data[0] = (byte) 0xAA;
    data[1] = (byte) 9;
    // Each axis value is scaled by 255 and rounded before the byte cast; for example 0.5 gives
    // round(127.5) = 128, stored as byte 0x80.
    data[2] = (byte) Math.round(throttle * 255);
    data[3] = (byte) Math.round(aileron * 255);
    data[4] = (byte) Math.round(elevator * 255);
    data[5] = (byte) Math.round(rudder * 255);
    // Trims are scaled to 0--63
    data[6] = (byte) Math.round(rightSliderValue * 63);
    data[7] = (byte) Math.round(middleSliderValue * 63);
    data[8] = (byte) Math.round(leftSliderValue * 63);

    // A slider value of at most 1 gives at most 63, which fits in the low six bits and leaves bits
    // 6 and 7 of byte 8 for these two flags.
    data[8] = setBit(data[8], 64, auxFlag);
    data[8] = setBit(data[8], 128, byte8Bit7);

    data[9] = (byte) (speedLevel & 7);
    if (noHeadToggle) {
      // -128 is 0x80, so no-head mode takes the top bit above roll (0x40) and the three speed
      // bits.
      data[9] |= -128;
    }
    if (roll) {
      data[9] |= 64;
    }
    if (stop) {
      data[9] |= 0x20;
    }
    if (land) {
      data[9] |= 0x10;
    }
    if (takeOff) {
      data[9] |= 0x08;
    }
    // Reset first because the buffer is reused, so flags cleared since the previous encode do not
    // stay set.
    data[10] = 0;
    if (gyroCalibrate) {
      data[10] = 1;
    }
    if (highMode) {
      data[10] |= 2;
    }
    if (ledFlash) {
      data[10] |= 4;
    }
    if (standby) {
      data[10] |= 8;
    }

    // XOR checksum over bytes 1..10
    data[11] = 0;
    // Covers length byte through byte 10, excluding the header; for example bytes 9, 0, 0 and
    // seven zeros XOR to 9.
    for (int i = 1; i <= 10; i++) {
      data[11] = (byte) (data[11] ^ data[i]);
    }
    data[12] = (byte) 0xFF;

    return data;
  }

  @Override
  public String toString() {
    // Prints 1 or 0 for whether the buffer exists, not its contents.
    return String.format(Locale.ENGLISH, "SpeedLeve:%d, Data:%d  length:%d", speedLevel,
            data == null ? 0 : 1, data == null ? 0 : data.length);
  }
}
