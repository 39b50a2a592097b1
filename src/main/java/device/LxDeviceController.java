/*
 * Adapts the lxPro SDK object returned by lxMPro.getInstance() to the DeviceController contract as
 * a process-wide singleton. Nearly every override forwards to one SDK call and returns its status
 * unchanged. getConnState collapses the SDK's connection and check states into three values.
 * setMirror sends a JSON config string. init sets the SDK's id fields and record type before use.
 * Callbacks and firmware-update callbacks are installed by writing fields on the shared SDK
 * object, so the last setCallbacks call wins.
 */
package device;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.briviLio.lxMPro;
import com.briviLio.lxPro;

import org.json.JSONException;
import org.json.JSONObject;

public class LxDeviceController extends DeviceController {

  /**
   * Created eagerly when the class loads, so the SDK instance is fetched once and shared by every
   * caller of getInstance.
   */
  private static final LxDeviceController instance = new LxDeviceController();

  private lxPro device;

  private LxDeviceController() {
    device = lxMPro.getInstance();
  }

  public static LxDeviceController getInstance() {
    return instance;
  }

  @Override
  public int getAppStatus() {
    return device.AppCtrlSt();
  }

  @Override
  public ConnState getConnState() {
    // Any SDK state not listed below, including an unknown value, is reported as Dis.
    ConnState connState = ConnState.Dis;
    // Connecting, connected and still-checking states, and even a check error, all count as Ing;
    // only a finished check counts as Ed.
    switch (device.CntState()) {
      case lxPro.eCntSteCntIng:
      case lxPro.eCntSteCntEd:
      case lxPro.eCntSteCekIng:
      case lxPro.eCntSteCekErr:
        connState = ConnState.Ing;
        break;
      case lxPro.eCntSteCekEd:
        connState = ConnState.Ed;
        break;
    }
    return connState;
  }

  @Override
  public int connect() {
    return device.Connect(0);
  }

  @Override
  public int sendData(byte[] data) {
    return device.DataForward(data, 0);
  }

  @Override
  public int disconnect() {
    return device.DisConnect();
  }

  @Override
  public int capture(int m) {

    return device.SdCapture(m);
  }

  @Override
  public int record(boolean isDown) {
    return device.SdRecode(isDown);
  }

  @Override
  public int setMirror(int m) {
    // Builds a config object whose command key holds the set-command id and whose mirror key holds
    // m. If put throws, the exception is only printed, and whatever keys were already added are
    // still sent.
    JSONObject root = new JSONObject();
    try {
      root.put(lxPro.lxCmd.keyCmd(), lxPro.lgStrSet.getKId());
      root.put(lxPro.lgStrSet.keyMirror(), m);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String jStr = root.toString();
    return jStr.length() > 0 ? device.SetCfg(jStr) : -1;
  }

  @Override
  public int startPlay() {
    return device.StPlay(0);
  }

  @Override
  public int stopPlay() {
    return device.StStop();
  }

  @Override
  public boolean isPlaying() {
    // Same condition that getConnState reports as Ed, so playing here means the connection check
    // has finished.
    return device.CntState() == lxPro.eCntSteCekEd;
  }

  @Override
  public boolean isRollCamera() {
    return false;
  }

  @Override
  public int init(Context context) {

    // Sets the id to 1 and a single-element uid list of 0 before the SDK is used; record type 0 is
    // set directly on the SDK field.
    device.SetMid(1);
    int[] uids = {0};
    device.UidsInit(uids);

    device.AStRecType = 0;

    Log.d("lxFldSdk", "InitSdk: xxxxx");
    return 0;

  }


  @Override
  protected Point getResolution(int width, int height, int mode) {
    return null;
  }

  @Override
  public boolean isFlowDevice() {
    return false;
  }

  @Override
  public void onRestore(Bundle savedInstanceState) {

  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  /**
   * Overwrites both callback fields on the shared SDK object; passing null clears them.
   */
  public void setCallbacks(lxPro.Callback callback, lxPro.UpdateFwCbk updateFwCbk) {
    device.Interface = callback;
    device.mUpdateFwCbk = updateFwCbk;
  }
}
