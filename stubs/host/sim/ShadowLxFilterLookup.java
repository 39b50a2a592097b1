// Stand-in for lxFilterLookup's natives (the renderer's colour lookup filter, library lxEglView): a
// Robolectric shadow keeping the lookup image and its degree.
package sim;

import android.graphics.Bitmap;

import com.briviLio.lxFilter.lxFilterLookup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(lxFilterLookup.class)
public class ShadowLxFilterLookup extends ShadowLxFilter {
    public Bitmap bitmap = null;
    public float vl = 1;

    @Implementation
    protected long ntvCreate(Bitmap bmp) {
        bitmap = bmp;
        return ShadowLxEglView.handles.incrementAndGet();
    }

    @Implementation
    protected void ntvDestroy(long lxCntx) {
        bitmap = null;
    }

    @Implementation
    protected float ntvGetVl(long lxCntx) {
        return vl;
    }

    @Implementation
    protected int ntvSetVl(long lxCntx, float v) {
        vl = v;
        return 0;
    }

    @Implementation
    protected int ntvSetBitmap(long lxCntx, Bitmap bmp) {
        bitmap = bmp;
        return 0;
    }
}
