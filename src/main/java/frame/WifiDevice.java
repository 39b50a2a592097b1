package frame;

/**
 * The control link state that the activity fills and a subclass encodes into a frame. Sticks and
 * trims run from 0 to 1, with 0.5 at centre.
 */
public abstract class WifiDevice {

  public float throttle;
  public float rudder;
  public float aileron;
  public float elevator;
  public float trim;
  public float leftSliderValue;
  public float middleSliderValue;
  public float rightSliderValue;
  public boolean standby;
  public boolean takeOff;
  public boolean land;
  public boolean stop;
  public boolean roll;
  public boolean auxFlag;
  public boolean noHeadToggle;
  public boolean gyroCalibrate;
  public boolean highMode;
  public boolean ledFlash;
  public boolean byte8Bit7;
  public int speedLevel;
  public byte[] data;

  public abstract byte[] encode();

  /**
   * Returns b with the mask bits set when on is true, and b as it is when on is false.
   */
  public static byte setBit(byte b, int mask, boolean on) {
    return on ? (byte) (b | mask) : b;
  }
}
