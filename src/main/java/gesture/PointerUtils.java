package gesture;

import android.view.MotionEvent;

public class PointerUtils {

  /**
   * The pointer index that a POINTER_DOWN or POINTER_UP action carries in its index bits.
   */
  public static int getPointerIndex(int action) {
    return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
  }
}
