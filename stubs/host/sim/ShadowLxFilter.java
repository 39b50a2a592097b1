// Stand-in for the natives of lxFilter, the base of the renderer's filters (library lxEglView): a
// Robolectric shadow keeping whether the filter is in use. The filter classes' own shadows extend it.
package sim;

import com.briviLio.lxFilter.lxFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(lxFilter.class)
public class ShadowLxFilter {
    public boolean use = true;

    @Implementation
    protected boolean ntvGetIsUse(long Cntx) {
        return use;
    }

    @Implementation
    protected void ntvSetIsUse(long Cntx, boolean enable) {
        use = enable;
    }
}
