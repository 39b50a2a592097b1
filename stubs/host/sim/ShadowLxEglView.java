// Stand-in for lxEglView's natives (the renderer, library lxEglView): a Robolectric shadow that
// draws nothing. It keeps the last frame set (bitmap, YUV or colour) and the view state (scale,
// move, rotate, mirror, content mode, split screen, filters) and answers the getters from them;
// a snapshot scales the kept frame to the asked size and hands its pixels to onSnapshotCbk as shot
// 0; recording keeps its start time and reports the elapsed ms.
package sim;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Surface;

import com.briviLio.lxEglView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(lxEglView.class)
public class ShadowLxEglView extends ShadowSurfaceView {
    static final AtomicLong handles = new AtomicLong();

    @RealObject
    private lxEglView view;

    // The kept frame: one of a bitmap, YUV 420p bytes of yuvW x yuvH, or a colour.
    public Bitmap bitmap = null;
    public byte[] yuv = null;
    public int yuvW = 0;
    public int yuvH = 0;
    public Integer color = null;
    public int framesSet = 0;

    public float scale = 1;
    public float scaleMin = 1;
    public float scaleMax = 50;
    public float moveX = 0;
    public float moveY = 0;
    public float rotate = 0;
    public boolean mirrorH = false;
    public boolean mirrorV = false;
    public int contentMode = 0;
    public int splitScreen = 1;
    public int splitIndex = 1;
    public final List<Long> filters = new ArrayList<>();
    public long recStartMs = -1;

    @Implementation
    protected static long getTimeUs() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    @Implementation
    protected long ntvCreate(String cid) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void ntvAddRunnable(long lxCntx, Runnable runnable) {
        runnable.run();
    }

    @Implementation
    protected void ntvSetStMoveDx(long lxCntx, float x, float y) {
        moveX += x;
        moveY += y;
    }

    @Implementation
    protected void ntvSetStMove(long lxCntx, float x, float y) {
        moveX = x;
        moveY = y;
    }

    @Implementation
    protected lxEglView.lxPt2f ntvGetStMove(long lxCntx) {
        return new lxEglView.lxPt2f(moveX, moveY);
    }

    @Implementation
    protected void ntvSetRotateDx(long lxCntx, float r) {
        rotate += r;
    }

    @Implementation
    protected void ntvSetRotate(long lxCntx, float r) {
        rotate = r;
    }

    @Implementation
    protected void ntvSetLimtScale(long lxCntx, float smin, float smax) {
        scaleMin = smin;
        scaleMax = smax;
        ntvSetScale(lxCntx, scale);
    }

    @Implementation
    protected void ntvSetScaleDx(long lxCntx, float r, float sx, float sy) {
        ntvSetScale(lxCntx, scale + r);
    }

    @Implementation
    protected void ntvSetScale(long lxCntx, float r) {
        scale = Math.max(scaleMin, Math.min(scaleMax, r));
    }

    @Implementation
    protected float ntvGetScale(long lxCntx) {
        return scale;
    }

    @Implementation
    protected void ntvSetContentMode(long lxCntx, int mode) {
        contentMode = mode;
    }

    @Implementation
    protected void ntvSetSplitScreen(long lxCntx, int screen, int index) {
        splitScreen = screen;
        splitIndex = index;
    }

    @Implementation
    protected void ntvSetMirror(long lxCntx, boolean bHorizontal, boolean bVertical) {
        mirrorH = bHorizontal;
        mirrorV = bVertical;
    }

    @Implementation
    protected void ntvTurnMirror(long lxCntx, boolean bHorizontal, boolean bVertical) {
        mirrorH ^= bHorizontal;
        mirrorV ^= bVertical;
    }

    @Implementation
    protected int ntvAddFilter(long lxCntx, long lxFpCntx) {
        filters.add(lxFpCntx);
        return 0;
    }

    @Implementation
    protected int ntvDelFilter(long lxCntx, long lxFpCntx) {
        return filters.remove(lxFpCntx) ? 0 : -1;
    }

    @Implementation
    protected void ntvCleanFilter(long lxCntx) {
        filters.clear();
    }

    @Implementation
    protected int ntvSetBitmap(long lxCntx, Bitmap bmp) {
        keep(bmp, null, 0, 0, null);
        return 0;
    }

    @Implementation
    protected int ntvSetColor(long lxCntx, int color) {
        keep(null, null, 0, 0, color);
        return 0;
    }

    @Implementation
    protected int ntvSetYuv420p(long lxCntx, byte[] dat, int w, int h) {
        keep(null, dat, w, h, null);
        return 0;
    }

    private void keep(Bitmap b, byte[] y, int w, int h, Integer c) {
        bitmap = b;
        yuv = y;
        yuvW = w;
        yuvH = h;
        color = c;
        framesSet++;
    }

    /** The kept frame scaled to w x h and handed to onSnapshotCbk as shot 0. */
    @Implementation
    protected void ntvSnapshot(long lxCntx, int index, int w, int h, String pd) {
        int[] px = null;
        if (w > 0 && h > 0 && (bitmap != null || yuv != null || color != null)) {
            px = new int[w * h];
            int[] src = null;
            int sw = 1;
            int sh = 1;
            if (bitmap != null) {
                sw = bitmap.getWidth();
                sh = bitmap.getHeight();
                src = new int[sw * sh];
                bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
            } else if (yuv != null) {
                sw = yuvW;
                sh = yuvH;
                src = yuvToArgb(yuv, sw, sh);
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = src == null ? color : src[(y * sh / h) * sw + x * sw / w];
                }
            }
        }
        // Shot index 0, type 0: the pixels as ARGB colours.
        ReflectionHelpers.callInstanceMethod(view, "onSnapshotCbk",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, w),
                ClassParameter.from(int.class, h), ClassParameter.from(int.class, 0),
                ClassParameter.from(int[].class, px), ClassParameter.from(String.class, pd));
    }

    private static int[] yuvToArgb(byte[] d, int w, int h) {
        int[] out = new int[w * h];
        int uOff = w * h;
        int vOff = uOff + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y / 2) * (w / 2) + x / 2;
                int yy = d[y * w + x] & 0xff;
                int u = (d[uOff + i] & 0xff) - 128;
                int v = (d[vOff + i] & 0xff) - 128;
                int r = clamp(yy + 1.402f * v);
                int g = clamp(yy - 0.344f * u - 0.714f * v);
                int b = clamp(yy + 1.772f * u);
                out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    @Implementation
    protected int ntvStartRec(long lxCntx, Surface Output, boolean bLowLatency) {
        recStartMs = SystemClock.uptimeMillis();
        return 0;
    }

    @Implementation
    protected int ntvStopRec(long lxCntx) {
        recStartMs = -1;
        return 0;
    }

    @Implementation
    protected long ntvRecTms(long lxCntx) {
        return recStartMs < 0 ? 0 : SystemClock.uptimeMillis() - recStartMs;
    }
}
