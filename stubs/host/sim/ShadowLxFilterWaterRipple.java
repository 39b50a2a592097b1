// Stand-in for lxFilterWaterRipple's natives (the renderer's water ripple filter, library
// lxEglView): a Robolectric shadow keeping the ripple's speed, density and amplitude.
package sim;

import com.briviLio.lxFilter.lxFilterWaterRipple;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(lxFilterWaterRipple.class)
public class ShadowLxFilterWaterRipple extends ShadowLxFilter {
    public float speed = 0;
    public float ripple = 0;
    public float amplitude = 0;

    @Implementation
    protected long ntvCreate() {
        return ShadowLxEglView.handles.incrementAndGet();
    }

    @Implementation
    protected float ntvGetSpeed(long lxCntx) {
        return speed;
    }

    @Implementation
    protected int ntvAddSpeed(long lxCntx, float s) {
        speed += s;
        return 0;
    }

    @Implementation
    protected float ntvGetRipple(long lxCntx) {
        return ripple;
    }

    @Implementation
    protected int ntvSetRipple(long lxCntx, float r) {
        ripple = r;
        return 0;
    }

    @Implementation
    protected float ntvGetAmplitude(long lxCntx) {
        return amplitude;
    }

    @Implementation
    protected int ntvSetAmplitude(long lxCntx, float a) {
        amplitude = a;
        return 0;
    }
}
