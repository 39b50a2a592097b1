/*
 * Records a finger stroke as a smoothed white Path plus a list of sample points, then replays it
 * by moving a red dot along those points before erasing everything. Touch events build both the
 * Path and PathData; releasing the finger starts a PathThread that advances the shared PathData
 * index every 50 ms, reports each step to PathListener, and posts messages to PathHandler so that
 * redraws and the final clearPath run on the handler's thread. A new touch stops and joins any
 * running replay before the shared data is reset.
 */
package com.elveNia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class lxPathView extends View
{
    /**
     * Receives each replay step: offset is the move from the previous point to the current one,
     * with y pointing up, and a final (0,0) arrives when the replay ends. It is called on the
     * PathThread, not on the UI thread.
     */
    public interface PathListener
    {
        void onPointUpdated(lxPathView view, PointF offset);
    }

    public PathListener listener = null;
    /**
     * Sample points of the current stroke, shared by the touch handlers and PathThread: index is
     * the next point the replay will visit, currentPoint is the last one visited, animPoint is
     * where the dot is drawn, and finished marks a released stroke that is ready to replay.
     */
    private class PathData
    {
        private double length = 0;
        public  boolean finished = false;
        public  int index = 0;
        public PointF currentPoint = null;
        public PointF animPoint = new PointF();
        private final List<PointF> points = new ArrayList<>();

        /**
         * Appends a point, first inserting evenly spaced points between it and the previous one
         * when they are more than 42 px apart, so the replay, which visits one point per tick,
         * moves in steps of about 20 px. Example: a jump of 100 px gives pc = 5 and a step of 20
         * px, so points at 20, 40, 60 and 80 px are added before the new point at 100 px.
         */
        public void addPoint( float x, float y)
        {
            PointF prevPt = getPoint(points.size() - 1);
            PointF cupPoint = new PointF(x,y);
            do{
                // The first point of a stroke has no predecessor, so it is added without any
                // distance or fill.
                if (prevPt == null) break;

                double distance = Math.sqrt( Math.pow(cupPoint.x - prevPt.x,2)+Math.pow(cupPoint.y - prevPt.y,2));
                length += distance;
                // fill long segments with intermediate points about 20px apart
                if (distance > 42)
                {
                    // pc is at least 2 here because distance exceeds 42; the loop adds pc - 1
                    // points, and the new point itself completes the pc equal steps.
                    int pc = (int)(distance / 20.0);
                    float xpc = (cupPoint.x - prevPt.x) / pc,ypc = (cupPoint.y - prevPt.y) / pc;
                    PointF pt = new PointF(prevPt.x + xpc,prevPt.y + ypc);
                    for (int i = 1;i < pc;i++)
                    {
                        // A copy is added because pt is reused as the moving cursor.
                        points.add(new PointF(pt.x,pt.y));
                        pt.set(pt.x + xpc,pt.y + ypc);
                    }
                    Log.d("dfe", String.format(Locale.ENGLISH,"count:    %6.2f  %3d/%-3d",distance, pc, pathData.size()));
                }
            }while (false);
            points.add(cupPoint);
        }

        /**
         * Returns null for any index outside the list instead of throwing.
         */
        public PointF getPoint( int i)
        {
            PointF pt = null;
            if (i >= 0 && i < points.size())
            {
                pt = points.get(i);
            }
            return pt;
        }

        /**
         * Leaves currentPoint and animPoint as they are; ACTION_UP sets animPoint to the first
         * point, and the replay sets currentPoint on its first tick.
         */
        public void reset()
        {
            length = 0;
            finished = false;
            index = 0;
            points.clear();
        }

        public int size()
        {
            return points.size();
        }
    }
    private final PathData pathData = new PathData();

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets up a 15 px white outline for the stroke and a 50 px round-capped red paint, which makes
     * drawPoint render the replay dot as a filled circle.
     */
    public void initPaints(Context ctx)
    {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(15);
        strokePaint.setColor(Color.WHITE);

        pointPaint.setColor(Color.RED);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeWidth(50);
    }

    /**
     * Ends any stroke in progress and empties both the Path and PathData; skipNextDraw makes the
     * next onDraw return before drawing anything.
     */
    public void clearPath()
    {
        drawing = false;
        skipNextDraw = true;
        path.reset();
        pathData.reset();
        invalidate();
    }

    /**
     * End point of the last accepted touch sample, used as the control point of the next curve
     * segment.
     */
    private PointF lastPoint = new PointF();
    private final Path path = new Path();

    public lxPathView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        initPaints(ctx);
    }
    private boolean skipNextDraw = false;
    /**
     * Draws the stroke outline and, only once the stroke is finished, the replay dot at animPoint.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (skipNextDraw)
        {
            skipNextDraw = false;
            return;
        }
        canvas.drawPath(path,strokePaint);
        if (pathData.finished) canvas.drawPoint(pathData.animPoint.x, pathData.animPoint.y, pointPaint);
    }

    private boolean drawing = false;
    /**
     * Always returns true, so the view keeps receiving the move and up events of each gesture it
     * sees.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float tx = event.getX(), ty = event.getY();
        float dx=0,dy=0;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Stops and joins any running replay before the shared PathData is reset below.
                setThread(false);
                lastPoint.set(tx,ty);
                path.reset();
                path.moveTo(lastPoint.x,lastPoint.y);
                pathData.reset();
                pathData.addPoint(tx,ty);
                invalidate();
                drawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                do{
                    if (!drawing) break;
                    dx = Math.abs(tx - lastPoint.x);
                    dy = Math.abs(ty - lastPoint.y);
                    // Samples closer than 20 px on both axes are dropped, which also limits how
                    // many points the replay visits.
                    if (dx >= 20 || dy >= 20)
                    {
                        float x1 = lastPoint.x,y1 = lastPoint.y;
                        float x2 = tx, y2 = ty;
                        float midX = (x2 + x1) / 2, midY = (y2 + y1) / 2;

                        // Each segment is a quadratic curve with the previous sample as control
                        // point, ending at the midpoint to the new sample, so consecutive segments
                        // join smoothly. Example: samples (0,0) then (40,0) add a curve ending at
                        // (20,0); the remaining half is drawn by the next segment or by lineTo on
                        // release.
                        path.quadTo(x1,y1,midX,midY);
                        lastPoint.set(tx, ty);
                        pathData.addPoint(tx, ty);
                        invalidate();
                    }
                }while (false);
                break;
            case MotionEvent.ACTION_UP:
                do {
                    if (!drawing) break;
                    drawing = false;
                    // lineTo closes the gap left after the last midpoint, and the release position
                    // is recorded even when it is under 20 px from the previous sample.
                    path.lineTo(tx, ty);
                    pathData.addPoint(tx, ty);
                    // The dot starts at the first point of the stroke; finished is set only
                    // afterwards, and then the replay thread is started.
                    if (pathData.size() > 0) pathData.animPoint.set(pathData.getPoint(0).x, pathData.getPoint(0).y);
                    invalidate();
                    pathData.finished = true;
                    setThread( true);
                }while (false);
                break;
        }
        return true;
    }

    private PathThread pathThread = null;
    /**
     * Stopping sets the flag and interrupts, so a thread sleeping in sleepFor exits without
     * waiting out its 50 ms. It then waits for the thread to end, so the walk never reads points
     * that a new stroke resets.
     */
    private void setThread( boolean running)
    {
        if (pathThread != null)
        {
            pathThread.stopped = true;
            pathThread.interrupt();
            try { pathThread.join(); } catch (InterruptedException e) { }
            pathThread = null;
        }
        if (running)
        {
            pathThread = new PathThread();
            pathThread.start();
        }
    }

    /**
     * Walks the recorded points at one per 50 ms tick: the first tick only places the dot at point
     * 0, each later tick moves it to the next point and reports the step, and once the points run
     * out it asks the handler to clear the view and reports a zero offset. Example: a stroke of 6
     * points plays over 6 ticks and is cleared on the 7th, about 350 ms after release.
     */
    private class PathThread extends Thread
    {
        public boolean stopped = false;
        private double totalDistance = 0.0;
        private double speed = 0.0;
        private long delay = 1L;
        private long elapsedTime = 0L;
        private long lastTime = 0L;

        /**
         * Returns true only when the sleep is interrupted; run treats that as a request to quit.
         */
        private boolean sleepFor(long ms)
        {
            try
            {
                Thread.sleep(ms);
                return false;
            }
            catch (InterruptedException e)
            {
                return true;
            }
        }

        /**
         * Reports the step from currentPoint (the previous point) to animPoint (the point just
         * reached) and returns its length; y is currentPoint.y minus animPoint.y, so upward moves
         * are positive. Example: moving from (100,200) to (112,184) reports (12,16) and returns
         * 20. run calls it only for index above 0, when an earlier tick has already set
         * currentPoint.
         */
        private double computeSpeed(PathData pathData)
        {
            double v = 0.0;
            if (pathData.index >= 0 && pathData.index < pathData.size())
            {
                PointF offset = new PointF(pathData.animPoint.x - pathData.currentPoint.x,pathData.currentPoint.y - pathData.animPoint.y);
                if (lxPathView.this.listener != null)
                {
                    lxPathView.this.listener.onPointUpdated(lxPathView.this,offset);
                }
                v = Math.sqrt( Math.pow(offset.x,2) + Math.pow(offset.y,2));
            }
            return v;
        }

        // steps the marker along the recorded points, then clears the path
        public void run()
        {
            while (!stopped)
            {
                long toSleep = 50;
                boolean interrupted = sleepFor(toSleep);
                if (interrupted) break;
                System.currentTimeMillis();

                // pathData is read here while touch events can also use it; ACTION_DOWN joins this
                // thread before it resets the data.
                if (pathData.finished && pathData.index >= 0 && pathData.index < pathData.size())
                {
                    PointF point = pathData.getPoint(pathData.index);
                    pathData.animPoint.set(point.x,point.y);
                    if (pathData.index == 0)
                    {
                        toSleep = 1;
                        delay = toSleep;
                    }
                    else if (pathData.index > 0)
                    {
                        speed = computeSpeed(pathData);
                        totalDistance += speed;
                        delay = toSleep;
                    }
                    pathData.index++;
                    pathData.currentPoint = point;
                    // View.invalidate belongs on the UI thread, so the redraw is requested through
                    // the handler instead.
                    handler.sendEmptyMessage(1);
                }
                else
                {
                    // Setting stopped ends the loop after this pass, and message 2 makes the
                    // handler call clearPath, which resets the shared data on the handler's
                    // thread.
                    stopped = true;
                    handler.sendEmptyMessage(2);
                    if (lxPathView.this.listener != null)
                    {
                        lxPathView.this.listener.onPointUpdated(lxPathView.this,new PointF(0,0));
                    }
                }
            }
        }
    }

    /**
     * Created without a Looper argument, so its messages run on the thread that constructs the
     * view.
     */
    private final PathHandler handler = new PathHandler(this);

    /**
     * Static and holding only a WeakReference, so pending messages do not keep the view alive;
     * message 1 redraws, message 2 clears the path, and both are ignored once the view has been
     * collected.
     */
    private static class PathHandler extends Handler
    {
        private WeakReference viewRef;

        private PathHandler(lxPathView view)
        {
            viewRef = new WeakReference(view);
        }

        public void handleMessage( Message msg)
        {
            super.handleMessage(msg);
            BaseBundle data = msg == null ? null : msg.getData();
            if (data != null)
            {
                data.getLong("TAGLONG");
            }
            lxPathView view = (lxPathView)viewRef.get();
            do{
                if (msg == null || view == null) break;
                switch (msg.what)
                {
                    case 1:
                        view.invalidate();
                        break;
                    case 2:
                        view.clearPath();
                        break;
                }
            }while (false);
        }
    }
}
