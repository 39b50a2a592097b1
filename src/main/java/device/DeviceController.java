/*
 * Abstract base for a device controller. Subclasses must supply connection handling, raw data
 * sending, capture and record, playback control, mirroring and lifecycle hooks. The image, mode,
 * mute and camera-mode methods have defaults that a subclass may override. Most operations return
 * an int status code whose meaning each implementation defines.
 */
package device;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceController {
  /**
   * Connection states a subclass reports from getConnState; LxDeviceController maps its SDK states
   * onto Dis, Ing and Ed only.
   */
  public enum ConnState {Nil, Dis, Ing, Ed}

  /**
   * Public mutable counters that start at zero; nothing in this class reads or updates them.
   */
  public long timestamp = 0;
  public int retryCount = 0;

  private final List listeners = new ArrayList<>();

  public abstract ConnState getConnState();

  public abstract int connect();

  public abstract int sendData(byte[] data);

  public abstract int disconnect();

  public abstract int init(Context context);

  /**
   * Protected, so callers outside the package or subclasses cannot ask for a resolution directly.
   */
  protected abstract Point getResolution(int width, int height, int mode);

  public abstract boolean isFlowDevice();

  public abstract void onRestore(Bundle bundle);

  public abstract int getAppStatus();

  public abstract int capture(int m);

  public abstract int record(boolean isDown);

  public abstract void onResume();

  public abstract void onPause();

  public abstract int setMirror(int m);

  public abstract int startPlay();

  public abstract int stopPlay();

  public abstract boolean isPlaying();

  public abstract boolean isRollCamera();

  /**
   * By default this reports no image function and mode 0, whatever state is passed, and answers -1
   * to setMute and setCameraMode.
   */
  public boolean hasImageFunction() {
    return false;
  }

  public int getMode(boolean state) {
    return 0;
  }

  public int setMute(boolean mute) {
    return -1;
  }

  public int setCameraMode(boolean isPhoto) {
    return -1;
  }

}
