/*
 * Base for the filter wrappers: the static block loads the lxEglView native library, and
 * subclasses keep their native context in lxCntx, which the enable flag is read and written
 * through.
 */
package com.briviLio.lxFilter;

/**
 * <p>
 * 滤镜对象的基类
 */
public class lxFilter {
    static {
        System.loadLibrary("lxEglView");
    }

    /*************************
     * <p>
     * 本地对象地址
     *************************/
    public long lxCntx = 0;

    /*************************
     * <p>
     * 本地函数
     *************************/
    private native boolean ntvGetIsUse(long Cntx);
    private native void ntvSetIsUse(long Cntx, boolean enable);

    /**
     * <p>
     * 是否使用此滤镜
     */
    public boolean getIsUse() {
        return ntvGetIsUse(lxCntx);
    }

    /**
     * <p>
     * 是否使用此滤镜
     */
    public void setIsUse(boolean enable) {
        ntvSetIsUse(lxCntx, enable);
    }
}
