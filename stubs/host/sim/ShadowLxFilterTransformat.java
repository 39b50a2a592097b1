// Stand-in for lxFilterTransformat's natives (the renderer's transform filter, library lxEglView):
// a Robolectric shadow giving each filter its handle. The filter has no getters, so its transform
// settings are not kept.
package sim;

import com.briviLio.lxFilter.lxFilterTransformat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(lxFilterTransformat.class)
public class ShadowLxFilterTransformat extends ShadowLxFilter {

    @Implementation
    protected long ntvCreate() {
        return ShadowLxEglView.handles.incrementAndGet();
    }
}
