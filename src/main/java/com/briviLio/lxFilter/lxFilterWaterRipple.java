/*
 * Wraps a native water-ripple filter. The constructor creates the context in lxCntx, the getters
 * and setters pass speed, density and amplitude through it, and Destroy releases it and zeroes the
 * handle.
 */
package com.briviLio.lxFilter;

/**
 * <p>
 * 水波纹滤镜
 */
public class lxFilterWaterRipple  extends lxFilter {

    /*************************
     * <p>
     * jni 函数
     *************************/

    private native long ntvCreate();
    private native void ntvDestroy(long lxCntx);

    private native float ntvGetSpeed(long lxCntx);
    /**
     * Speed has no setter: addSpeed hands an increment to the native side, which the doc describes
     * as a running total.
     */
    private native int ntvAddSpeed(long lxCntx, float speed);

    private native float ntvGetRipple(long lxCntx);
    private native int ntvSetRipple(long lxCntx, float ripple);

    private native float ntvGetAmplitude(long lxCntx);
    private native int ntvSetAmplitude(long lxCntx, float amplitude);

    public lxFilterWaterRipple(){
        lxCntx = ntvCreate();
    }

    public void Destroy() {
        ntvDestroy(lxCntx);
        // Clearing lxCntx keeps later calls from passing the released address.
        lxCntx = 0;
    }

    /**
     * <p>
     *  获取波纹转换速度
     */
    public float getSpeed(){
        return ntvGetSpeed(lxCntx);
    }

    /**
     * <p>
     *   添加转换速度
     * @param speed 一个累计值
     */
    public int addSpeed(float speed){
        // Returns the native status code unchanged, and the setters below do the same.
        return ntvAddSpeed(lxCntx, speed);
    }

    /**
     * <p>
     *   获取波纹密度
     */
    public float getRipple(){
        return ntvGetRipple(lxCntx);
    }

    /**
     * <p>
     *   设置波纹密度
     */
    public int setRipple(float ripple){
        return ntvSetRipple(lxCntx, ripple);
    }

    /**
     * <p>
     *   获取波纹的振幅
     */
    public float getAmplitude(){
        return ntvGetAmplitude(lxCntx);
    }

    /**
     * <p>
     *   设置波纹振幅
     */
    public int setAmplitude(float amplitude){
        return ntvSetAmplitude(lxCntx, amplitude);
    }
}
