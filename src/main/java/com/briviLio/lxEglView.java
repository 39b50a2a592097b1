/*
 * A SurfaceView whose drawing is done by a native context created in init, with a key read from
 * the manifest meta-data; the Java side forwards surface lifecycle events, frame input (bitmap,
 * color, YUV), pan/rotate/scale transforms, filters, snapshots and encoder recording to native
 * methods, passing the handle lxCntx to each. Touch input becomes pan deltas, single and double
 * taps sent through a delayed handler message, and two-finger pinch scaling kept within
 * mSclMin..mSclMax. Each frame submitted through set records a timestamp. A background thread
 * started in surfaceCreated counts the frames of the last second to step the render rate up, and
 * in auto render mode it asks the native side to draw at that rate. The native context must exist
 * before any other call, and destroy() releases it.
 */
package com.briviLio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.briviLio.lxFilter.lxFilter;
import com.briviLio.midea.lxHwEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.util.MediaSaver;

public class lxEglView extends SurfaceView implements SurfaceHolder.Callback {
    static {
        // Runs when the class loads, so the native methods below are bound before any constructor
        // calls ntvCreate.
        System.loadLibrary("lxEglView");
    }

    private static final String TAG="lxEglView";

    /***
     * 窗口初始化  本地句柄
     */
    private Context mCntx = null;
    /**
     * Handle returned by ntvCreate and passed as the first argument of every native call;
     * destroy() resets it to 0.
     */
    private long lxCntx = 0;

    /**
     * KPI 个数
     */
    private final List<Long> fpsList = new ArrayList<>();

    //自动渲染模式
    public boolean bAutoRander = false;
    /**
     * Current render rate in frames per second, so one render tick every 1000/rate ms;
     * setRanderFps keeps it within lxFpsMin..lxFpsMax, while setRanderFps2 writes it unchecked.
     */
    private long mRanderFps = 20;
    private RanderThread mThread = null;

    public native static long getTimeUs();

    /**
     * Mutable 2D float point; every arithmetic method returns a new point and leaves this one
     * untouched, while set changes it in place; division follows float rules, so a zero component
     * yields infinity or NaN.
     */
    public static class lxPt2f  {
        public lxPt2f(){};

        public lxPt2f(float x_, float y_) {
            x = x_;
            y = y_;
        }

        /**
         * Center point 中心点
         */
        public lxPt2f center() {
            // Treats the point as a size and halves both parts, e.g. (800,600) gives (400,300).
            return new lxPt2f(x / 2, y / 2);
        }
        /**
         * Multiplies component by component, not a dot product: (2,3).mul((4,5)) is (8,15).
         */
        public lxPt2f mul(lxPt2f pt) {
            return new lxPt2f(x * pt.x, y * pt.y);
        }
        public lxPt2f div(lxPt2f pt) {
            return new lxPt2f(x / pt.x, y / pt.y);
        }
        public lxPt2f add(lxPt2f pt) {
            return new lxPt2f(x + pt.x, y + pt.y);
        }
        public lxPt2f sub(lxPt2f pt) {
            return new lxPt2f(x - pt.x, y - pt.y);
        }
        public lxPt2f mul(float x_, float y_) {
            return new lxPt2f(x * x_, y * y_);
        }
        public lxPt2f div(float x_, float y_) {
            return new lxPt2f(x / x_, y / y_);
        }
        public lxPt2f add(float x_, float y_) {
            return new lxPt2f(x + x_, y + y_);
        }
        public lxPt2f sub(float x_, float y_) {
            return new lxPt2f(x - x_, y - y_);
        }
        /**
         * Copies the values, so fields such as oldPt keep their own instance instead of aliasing
         * the argument.
         */
        public void set(lxPt2f pt) {
            x = pt.x;
            y = pt.y;
        }

        public void set(float x_, float y_) {
            x = x_;
            y = y_;
        }
        public float x = 0;
        public float y = 0;
    }

    public interface Callback   {
        /**
         * 视图界面改变响应函数
         * @param mv 变更
         */
        void setView(lxPt2f mv) ;
    }

    /**
     * Receives, in onScaleBegin, the pinch focus in raw surface pixels.
     */
    public Callback mCbk 	= null;

    /**
     * setContentMode sends these to native as 0, 1 and 2 in declaration order.
     */
    public enum ContentMode
    {
        ScaleToFill,	//默认／拉伸填充
        AspectFit,
        AspectFill,
    }

