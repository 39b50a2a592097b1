/*
 * Holds one process-wide lxPro and offers init. init sets the controller id, starts the uid list
 * with a single 0, installs the callback, connects, and then logs the native version details.
 */
package com.briviLio;

import android.util.Log;

/**
 * <p> 全局都使用这个代理接口
 */
public class lxMPro {
    private static final String TAG = "lxMPro";
    /**
     * Created once, when the class loads.
     */
    static  private final lxPro mPro = new lxPro(TAG);


    /**
     * <p>
     * 返回全局运行的主控接口代理
     */
    public static lxPro getInstance() {
        return mPro;
    }

    /**
     * <p>初始化系统
     * @param id    主控的id
     * @param ConnMode  连接方式
     * @param cbk      回调
     */
    public static void init(int id, int ConnMode, lxPro.Callback cbk) {
        lxPro pro = mPro;
        pro.SetMid(id);

        int[] uids = {0};
        pro.UidsInit(uids);
        pro.Interface = cbk;
        pro.Connect(ConnMode);

        Log.w(TAG, "onCreate: " + pro.ntvVersion() + "  " + pro.ntvUserMsg() + "  " + pro.ntvBuildDate());

    }
}
