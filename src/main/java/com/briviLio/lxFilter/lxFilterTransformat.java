/*
 * Wraps a native transform filter that moves, scales, rotates and mirrors the image within its
 * frame. Each public setter forwards its arguments, with lxCntx, to a matching native call. The
 * plain setters take absolute values, while the Dx variants take changes, as their docs say. The
 * constructor creates the context and Destroy releases it and zeroes the handle, so the setters
 * are called between the two.
 */
package com.briviLio.lxFilter;

/**
 *<p>
 *六自由度变换的滤镜（位移，缩放，旋转，透视）
 */
public class lxFilterTransformat extends lxFilter {
    /**
     * setContentMode maps each constant to a native mode number: ScaleToFill 0, AspectFit 1,
     * AspectFill 2.
     */
    public enum ContentMode {ScaleToFill, AspectFit, AspectFill}

    /**
    *<p>
     *池子的起始点在图片框的位置
     */
    private native void ntvSetRoll(long lxCntx, float roll);

    /**
     *<p>
     *透视变换，池子进行偏移
     */
    private native void ntvSetPtMove(long lxCntx, float x, float y, float z);

    /**
     *<p>
     *透视变换，池子进行偏移Dx
     */
    private native void ntvSetPtMoveDx(long lxCntx, float dx, float dy, float dz);

    /**
     *<p>
     *透视变换，池子进行缩放
     */
    private native void ntvSetScale(long lxCntx, float scale);

    /**
     *<p>
     *透视变换，池子进行缩放Dx
     */
    private native void ntvSetScaleDx(long lxCntx, float dScale);

    /**
    *<p>
     *透视变换，池子进行旋转
     */
    private native void ntvSetRotate(long lxCntx, float rotate);

    /**
    *<p>
     *透视变换，池子进行旋转Dx
     */
    private native void ntvSetRotateDx(long lxCntx, float dRotate);

    /**
    *<p>
     *镜像
     */
    private native void ntvSetMirror(long lxCntx, boolean isX, boolean isY);
    private native void ntvTurnMirror(long lxCntx, boolean isX, boolean isY);


    /**
     *<p>
     *贴图变换，贴图框始终在池子的中心；
     */
    private native void ntvSetStMove(long lxCntx, float x, float y);

    /**
     *<p>
     *贴图变换，贴图框始终在池子的中心；
     */
    private native void ntvSetStMoveDx(long lxCntx, float dx, float dy);

    /**
     * 设置内容模式
     * @param Mode 0 拉伸到填充框  1 等比例缩放到目标框内部  2 等比例缩放到完全包含目标框
     */
    private native void ntvSetContentMode(long lxCntx, int Mode);
    /**
     * Returns the native context address, which the constructor stores in lxCntx.
     */
    private native long ntvCreate();
    private native void ntvDestroy(long lxCntx);


    //构造
    public lxFilterTransformat() {
        lxCntx = ntvCreate();
    }

    public void Destroy() {
        ntvDestroy(lxCntx);
        // The handle is cleared so that later calls pass 0 instead of the released address.
        lxCntx = 0;
    }


    /**
     * <p>
     *让池子中的视角转动    （单位：弧度）
     */
    public void setRoll(float roll) {
        // The angle is in radians, so a quarter turn is about 1.5708.
        ntvSetRoll(lxCntx, roll);
    }


    /**
     * <p>
     *让池子进行偏移
     */
    public void setPtMove(float x, float y, float z) {
        ntvSetPtMove(lxCntx, x, y, z);
    }

    /**
     * <p>
     * 让池子进行偏移 此方法传入的是一个偏移量
     */
    public void setPtMoveDx(float dx, float dy, float dz) {
        // Takes an offset amount, as the doc says; absolute placement goes through setPtMove
        // instead.
        ntvSetPtMoveDx(lxCntx, dx, dy, dz);
    }


    /**
     * <p>
     * 让池子进行缩放
     */
    public void setScale(float scale) {
        ntvSetScale(lxCntx, scale);
    }

    /**
     * <p>
     * 让池子进行缩放 此方法传入的是一个缩放量
     */
    public void setScaleDx(float dScale) {
        // Counterpart of setScale that takes a scale change instead of a target scale, like the
        // other Dx methods.
        ntvSetScaleDx(lxCntx, dScale);
    }

    /**
     * <p>
     * 让池子进行旋转
     */
    public void setRotate(float rotate) {
        ntvSetRotate(lxCntx, rotate);
    }

    /**
     * <p>
     * 让池子进行旋转 此方法传入的是一个旋转量
     */
    public void setRotateDx(float dRotate) {
        ntvSetRotateDx(lxCntx, dRotate);
    }

    /**
     * <p>
     * X,Y轴镜像
     */
    public void setMirror(boolean isX, boolean isY) {
        ntvSetMirror(lxCntx, isX, isY);
    }

    /**
     * <p>
     * X,Y轴 翻转
     */
    public void turnMirror(boolean isX, boolean isY) {
        ntvTurnMirror(lxCntx, isX, isY);
    }

    /**
     *<p>
     * 贴图进行偏移    （贴图框始终在池子的中心）
     */
    public void setStMove(float x, float y) {
        ntvSetStMove(lxCntx, x, y);
    }

    /**
     *<p>
     * 贴图进行偏移Dx    （贴图框始终在池子的中心）
     */
    public void setStMoveDx(float dx, float dy) {
        ntvSetStMoveDx(lxCntx, dx, dy);
    }

    /**
     * 设置内容模式 0 拉伸到填充框  1 等比例缩放到目标框内部  2 等比例缩放到完全包含目标框
     */
    public void setContentMode(ContentMode SM) {
        int mode;
        // ScaleToFill reaches the default branch and becomes 0, while AspectFill becomes 2.
        switch (SM) {
            case AspectFit:
                mode = 1;
                break;
            case AspectFill:
                mode = 2;
                break;
            default:
                mode = 0;
                break;
        }
        ntvSetContentMode(lxCntx, mode);
    }

    /**
     * 设置内容模式 0 拉伸到填充框  1 等比例缩放到目标框内部  2 等比例缩放到完全包含目标框
     */
    public void setContentMode(int SM) {
        // Forwards the int unchanged, so callers pass 0, 1 or 2 as listed above.
        ntvSetContentMode(lxCntx, SM);
    }
}