    /**
     * Synchronized on the view, the same monitor stopRecord takes; each call counts one frame for
     * the render-rate logic before the native call, whose code is returned unchanged.
     */
    public synchronized int set(Bitmap bmp)
    {
        addFps();
        return ntvSetBitmap(lxCntx,bmp);
    }

    /**
     * The int is forwarded to ntvSetColor as a color value, and it still counts as a frame.
     */
    public synchronized int set(int t420p)
    {
        addFps();
        return ntvSetColor(lxCntx,t420p);
    }

    /**
     * Forwards the raw buffer with its width and height to the YUV420p setter; no size check is
     * made on the Java side.
     */
    public synchronized int set(byte[] dat, int w, int h)
    {
        addFps();
        return ntvSetYuv420p(lxCntx,dat,w,h);
    }

    /**
     * Turns pinch span changes into additive scale deltas: each 300 px of change in finger
     * distance is a delta of 1.0, measured against the previous callback; mVSlpt holds the focus
     * as a fraction of the surface size.
     */
    private class MyScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {
        final lxPt2f mVSlpt = new lxPt2f();
        float OldDp = 0;



        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: span 400 then 460 gives (460-400)/300 = 0.2; OldDp then becomes 460, so the
            // next delta counts only new movement.
            final float span = detector.getCurrentSpan();
            final float spanPerScale = 300;
            float scaleDelta = (span-OldDp)/spanPerScale;
            OldDp = span;
            onSetScale(scaleDelta,mVSlpt,2);
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resets the baseline so the first onScale delta is measured from where the pinch
            // started.
            OldDp = detector.getCurrentSpan();
            // Focus divided by WinSize, which surfaceChanged fills, giving 0..1 coordinates for
            // the native scale centre.
            mVSlpt.set(
                    detector.getFocusX()/WinSize.x,
                    detector.getFocusY()/WinSize.y);
            if	(mCbk != null)	{
                mCbk.setView(new lxPt2f(detector.getFocusX(),detector.getFocusY()));
            }
            // States passed on: 1 at begin, 2 during, 0 at end, each with a zero delta except
            // during.
            onSetScale(0,mVSlpt,1);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            onSetScale(0,mVSlpt,0);
        }

    }

    private ScaleGestureDetector scaleGestureDetector;
    /**
     * When the current scale is at least 1, the delta is multiplied by it so pinches zoom faster
     * when already zoomed in; the result is then clamped to mSclMin..mSclMax. Example: scale 4
     * with delta 0.2 gives 0.8, so 4.8; scale 49 with 0.2 gives 9.8, which would reach 58.8, so
     * the delta becomes 1 and the scale ends at 50.
     */
    public boolean onSetScale(float scale, lxPt2f ptSl)	{
        float scl = getScale();
        if (scl >= 1) {
            scale *= scl;
        }
        float sclnew = scl+scale;
        if (sclnew <= mSclMin) {
            scale = mSclMin-scl;
        } else if (sclnew >= mSclMax) {
            scale = mSclMax-scl;
        }
        setScaleDx(scale,ptSl.x,ptSl.y);
        requestRender();
        return true;
    }

    /**
     * Same as the two-argument form, then reports State (1 begin, 2 change, 0 end) to mGestureCbk.
     */
    public boolean onSetScale(float scale, lxPt2f ptSl,int State)	{
        boolean b = onSetScale(scale, ptSl);
        if (mGestureCbk != null) {
            mGestureCbk.lxEglViewScaleChangeCbk(this,State);
        }
        return b;
    }

    public lxEglView(Context context) {
        super(context);
        init(context);
    }
    public lxEglView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxEglView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     *
     * @param Cntx 上下文
     */
    private void init(Context Cntx)  {
        // The native context is created first because setLimtScale below already needs lxCntx;
        // getInfo returns null when the package lookup fails, and that null is passed on to
        // ntvCreate.
        mCntx = Cntx;
        lxCntx = ntvCreate(getInfo(Cntx,"LXLIB_SIGKEY"));
        getHolder().addCallback(this);
        // Pushes the default limits 1 and 50 to native, which match the bounds onSetScale clamps
        // to on the Java side.
        setLimtScale(mSclMin,mSclMax);
        scaleGestureDetector = new ScaleGestureDetector(mCntx,new MyScaleGestureDetector());
    }


    /**
     * Polls about every millisecond; once more than 1000/rate ms have passed since the last tick,
     * it re-evaluates the rate and, in auto mode, triggers one native render.
     */
    private class RanderThread extends Thread {
        public boolean IsRun = true;
        private long mRanderTms = 0;

        @Override
        public void run() {
            // Each new thread starts again at the minimum rate of 20.
            setRanderFps(lxFpsMin);
            while (IsRun) {
                try {
                    // destroyCmdThread interrupts the thread, which ends the sleep with an
                    // exception; that breaks the loop even if the IsRun change has not been seen
                    // yet.
                    Thread.sleep(1);
                } catch (Exception ex) {
                    break;
                }
                long tms = System.currentTimeMillis();
                //限制渲染帧率
                long dtms = 1000/getRanderFps();
                // Tick interval by integer division: 20 fps gives 50 ms, 45 fps gives 22 ms.
                if ((tms-mRanderTms)>dtms) {
                    mRanderTms = tms;
                    final int fps = getCurFps();
                    // Tries steps 20, 25, ... 45 and raises the rate to each step i where the
                    // frames of the last second exceed i-3. Example: 30 frames pass thresholds 17,
                    // 22 and 27 but not 32, so the rate rises to 30. This loop only raises the
                    // rate; lowering it takes setRanderFps.
                    for (int i=lxFpsMin; i<=lxFpsMax; i+=5) {
                        if (fps > (i-3)) {
                            if (getRanderFps() < i) {
                                setRanderFps2(i);
                            }
                        }
                    }
                    // In auto mode this timed call does the drawing, which is why requestRender
                    // skips the native call then.
                    if(bAutoRander) {
                        //自动绘制
                        invokeRequestRender(lxEglView.this, getLxCntx(lxEglView.this));
                    }
                }
            }
            Log.w(TAG,"退出自动渲染线程！");
        }
    }


    /**
     * Hands the runnable to the native context, which decides where and when it runs; cleanFilter
     * relies on this.
     */
    public void addRunnable(Runnable a) {
        ntvAddRunnable(lxCntx,a);
    }
    //建立渲染线程
    private void createCmdThread() {
        // Stops any earlier thread first, which leaves mThread null, so a repeated surfaceCreated
        // still ends with only one thread.
        destroyCmdThread();
        if (mThread == null) {
            mThread = new RanderThread();
            mThread.start();
        }
    }
    //摧毁渲染
    private void destroyCmdThread() {
        if (mThread != null) {
            // Sets the flag and interrupts without joining, so the old thread may finish its
            // current tick after this returns.
            mThread.IsRun = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    //增加 KPI
    private void addFps() {
        // fpsList holds the millisecond time of each frame submitted through set; it is locked
        // because the render thread reads it through getCurFps.
        synchronized (fpsList) {
            long ts = System.currentTimeMillis();
            fpsList.add(ts);
        }
    }

    /**
     * Removes timestamps older than 1000 ms and returns how many remain, i.e. frames in the last
     * second. Example: entries at now-1200, now-900 and now-100 leave two, so it returns 2.
     * Pruning happens only here, so the list keeps growing between calls.
     */
    public int getCurFps() {
        synchronized (fpsList) {
            long ts = System.currentTimeMillis();
            Iterator<Long> iter = fpsList.iterator();
            while(iter.hasNext()){
                if ((ts-iter.next()) > 1000) {
                    iter.remove();
                }
            }
            return fpsList.size();
        }
    }

    //获取 meta-data 信息
    public static String getInfo(Context context, String name) {
        // Reads a string from the application's manifest meta-data; API 33 and later need the
        // ApplicationInfoFlags overload. A NameNotFoundException is printed and yields null.
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                applicationInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            return applicationInfo.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the single-click message 300 ms after a tap; if a second tap removes it first, only
     * the double-click callback (state 2) fires, otherwise this sends state 1.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SingleClick) {
                // Clears any other queued single-click messages so one tap reports once.
                getEventHandler(lxEglView.this).removeMessages(MSG_SingleClick);
                Log.d(TAG, "单击");
                if (mGestureCbk != null) {
                    mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this,1);
                }
            }
        }
    };

    private final static int MSG_SingleClick = 0x5555;
    /**
     * Time of the last ACTION_DOWN; two downs less than 300 ms apart keep the click count so they
     * can form a double tap.
     */
    private long ClickOldTms = 0;

    /**
     * isPointer is 1 while a second finger is down; OldpointerCount becomes 2 once a pinch is seen
     * and disables panning and taps until the next ACTION_DOWN.
     */
    private int isPointer = 0;
    private int OldpointerCount = 0;
    /**
     * Pan moves in the current gesture; more than 10 turns a release into a drag instead of a tap.
     */
    private int mMoveCount = 0;
    private int mClickCount = 0;
    private final lxPt2f oldPt = new lxPt2f();
    private final lxPt2f newPt = new lxPt2f();
    private final lxPt2f dtPt = new lxPt2f();
    /**
     * Double tap is reported as state 2 to mGestureCbk.
     */
    private void lgOnDoubleClick() {
        Log.d(TAG, "双击");
        if (mGestureCbk != null) {
            mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this,2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();// 触屏个数
        // Position of the first pointer only; pan and tap logic ignore other fingers.
        newPt.set(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets the pinch and move state; the click count survives only if
                // this down comes within 300 ms of the previous one.
                oldPt.set(newPt);
                isPointer = 0;
                OldpointerCount = 0;
                mMoveCount = 0;
                long tms = System.currentTimeMillis();
                if ((tms-ClickOldTms) >= 300) {
                    mClickCount = 0;
                }
                ClickOldTms = tms;
                break;
            case MotionEvent.ACTION_MOVE:
                if (OldpointerCount == 0) {
                    mMoveCount++;
                    // Finger movement is damped to a quarter and then divided by 100 before
                    // reaching native, e.g. a 40 px move becomes 10 and then 0.1.
                    dtPt.set((newPt.x-oldPt.x)*0.25f,(newPt.y-oldPt.y)*0.25f);
                    oldPt.set(newPt);

                    setStMoveDx(dtPt.x/100,dtPt.y/100);
                    requestRender();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release after a pinch is not counted as a tap.
                if (OldpointerCount == 0) {
                    // First tap schedules the single click 300 ms later; a second tap inside that
                    // window cancels it and fires the double click, resetting the count.
                    if (mMoveCount <= 10) {
                        mClickCount++;
                        if (mClickCount >= 2) {
                            mHandler.removeMessages(MSG_SingleClick);
                            mClickCount = 0;
                            lgOnDoubleClick();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_SingleClick,300);
                        }
                    }
                }
                break;
            // Arms pinch routing; the check after the switch feeds the detector only while exactly
            // two pointers are down.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                isPointer = 1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                isPointer = 0;
                // Up events go to the detector so it can end the scale gesture and call
                // onScaleEnd.
                scaleGestureDetector.onTouchEvent(event);
                break;
            default:
                break;
        }

        // Marking OldpointerCount here is what blocks panning and taps for the rest of the
        // gesture.
        if ((isPointer == 1) && (pointerCount == 2)) {
            OldpointerCount = 2;
            scaleGestureDetector.onTouchEvent(event);
        }
        // Always consumes the event so later moves and ups of the same gesture arrive here.
        return true;
    }
    /**
     * Surface size in pixels, set in surfaceChanged; it is still zero until then.
     */
    private final lxPt2f WinSize = new lxPt2f();
    /**
     * Bounds used by onSetScale and sent to native in init; setLimtScale changes only the native
     * limits, not these fields.
     */
    private float mSclMin = 1;
    private float mSclMax = 50;

    /**
     * Every native method except this one takes the handle from ntvCreate as its first argument.
     */
    private native long ntvCreate(String cid);
    private native void ntvDestroy(long lxCntx);

    private native void ntvAddRunnable(long lxCntx, Runnable runnable);

    private native void ntvSetStMoveDx(long lxCntx,float x,float y);
    private native void ntvSetRotateDx(long lxCntx,float r);
    private native void ntvSetScaleDx(long lxCntx,float r,float sx ,float sy);
    private native void ntvSetLimtScale(long lxCntx,float smin,float smax);
    private native void ntvSetStMove(long lxCntx,float x,float y);
    private native void ntvSetRotate(long lxCntx,float r);
    private native void ntvSetScale(long lxCntx,float r);
    private native boolean ntvBStMoveX(long lxCntx);
    private native boolean ntvBStMoveY(long lxCntx);

    private native lxPt2f ntvGetStMove(long lxCntx);
    private native float ntvGetScale(long lxCntx);

    private native void ntvSetContentMode(long lxCntx,int mode);

    private native void ntvCleanFilter(long lxCntx);

    private native int ntvAddFilter(long lxCntx, long lxFpCntx);

    private native int ntvDelFilter(long lxCntx, long lxFpCntx);

    private native int ntvSetBitmap(long lxCntx, Bitmap bmp);

    private native int ntvSetColor(long lxCntx, int color);

    private native int ntvSetYuv420p(long lxCntx, byte[] dat, int w, int h);

    private native void ntvSetRoll(long lxCntx, float roll);

    private native void ntvSetbFollowContentMode(long lxCntx, boolean bfollow);

    private native void ntvSetPtMove(long lxCntx, float x, float y, float z);

    private native void ntvSetPtMoveDx(long lxCntx, float x, float y, float z);

    //截图
    /**
     *
     * @param index 截图序号
     * @param w  宽
     * @param h  高
     * @param pd 路径
     */
    private native void ntvSnapshot(long lxCntx, int index, int w, int h, String pd);

    private native int ntvStartRec(long lxCntx, Surface Output,boolean bLowLatency);

    private native int ntvStopRec(long lxCntx);

    private native long ntvRecTms(long lxCntx);

    private native void ntvSetMirror(long lxCntx, boolean bHorizontal, boolean bVertical);

    private native void ntvTurnMirror(long lxCntx, boolean bHorizontal, boolean bVertical);

    private native void ntvSurfaceCreated(long lxCntx, Surface surface);

    private native void ntvRequestRender(long lxCntx);

    private native void ntvSurfaceChanged(long lxCntx, Surface surface, int width, int height);

    private native void ntvSetSplitScreen(long lxCntx, int screen, int index);//分屏显示

    private native void ntvSurfaceDestroyed(long lxCntx);


    /**
     * Passes the filter's own native handle and returns the native result code; cleanFilter, by
     * contrast, goes through the runnable queue.
     */
    public int addFilter(final lxFilter lp) {
        return ntvAddFilter(lxCntx,lp.lxCntx);
    }


    public void setStMoveDx(float x,float y) {
        ntvSetStMoveDx(lxCntx,x,y);
    }

    public void setRotateDx(float r) {
        ntvSetRotateDx(lxCntx,r);
    }

    public void setScaleDx(float r,float sx,float sy) {
        ntvSetScaleDx(lxCntx,r,sx,sy);
    }

    public void setLimtScale(float smin,float smax) {
        ntvSetLimtScale(lxCntx,smin,smax);
    }


    public void setStMove(float x,float y) {
        ntvSetStMove(lxCntx,x,y);
    }

    public void setRotate(float r) {
        ntvSetRotate(lxCntx,r);
    }

    public void setScale(float r) {
        ntvSetScale(lxCntx,r);
    }

    public float getScale() {
        return ntvGetScale(lxCntx);
    }
    public lxPt2f getStMove() {
        return ntvGetStMove(lxCntx);
    }

    /**
     * The int goes to native unchanged; the enum overload below maps to 0, 1 or 2.
     */
    public void setContentMode(int mode) {
        ntvSetContentMode(lxCntx,mode);
        requestRender();
    }

    public void setContentMode(ContentMode mode) {
        int nsel = 0;
        switch (mode) {
            case ScaleToFill: nsel = 0; break;
            case AspectFit: 	nsel = 1; break;
            case AspectFill: 	nsel = 2; break;
            // An unmatched value keeps nsel at 0, i.e. ScaleToFill.
            default:
        }
        ntvSetContentMode(lxCntx,nsel);
        requestRender();
    }


    /**
     * Unlike addFilter and delFilter, clearing is queued through addRunnable, and the handle is
     * read when the runnable runs rather than now.
     */
    public void cleanFilter() {
        addRunnable(new Runnable() {
            @Override
            public void run() {
                invokeCleanFilter(lxEglView.this, getLxCntx(lxEglView.this));
            }
        });
    }


    public int delFilter(lxFilter lp) {
        return ntvDelFilter(lxCntx,lp.lxCntx);
    }


    public void setRoll(float roll) {
        ntvSetRoll(lxCntx,roll);
    }


    public void setbFollowContentMode(boolean bfollow) {
        ntvSetbFollowContentMode(lxCntx,bfollow);
    }


    public void setPtMove(float x, float y, float z) {
        ntvSetPtMove(lxCntx,x,y,z);
    }


    public void setPtMoveDx(float dx, float dy, float dz) {
        ntvSetPtMoveDx(lxCntx,dx,dy,dz);
    }


    /**
     * The pixels come back through onSnapshotCbk with the same index and path; requestRender makes
     * sure a frame is drawn to capture in manual mode.
     */
    public void snapshot(int i, int w, int h, String pd)
    {
        ntvSnapshot(lxCntx,i,w,h,pd);
        requestRender();
    }

    /**
     *
     * @param HwCodec	编码方案
     * @param RecName	保存路径
     * @param bLowLatency	快速取流
     * @param cbk 	函数回调
     * @param eCbk	异常回调
     */
    public int createEncoder(int w, int h, String HwCodec,
                             String RecName,boolean bLowLatency,
                             lxHwEncoder.HwEncoderCallback cbk,
                             lxHwEncoder.ErrCallback eCbk)  {
        // Only one encoder at a time: returns -1 while one exists, and -2 if the constructor
        // throws, leaving the field null. Otherwise it returns 0, and ntvStartRec's code is only
        // logged.
        if(mHwEncoder != null) {
            return -1;
        }
        try {
            mHwEncoder = new lxHwEncoder(w,h,HwCodec,RecName);
        } catch (Exception e) {
            e.printStackTrace();
            mHwEncoder = null;
            return -2;
        }
        // Callbacks are attached before native starts drawing into the encoder's input surface.
        mHwEncoder.mErrCbk = eCbk;
        mHwEncoder.Interface = cbk;
        int err = ntvStartRec(lxCntx,mHwEncoder.getInputSurface(),bLowLatency);
        Log.i("FboSurfaceCreated","开始录像["+err+"] Path: "+RecName);
        return 0;
    }



    /**
     * File recording with a chosen codec and path, without a data callback.
     */
    public int startARecord(int w, int h, String HwCodec,
                            String RecName,boolean bLowLatency,
                            lxHwEncoder.ErrCallback eCbk)  {
        return createEncoder(w,h,HwCodec,RecName,bLowLatency,null,eCbk);
    }


    /**
     * Recording with no codec name and no path; output goes to cbk.
     */
    public int startLRecord(int w, int h,boolean bLowLatency,
                            lxHwEncoder.HwEncoderCallback cbk,
                            lxHwEncoder.ErrCallback eCbk)  {
        return createEncoder(w,h,null,null,bLowLatency,cbk,eCbk);
    }


    /**
     * Holds the view's monitor, so no synchronized set call runs during teardown; the encoder is
     * destroyed before native is told to stop.
     */
    public void stopRecord() {
        synchronized (lxEglView.this) {
            if (mHwEncoder != null)  {
                mHwEncoder.destroy();
                mHwEncoder = null;
                ntvStopRec(lxCntx);
                Log.d(TAG, "停止录像!");
            }
        }
    }


    /**
     * 0 when no encoder exists, otherwise the encoder's own state.
     */
    public int getRecState() {
        if (mHwEncoder != null) {
            return mHwEncoder.getRecordState();
        }
        return 0;
    }


    public long getRecTimeMs() {
        return ntvRecTms(lxCntx);
    }


    public void setMirror(boolean bHorizontal, boolean bVertical) {
        ntvSetMirror(lxCntx,bHorizontal,bVertical);
    }


    public void turnMirror(boolean bHorizontal, boolean bVertical) {
        ntvTurnMirror(lxCntx,bHorizontal,bVertical);
        requestRender();
    }

    // 3d视图
    private boolean bVr3d = false;
    /**
     * Turning 3D on sends content mode 1 (AspectFit in the enum mapping) and two split screens;
     * off sends mode 0 and one screen, with index 1 in both cases.
     */
    public void setVr3d(boolean b) {
        bVr3d = b;
        ntvSetContentMode(lxCntx,b?1:0);
        setSplitScreen((bVr3d?2:1), 1);
    }


    public boolean getVr3d() {
        return bVr3d;
    }

    public void trunVr3d() {
        setVr3d(!bVr3d);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Native gets the surface before the render thread starts, so the thread's first render
        // already has a target.
        ntvSurfaceCreated(lxCntx, holder.getSurface());
        createCmdThread();
    }


    /**
     * In auto mode the thread's timed render replaces these requests, so calls here are dropped.
     */
    public void requestRender() {
        if (!bAutoRander) {
            ntvRequestRender(lxCntx);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // WinSize is stored before the native call; pinch focus normalization depends on it.
        WinSize.set(width,height);
        ntvSurfaceChanged(lxCntx, holder.getSurface(), width, height);
    }

    public void setSplitScreen(int screen, int index) {//分屏显示
        ntvSetSplitScreen(lxCntx,screen,index);
        Log.e(TAG, "setSplitScreen: "+screen+" "+index );
        requestRender();
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread stops before native surface teardown, so it does not request a render on a
        // released surface.
        destroyCmdThread();
        ntvSurfaceDestroyed(lxCntx);
    }


    /**
     * Frees the native context, which the surface callbacks do not do; the handle becomes 0
     * afterwards.
     */
    public void destroy() {
        ntvDestroy(lxCntx);
        lxCntx = 0;
    }

    private lxHwEncoder mHwEncoder = null;

    //保存图片
    public static void onSaveBitmap(Bitmap bmp, String name) {
        // Returns without writing for a null bitmap, a null name or a directory path; an existing
        // file is deleted and rewritten as JPEG at quality 100, and errors are only printed.
        if (bmp == null) {
            return;
        }
        if (name == null) {
            return;
        }
        File file = new File(name);
        if (file.isDirectory()) {
            return;
        } else if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            boolean b = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            Log.i(TAG,"截图保存:"+b+"   path:"+name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only index 0 is handled: the int buffer becomes a w×h ARGB_8888 bitmap saved as JPEG at pd,
     * then announced to the media store.
     */
    private void onSnapshotCbk(int i, int w, int h, int type, int[] rgbBuff, String pd) {
        Log.d(TAG, String.format(Locale.ENGLISH,"截图回调[%d]: %dx%d  type:%d  dsize:%d  %s",i,w,h,type,
                rgbBuff==null?0:rgbBuff.length,pd));
        if ((rgbBuff == null) || (w<=0) || (h<=0)) {
            return;
        }
        if (i == 0) {
            Bitmap bmp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
            // Copies the ints as raw pixel data, so rgbBuff must hold at least w*h values.
            bmp.copyPixelsFromBuffer(IntBuffer.wrap(rgbBuff));
            onSaveBitmap(bmp,pd);
            // Paths ending in .pic are saved but not added to the gallery; API 29 and later use
            // MediaSaver, older versions a media scanner broadcast.
            if ((!TextUtils.isEmpty(pd)) && (!pd.endsWith(".pic"))) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                   MediaSaver.saveImage(mCntx,new File(pd));
               } else {
                   try {
                       mCntx.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + pd)));
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   Log.i(TAG,"抓拍: "+w+"x"+h+" path:[<29]"+pd);
               }
            } else {
                Log.e(TAG,"抓拍: "+w+"x"+h+" path:[error]"+pd);
            }
        }
    }


    /**
     * Tap states are 1 single and 2 double; scale states are 1 begin, 2 change, 0 end.
     */
    public GestureCbk mGestureCbk = null;
    public interface GestureCbk {
        void lxEglViewTouchEvenCbk(lxEglView eglView,int State);

        void lxEglViewScaleChangeCbk(lxEglView eglView,int State);
    }


    /**
     * Clamps to 20..45, e.g. 60 becomes 45 and 10 becomes 20; the render thread may raise it again
     * on its next tick.
     */
    public void setRanderFps(int fps) {
        if (fps < lxFpsMin) {
            fps = lxFpsMin;
        } else if (fps > lxFpsMax) {
            fps = lxFpsMax;
        }
        mRanderFps = fps;
    }

    private long getRanderFps() {
        return mRanderFps;
    }

    /**
     * No clamp; the render thread only passes step values from 20 to 45.
     */
    private void setRanderFps2(long fps) {
        mRanderFps = fps;
    }

    private final static int lxFpsMin=20;
    private final static int lxFpsMax=45;

    /**
     * Static helpers for the queued runnable and the render thread; each reads lxCntx at call
     * time, so after destroy they pass 0.
     */
    private static void invokeCleanFilter(lxEglView a, long ptr) {
        a.ntvCleanFilter(ptr);
    }

    private static void invokeRequestRender(lxEglView a, long ptr) {
        a.ntvRequestRender(ptr);
    }



    private static long getLxCntx(lxEglView  a) {
        return a.lxCntx;
    }


    private static Handler getEventHandler(lxEglView a) {
        return a.mHandler;
    }
}
