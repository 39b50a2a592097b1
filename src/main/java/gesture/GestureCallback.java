package gesture;

/**
 * Receives the drag, fling and pinch-scale callbacks of TouchGestureHandler.
 */
public interface GestureCallback {

  void onDrag(float dx, float dy);

  void onFling(float startX, float startY, float velocityX, float velocityY);

  void onScale(float scaleFactor, float focusX, float focusY);
}
