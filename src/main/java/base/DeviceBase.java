package base;

import android.app.Activity;

/**
 * Base class of the activity that drives the device.
 */
public class DeviceBase extends Activity {
}
