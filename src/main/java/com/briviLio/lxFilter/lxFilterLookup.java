/*
 * Wraps a native lookup-table filter. A constructor creates the native context from an optional
 * bitmap, the setters pass the strength and the table image through lxCntx, and Destroy frees the
 * context.
 */
package com.briviLio.lxFilter;

import android.graphics.Bitmap;

public class lxFilterLookup extends lxFilter {
    /*************************
     * <p>
     * 本地函数
     *************************/
    private native float ntvGetVl(long lxCntx);
    private native int  ntvSetVl(long lxCntx, float vl);

    private native long ntvCreate(Bitmap bitmap);
    private native void ntvDestroy(long lxCntx);
    private native int  ntvSetBitmap(long lxCntx, Bitmap _bitmap);

    public lxFilterLookup(){
        // Creates the context without a table image; setBitmap can supply one later.
        lxCntx = ntvCreate(null);
    }
    public lxFilterLookup(Bitmap _bitmap){
        lxCntx = ntvCreate(_bitmap);
    }

    /**
     * 释放
     */
    public  void Destroy(){
        ntvDestroy(lxCntx);
        // Zeroing the handle after the release keeps lxCntx from holding a freed native address.
        lxCntx = 0;
    }

    /**
     * <p>
     * 色彩查找表的程度
     */
    public float getVl(){
        return ntvGetVl(lxCntx);
    }

    /**
     * <p>
     * 设置色彩查找表的程度
     */
    public int setVl(float vl){
        return ntvSetVl(lxCntx, vl);
    }

    /**
     * <p>
     * 设置查找表图像
     */
    public int setBitmap(Bitmap _bitmap) {
        return ntvSetBitmap(lxCntx, _bitmap);
    }
}
