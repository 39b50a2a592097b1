/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on a GestureCallback.
 * onTouchEvent passes each event first to a ScaleGestureDetector, whose listener reports the scale
 * factor and focus point, and then to handleTouch, which follows one active pointer. A drag starts
 * once movement from the last recorded point reaches the touch slop. After that, each move reports
 * its delta, and lifting the finger may report a fling from the velocity tracker. The pointer
 * index cached after each event decides which pointer the next event's coordinates are read from.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

class TouchGestureHandler {

  /**
   * Both thresholds come from the system ViewConfiguration and are already scaled for screen
   * density.
   */
  private final float minFlingVelocity;
  private final float touchSlop;
  private final ScaleGestureDetector scaleDetector;
  private GestureCallback gestureListener;
  private boolean dragging;
  private float lastX;
  private float lastY;
  /**
   * Id of the pointer being followed; INVALID_POINTER_ID means no gesture is active.
   */
  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  /**
   * Index of the active pointer in the most recent event; handleTouch refreshes it at the end of
   * every event.
   */
  private int pointerIndex = 0;
  private VelocityTracker velocityTracker;

  TouchGestureHandler(Context context, GestureCallback listener) {
    ViewConfiguration config = ViewConfiguration.get(context);
    minFlingVelocity = config.getScaledMinimumFlingVelocity();
    touchSlop = config.getScaledTouchSlop();

    gestureListener = listener;

    final ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
              @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Continue events
                return true;
              }

              @Override public boolean onScale(ScaleGestureDetector detector) {
                final float scale = detector.getScaleFactor();
                // Ignore invalid scale factors
                if (Float.isNaN(scale) || Float.isInfinite(scale)) {
                  return false;
                }
                gestureListener.onScale(scale, detector.getFocusX(), detector.getFocusY());
                return true;
              }

              @Override public void onScaleEnd(ScaleGestureDetector detector) { /* Do nothing */}
            };
    scaleDetector = new ScaleGestureDetector(context, scaleListener);
  }

  /**
   * If the cached index is invalid for this event and the indexed call throws, the primary
   * pointer's coordinate is used instead.
   */
  private float getPointerX(MotionEvent ev) {
    try {
      return ev.getX(pointerIndex);
    } catch (Exception e) {
      return ev.getX();
    }
  }

  private float getPointerY(MotionEvent ev) {
    try {
      return ev.getY(pointerIndex);
    } catch (Exception e) {
      return ev.getY();
    }
  }

  private boolean handleTouch(MotionEvent ev) {
    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // A new gesture always follows the first pointer and starts with fresh velocity tracking
        // and no drag.
        activePointerId = ev.getPointerId(0);
        velocityTracker = VelocityTracker.obtain();
        if (velocityTracker != null) {
          velocityTracker.addMovement(ev);
        }
        lastX = getPointerX(ev);
        lastY = getPointerY(ev);
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE: {
        final float x = getPointerX(ev);
        final float y = getPointerY(ev);

        final float dx = x - lastX;
        final float dy = y - lastY;

        if (!dragging) {
          // Use Pythagoras to see if drag length is larger than touch slop
          dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
        }
        // lastX and lastY move only while dragging, so the first reported delta covers all
        // movement since the down event; for example, a slop of 8 and a move of (6, 8) gives
        // distance 10, which starts a drag with delta (6, 8).
        if (dragging) {
          gestureListener.onDrag(dx, dy);
          lastX = x;
          lastY = y;
          if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
          }
        }

        break;
      }
      // A cancel drops tracking without any fling, while dragging stays as it was until the next
      // down.
      case MotionEvent.ACTION_CANCEL:
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        break;
      case MotionEvent.ACTION_UP: {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (dragging) {
          // End of drag
          if (velocityTracker != null) {
            // The up position becomes the fling's start point, and the up event is added to the
            // tracker before velocity is computed.
            lastX = getPointerX(ev);
            lastY = getPointerY(ev);
            velocityTracker.addMovement(ev);
            // Compute velocity in pixels per second
            velocityTracker.computeCurrentVelocity(1000);

            final float vX = velocityTracker.getXVelocity();
            final float vY = velocityTracker.getYVelocity();

            // If the velocity is greater than minVelocity, perform a fling
            if ((Math.max(Math.abs(vX), Math.abs(vY))) >= minFlingVelocity) {
              // Velocities are negated before being passed on, so the callback receives the
              // opposite direction of finger motion.
              gestureListener.onFling(lastX, lastY, -vX, -vY);
            }
          }
        }
        // Released on every up, dragging or not, so a tracker is never carried into the next
        // gesture.
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        break;
      }
      case MotionEvent.ACTION_POINTER_UP: {
        final int pointerIndex = PointerUtils.getPointerIndex(ev.getAction());
        final int pointerId = ev.getPointerId(pointerIndex);
        // When another pointer lifts, the followed pointer and last position stay unchanged.
        if (pointerId == activePointerId) {
          // This was our active pointer going up. Choose a new
          // active pointer and adjust accordingly.
          final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
          activePointerId = ev.getPointerId(newPointerIndex);
          lastX = ev.getX(newPointerIndex);
          lastY = ev.getY(newPointerIndex);
        }
      }

    }
    // Falls back to pointer id 0 after up or cancel; findPointerIndex gives -1 when the id is
    // absent, which then sends getPointerX and getPointerY to their fallback.
    pointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
    return true;
  }

  /**
   * @return Whether the current touch has moved past the touch slop
   */
  public boolean isDragging() {
    return dragging;
  }

  public boolean isScaling() {
    return scaleDetector.isInProgress();
  }

  /**
   * Both handlers see every event, so a pinch can also produce drag callbacks from the active
   * pointer.
   */
  public boolean onTouchEvent(MotionEvent event) {
    try {
      scaleDetector.onTouchEvent(event);
      return handleTouch(event);
    } catch (IllegalArgumentException e) {
      // Swallow invalid pointer errors and treat the event as consumed
      return true;
    }
  }
}
