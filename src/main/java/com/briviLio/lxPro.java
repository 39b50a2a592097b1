/*
 * Wraps one native device context: the constructor creates it and stores its handle in lgCntx, and
 * nearly every instance method passes that handle to a matching native call, returning the native
 * result code unchanged. JSON key names and configuration ids are also fetched from native statics
 * and exposed through the nested key classes. Events from the native layer enter through the
 * private lg...Cbk methods, which are posted to a Handler and delivered on that Handler's Looper
 * thread to the Callback stored in Interface. UpdateFw sends a firmware file in 4096-byte packets
 * on a worker thread, waiting after each packet for lgUpdateFwCbk to set the shared isRecvAck
 * flag. A caller constructs the object on a Looper thread, sets Interface, connects, and calls
 * Destroy last.
 */
package com.briviLio;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class lxPro {
    public static final String TAG = "lxPro";

    //连接状态
    public static final int eCntSteCntDis = 0;
    /**
     * Connection-state codes 0 to 5; mState starts at -1, outside this range, so the first state
     * reported to lgCntStateCbk is always forwarded.
     */
    public static final int eCntSteCntIng = 1;
    public static final int eCntSteCntEd = 2;
    public static final int eCntSteCekIng = 3;
    public static final int eCntSteCekErr = 4;
    public static final int eCntSteCekEd = 5;

    /**
     * Receiver for every event that MyHandler dispatches; it is read again for each message, so it
     * can be replaced at any time, and while it is null events are dropped without error.
     */
    public Callback Interface = null;

    public int CntCycleMs = 500;////设备连接周期
    public int CntTimeMs = 500;////设备连接超时

    public int RecvOutTms = 4000;

    public int ListCount = 0;//音视频列表缓存长度
    public int DecodeType = 1;

    public int APVolume = 100;    //播放音量
    public int ACVolume = 100;    //采集音量

    public int AStCapture = 0;
    public int AStRecType = 2;

    public int AutoPower = 1;

    public String DisCntInFo = null;//断开连接信息
    public final lgHwInFo mHwInFo = new lgHwInFo();
    /**
     * Native handle returned by ntvCreate in the constructor and passed as the first argument to
     * every native instance method; no Java code here changes it afterwards.
     */
    private long lgCntx = 0;
    /**
     * Time of the previous download-state callback in milliseconds, with 0 meaning none has
     * arrived yet; only lgDlStateCbk reads and writes it.
     */
    private long lastDlStateMs = 0;

    /**
     * Latest frame given to lgStreamCbk, set on the calling thread before the null check, so a
     * null frame clears it even though nothing is posted.
     */
    public lgFrameInFo curFrameInFo = null;

    /**
     * Last connection state forwarded to the handler, used to drop repeated reports of the same
     * state.
     */
    int mState = -1;
    /**
     * Built during field initialization, so the default Handler constructor binds it to the Looper
     * of the thread creating this object; constructing on a thread without a Looper throws, and
     * all Callback methods run on that Looper's thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    public native String ntvBuildDate();

    public native String ntvUserMsg();

    public native String ntvVersion();

    //获取System.currentTimeMillis();
    public native static long SystemTimeMs();

    private native static String ntvkeyStCurRltIdx();

    private native static String ntvkeyStGop();

    private native static String ntvkeyStBrightness();

    private native static String ntvkeyStContrasts();

    private native static String ntvkeyStSaturation();

    private native static String ntvkeyStSharpness();

    private native static String ntvkeyStFps();

    private native static String ntvkeyStBps();

    private native static String ntvkeyStMirror();

    /**
     * Shared JSON key names; each call asks the native layer again through the package-level
     * getters, and nothing is cached.
     */
    public static class lxCmd {
        public static String keyCmd() {
            return lxPro.getKeyCmd();
        }

        public static String keyKey() {
            return lxPro.getKeyKey();
        }

        public static String keyMsg() {
            return lxPro.getKeyMsg();
        }

        public static String keyReturn() {
            return lxPro.getKeyReturn();
        }

        public static String keyValue() {
            return lxPro.getKeyValue();
        }
    }

    private native static String ntvkeyCmd();

    private native static String ntvkeyKey();

    private native static String ntvkeyMsg();

    private native static String ntvkeyReturn();

    private native static String ntvkeyValue();

    /**
     * Stream settings keys; because it extends lxCmd, the common keys such as keyCmd are also
     * reachable through this class name, and getKId supplies its configuration id from the native
     * layer.
     */
    public static class lgStrSet extends lxCmd {
        public static int getKId() {
            return lxPro.getStCfgId();
        }

        public static String keyCurRltIdx() {
            return lxPro.getKeyStCurRltIdx();
        }

        public static String keyGop() {
            return lxPro.getKeyStGop();
        }

        public static String keyBrightness() {
            return lxPro.getKeyStBrightness();
        }

        public static String keyContrasts() {
            return lxPro.getKeyStContrasts();
        }

        public static String keySaturation() {
            return lxPro.getKeyStSaturation();
        }

        public static String keySharpness() {
            return lxPro.getKeyStSharpness();
        }

        public static String keyFps() {
            return lxPro.getKeyStFps();
        }

        public static String keyBps() {
            return lxPro.getKeyStBps();
        }

        public static String keyMirror() {
            return lxPro.getKeyStMirror();
        }
    }

    private native static int ntvStCfgId();

    private native static String ntvkeyDevCbkPic();

    private native static String ntvkeyDevCbkRec();

    /**
     * Keys for device callback items; unlike the other key groups it does not extend lxCmd, so the
     * common keys are not reachable through it.
     */
    public static class lgDevCbk {
        public static int getKId() {
            return lxPro.getDevCbkId();
        }

        public static String keyDevCbkPic() {
            return lxPro.getKeyDevCbkPic();
        }

        public static String keyDevCbkRec() {
            return lxPro.getKeyDevCbkRec();
        }
    }

    private native static int ntvDevCbkId();

    private native static int ntvSerialCfgId();

    /**
     * Serial port keys; lgCfgCbk uses these four names to log serial settings when the
     * configuration id is 0.
     */
    public static class lgSerialPort extends lxCmd {
        public static int getKId() {
            return lxPro.getSerialCfgId();
        }

        public static String keyBaudrate() {
            return lxPro.getKeySpBaudrate();
        }

        public static String keyDataBit() {
            return lxPro.getKeySpDataBit();
        }

        public static String keyParity() {
            return lxPro.getKeySpParity();
        }

        public static String keyStop() {
            return lxPro.getKeySpStop();
        }
    }

    private native static String ntvkeySpBaudrate();

    private native static String ntvkeySpDataBit();

    private native static String ntvkeySpStop();

    private native static String ntvkeySpParity();

    private native static String ntvkeySdFCover();

    private native static String ntvkeySdImgFmt();

    private native static String ntvkeySdRecFmt();

    private native static String ntvkeySdRecTime();

    /**
     * SD card keys; this group has no getKId of its own.
     */
    public static class lgSdCarCfg extends lxCmd {
        public static String keyFCover() {
            return lxPro.getKeySdFCover();
        }

        public static String keyImgFmt() {
            return lxPro.getKeySdImgFmt();
        }

        public static String keyRecFmt() {
            return lxPro.getKeySdRecFmt();
        }

        public static String keyRecTime() {
            return lxPro.getKeySdRecTime();
        }
    }

    private native static String ntvkeyWiFiApSsid();

    private native static String ntvkeyWiFiApPwd();

    private native static String ntvkeyWiFiStSsid();

    private native static String ntvkeyWiFiStPwd();

    private native static String ntvkeyWiFiChannel();

    private native static String ntvkeyWiFiMode();

    private native static String ntvkeyWiFiPower();

    public static class lgWiFi extends lxCmd {
        /**
         * Unlike the other key groups, the id here is the constant -1 and is not obtained from the
         * native layer.
         */
        public static int getKId() {
            return -1;
        }

        public static String keyApSsid() {
            return lxPro.getKeyWiFiApSsid();
        }

        public static String keyApPwd() {
            return lxPro.getKeyWiFiApPwd();
        }

        public static String keyStSsid() {
            return lxPro.getKeyWiFiStSsid();
        }

        public static String keyStPwd() {
            return lxPro.getKeyWiFiStPwd();
        }

        public static String keyChannel() {
            return lxPro.getKeyWiFiChannel();
        }

        public static String keyMode() {
            return lxPro.getKeyWiFiMode();
        }

        public static String keyPower() {
            return lxPro.getKeyWiFiPower();
        }
    }

    /**
     * These paths are computed once when the class initializes, from the external storage root;
     * only the two local paths are passed to FileUtil.createDir by the constructor.
     */
    public static final String LcPicPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Syubea/LcPic/";
    public static final String LcRecPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Syubea/LcRec/";
    public static final String SdPicPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Syubea/SdPic/";
    public static final String SdRecPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Syubea/SdRec/";
    public static final String FwPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Syubea/Fw/";

    static {
        // Runs when the class first initializes, before any native method here can be called;
        // lxffmpeg is loaded before lxPro, and a failed load throws UnsatisfiedLinkError, leaving
        // the class unusable.
        System.loadLibrary("lxffmpeg");
        System.loadLibrary("lxPro");
    }

    /**
     * The package-level getters below each forward to one native key lookup and are what the
     * nested key classes call.
     */
    static String getKeyStGop() {
        return ntvkeyStGop();
    }

    static String getKeyStMirror() {
        return ntvkeyStMirror();
    }

    static String getKeyStSaturation() {
        return ntvkeyStSaturation();
    }

    static String getKeyStSharpness() {
        return ntvkeyStSharpness();
    }

    static String getKeyValue() {
        return ntvkeyValue();
    }

    static String getKeyWiFiApPwd() {
        return ntvkeyWiFiApPwd();
    }

    static String getKeyWiFiApSsid() {
        return ntvkeyWiFiApSsid();
    }

    static String getKeyWiFiChannel() {
        return ntvkeyWiFiChannel();
    }

    static String getKeyWiFiMode() {
        return ntvkeyWiFiMode();
    }

    static String getKeyWiFiPower() {
        return ntvkeyWiFiPower();
    }

    static String getKeyWiFiStPwd() {
        return ntvkeyWiFiStPwd();
    }

    static String getKeyWiFiStSsid() {
        return ntvkeyWiFiStSsid();
    }

    static int getDevCbkId() {
        return ntvDevCbkId();
    }

    static int getSerialCfgId() {
        return ntvSerialCfgId();
    }

    static int getStCfgId() {
        return ntvStCfgId();
    }

    static String getKeyCmd() {
        return ntvkeyCmd();
    }

    static String getKeyDevCbkPic() {
        return ntvkeyDevCbkPic();
    }

    static String getKeyDevCbkRec() {
        return ntvkeyDevCbkRec();
    }

    static String getKeyKey() {
        return ntvkeyKey();
    }

    static String getKeyMsg() {
        return ntvkeyMsg();
    }

    static String getKeyReturn() {
        return ntvkeyReturn();
    }

    static String getKeySdFCover() {
        return ntvkeySdFCover();
    }

    static String getKeySdImgFmt() {
        return ntvkeySdImgFmt();
    }

    static String getKeySdRecFmt() {
        return ntvkeySdRecFmt();
    }

    static String getKeySdRecTime() {
        return ntvkeySdRecTime();
    }

    static String getKeySpBaudrate() {
        return ntvkeySpBaudrate();
    }

    static String getKeySpDataBit() {
        return ntvkeySpDataBit();
    }

    static String getKeySpParity() {
        return ntvkeySpParity();
    }

    static String getKeySpStop() {
        return ntvkeySpStop();
    }

    static String getKeyStBps() {
        return ntvkeyStBps();
    }

    static String getKeyStBrightness() {
        return ntvkeyStBrightness();
    }

    static String getKeyStContrasts() {
        return ntvkeyStContrasts();
    }

    static String getKeyStCurRltIdx() {
        return ntvkeyStCurRltIdx();
    }

    static String getKeyStFps() {
        return ntvkeyStFps();
    }

    private native long ntvCreate(String prm);

    /**
     * The two local media directories are requested before the native context is created from prm,
     * and the resulting handle is kept for the life of the object.
     */
    public lxPro(String prm) {
        FileUtil.createDir(LcPicPath);
        FileUtil.createDir(LcRecPath);
        lgCntx = ntvCreate(prm);
    }

    private native int ntvDestroy(long u64);

    /**
     * Releases the native context and returns the native result; it should be the last call made
     * on this object.
     */
    public int Destroy() {
        return ntvDestroy(this.lgCntx);
    }

    private native static String ntvGetEidInFo(int Eid);

    /**
     * Formats the code as eight hex digits plus the native description: Eid 0 gives "0x00000000:"
     * followed by the text, and -1 gives "0xffffffff:" followed by the text, because %x prints a
     * negative int in two's complement.
     */
    public static String GetEidInFo(int Eid) {
        return String.format(Locale.ENGLISH, "0x%08x:%s", Eid, ntvGetEidInFo(Eid));
    }

    private native int ntvConnectInt(long u64, int Id);

    private native int ntvConnectStr(long u64, String str);

    private native int ntvConnectStr1(long u64, String str, char sp);

    /**
     * Three Connect overloads choose the native entry point by argument type: an int id, a string,
     * or a string plus a separator character passed through unchanged.
     */
    public int Connect(int Id) {
        return ntvConnectInt(this.lgCntx, Id);
    }

    public int Connect(String str) {
        return ntvConnectStr(this.lgCntx, str);
    }

    public int Connect(String str, char sp) {
        return ntvConnectStr1(this.lgCntx, str, sp);
    }

    /**
     * Builds a four-field JSON object, serializes it, parses the text back and logs each field;
     * "xdn" is never put, so that check always takes the else branch and logs the "not present"
     * text.
     */
    public void C2JavaByMap() {
        JSONObject pkg_json = new JSONObject();
        try {
            pkg_json.put("xxh", "xxh1");
            pkg_json.put("xxg", 123);
            pkg_json.put("xxs", 12.2);
            pkg_json.put("xxn", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String json = pkg_json.toString();
        Log.i(TAG, "json2StrByMap: " + json);
        try {
            JSONObject p_json = new JSONObject(json);

            if (p_json.has("xxh")) {
                Log.w(TAG, "xxh:" + p_json.getString("xxh"));
            }

            if (p_json.has("xxg")) {
                Log.w(TAG, "xxg:" + p_json.getInt("xxg"));
            }
            if (p_json.has("xxs")) {
                Log.w(TAG, "xxs:" + p_json.getDouble("xxs"));
            }
            if (p_json.has("xxn")) {
                Log.w(TAG, "xxn:" + p_json.getString("xxn"));
            }
            if (p_json.has("xdn")) {
                Log.w(TAG, "xdn:" + p_json.getString("xdn"));
            } else {
                Log.w(TAG, "xdn:" + "没有");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private native int ntvDataForward(long u64, byte[] buf, int bufLen);

    private native int ntvReConnect(long u64);

    private native int ntvDisConnect(long u64);

    public int ReConnect() {
        return ntvReConnect(this.lgCntx);
    }

    public int DisConnect() {
        return ntvDisConnect(this.lgCntx);
    }

    /**
     * bufLen is passed separately from buf, so a caller can forward only the first part of a
     * larger array.
     */
    public int DataForward(byte[] buf, int bufLen) {
        return ntvDataForward(this.lgCntx, buf, bufLen);
    }

    private native int ntvCntState(long u64);

    private native int ntvStState(long u64);

    private native int ntvStRecvBps(long u64);

    ////同步读取状态
    public int CntState() {
        // Polls the native state directly, whereas the onCntStateCbk path reports only changes.
        return ntvCntState(this.lgCntx);
    }

    public int StState() {
        return ntvStState(this.lgCntx);
    }

    public int StRecvBps() {
        return ntvStRecvBps(this.lgCntx);
    }

    private native int ntvVideoRecvFps(long u64);

    public int VideoRecvFps() {
        return ntvVideoRecvFps(this.lgCntx);
    }

    private native int ntvVideoPlayFps(long u64);

    public int VideoPlayFps() {
        return ntvVideoPlayFps(this.lgCntx);
    }

    private native int ntvVStListCount(long u64);

    public int VStListCount() {
        return ntvVStListCount(this.lgCntx);
    }

    private native int ntvAStListCount(long u64);

    public int AStListCount() {
        return ntvAStListCount(this.lgCntx);
    }

    private native int ntvForceIDRCount(long u64);

    public int ForceIDRCount() {
        return ntvForceIDRCount(this.lgCntx);
    }

    private native int ntvBadFrameCount(long u64);

    public int BadFrameCount() {
        return ntvBadFrameCount(this.lgCntx);
    }

    private native int ntvGetCfg(long u64, int kid);

    private native int ntvSetCfg(long u64, String jsonStr);

    public int GetCfg(int kid) {
        return ntvGetCfg(this.lgCntx, kid);
    }

    /**
     * The JSON text is passed to the native layer as given; this class does not check or parse it.
     */
    public int SetCfg(String jsonStr) {
        return ntvSetCfg(this.lgCntx, jsonStr);
    }

    private native int ntvDevReboot(long u64);

    private native int ntvDevShutdown(long u64);

    private native int ntvDevReset(long u64);

    private native int ntvDevCtlRoot(long u64, boolean enable);

    public int DevReboot() {
        return ntvDevReboot(this.lgCntx);
    }

    public int DevShutdown() {
        return ntvDevShutdown(this.lgCntx);
    }

    public int DevReset() {
        return ntvDevReset(this.lgCntx);
    }

    public int DevCtlRoot(boolean enable) {
        return ntvDevCtlRoot(this.lgCntx, enable);
    }

    private native int ntvRecModel(long u64);

    private native int ntvRecStart(long u64, boolean withAdo, String recPath);

    private native int ntvRecSpsPps(long u64, byte[] sps, byte[] pps);

    private native int ntvRecH264(long u64, byte[] buf, long pts, int recSize);

    private native int ntvRecStop(long u64);

    private native int ntvRecState(long u64);

    private native int ntvPlayState(long u64);

    private native long ntvRecTimes(long u64);

    public int RecMode() {
        return ntvRecModel(this.lgCntx);
    }

    public int RecStart(boolean withAdo, String recPath) {
        return ntvRecStart(this.lgCntx, withAdo, recPath);
    }

    public int RecSpsPps(byte[] sps, byte[] pps) {
        return ntvRecSpsPps(this.lgCntx, sps, pps);
    }

    /**
     * pts and recSize are forwarded unchanged with the buffer.
     */
    public int RecH264(byte[] buf, long pts, int recSize) {
        return ntvRecH264(this.lgCntx, buf, pts, recSize);
    }

    public int RecStop() {
        return ntvRecStop(this.lgCntx);
    }

    public int RecState() {
        return ntvRecState(this.lgCntx);
    }

    public int PlayState() {
        return ntvPlayState(this.lgCntx);
    }

    public long RecTimes() {
        return ntvRecTimes(this.lgCntx);
    }

    private native int ntvSetACpt(long u64, boolean closeCpt);

    private native int ntvSetCptEmpty(long u64, boolean closeEmpty);

    public int setACpt(boolean closeCpt) {
        return ntvSetACpt(this.lgCntx, closeCpt);
    }

    public int setCptEmpty(boolean closeEmpty) {
        return ntvSetCptEmpty(this.lgCntx, closeEmpty);
    }

    private native int ntvSetMid(long u64, int mode);

    public int SetMid(int mode) {
        return ntvSetMid(this.lgCntx, mode);
    }

    private native int ntvAppCtrlSt(long u64);

    private native int ntvDevCtrlSt(long u64);

    public int AppCtrlSt() {
        return ntvAppCtrlSt(this.lgCntx);
    }

    public int DevCtrlSt() {
        return ntvDevCtrlSt(this.lgCntx);
    }

    private native int ntvStPlay(long u64, int recType);

    public int StPlay(int recType) {
        return ntvStPlay(this.lgCntx, recType);
    }

    private native int ntvStStop(long u64);

    public int StStop() {
        return ntvStStop(this.lgCntx);
    }

    private native int ntvCapture(long u64, int recType, int Index, String path);

    public int Capture(int recType, int Index, String path) {
        return ntvCapture(this.lgCntx, recType, Index, path);
    }

    private native int ntvSlRecStart(long u64, int recType, int iIdx, boolean RecAdo, String recPath,
                                     int iTime);

    public int SlRecStart(int recType, int iIdx, boolean RecAdo, String recPath, int iTime) {
        return ntvSlRecStart(this.lgCntx, recType, iIdx, RecAdo, recPath, iTime);
    }

    private native int ntvUidsInit(long u64, int[] AuIds);

    public int UidsInit(int[] AuIds) {
        return ntvUidsInit(this.lgCntx, AuIds);
    }

    private native int ntvStartUpdateFw(long u64, String path);

    private native int ntvUpDataFw(long u64, byte[] buf, int bufLen, int PktCount, int PktIndex);

    private native void ntvStopUpdateFw(long u64);

    public int StartUpdateFw(String path) {
        return ntvStartUpdateFw(this.lgCntx, path);
    }

    public int UpDataFw(byte[] buf, int bufLen, int PktCount, int PktIndex) {
        return ntvUpDataFw(this.lgCntx, buf, bufLen, PktCount, PktIndex);
    }

    public void StopUpdateFw() {
        ntvStopUpdateFw(this.lgCntx);
    }

    //停止SD卡操作
    private native int ntvSdDlStop(long u64);

    //下载 SD卡文件已入队列
    private native int ntvSdDlStart(long u64, int type, String SrcCachName, String DstPath);

    //删除SD卡文件
    private native int ntvSdFileDel(long u64, int Type, String Name);

    private native int ntvGetSdDir(long u64, int type);

    //格式化SD卡
    private native int ntvSdFormat(long u64);

    private native int ntvSdRecode(long u64, boolean recAdo);

    private native int ntvSdCapture(long u64, int index);


    private native int ntvSdVodStart(long u64, String filePath);

    private native int ntvSdVodPause(long u64, boolean pause);

    private native int ntvSdVodSeek(long u64, long DstUs);

    private native int ntvSdVodStop(long u64);

    public int SdDlStop() {
        return ntvSdDlStop(this.lgCntx);
    }

    public int SdDlStart(int type, String SrcCachName, String DstPath) {
        return ntvSdDlStart(this.lgCntx, type, SrcCachName, DstPath);
    }

    public int SdFileDel(int Type, String Name) {
        return ntvSdFileDel(this.lgCntx, Type, Name);
    }

    public int GetSdDir(int type) {
        return ntvGetSdDir(this.lgCntx, type);
    }

    public int SdFormat() {
        return ntvSdFormat(this.lgCntx);
    }

    public int SdRecode(boolean recAdo) {
        return ntvSdRecode(this.lgCntx, recAdo);
    }

    public int SdCapture(int index) {
        return ntvSdCapture(this.lgCntx, index);
    }

    public int SdVodStart(String filePath) {
        return ntvSdVodStart(this.lgCntx, filePath);
    }

    public int SdVodPause(boolean pause) {
        return ntvSdVodPause(this.lgCntx, pause);
    }

    public int SdVodSeek(long DstUs) {
        return ntvSdVodSeek(this.lgCntx, DstUs);
    }

    public int SdVodStop() {
        return ntvSdVodStop(this.lgCntx);
    }

    public int UpdateFw(Context context, String FilePath, long TimeOutMs, UpdateFwCbk cbk) {
        // Return codes: -1 for a null context or empty path, 0 for a directory with nothing sent,
        // -2 for a missing file, and otherwise 0 once the worker thread starts; results after that
        // arrive only through cbk.
        if (context == null || TextUtils.isEmpty(FilePath)) {
            return -1;
        }
        // Stored so that lgUpdateFwCbk reports the device's answers to the same receiver that the
        // worker thread uses.
        mUpdateFwCbk = cbk;
        // Timeouts below one second are raised to 1000 ms; for example 200 becomes 1000, while
        // 5000 stays 5000.
        if (TimeOutMs < 1000)
            TimeOutMs = 1000;
        final long mTimeOutMs = TimeOutMs;
        final String filePath = FilePath;
        Log.d(TAG, "filePath: " + filePath);
        final File nFile = new File(filePath);
        if (nFile.isDirectory()) {
            return 0;
        }
        if (!nFile.exists()) {
            return -2;
        }
        final UpdateFwCbk mCbk = cbk;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start_time = System.currentTimeMillis();
                    long fileSize = nFile.length();
                    // Packet count rounds up: a 10000-byte file gives 10000 / 4096 = 2.44, which
                    // becomes 3 packets, and an empty file gives 0.
                    int PktCount = (int) Math.ceil(1.0f * fileSize / 4096);
                    Log.i(TAG, "升级包大小:" + fileSize + "/" + 4096 + "字节   0/" + PktCount + "包");
                    // The flag starts true so the first packet goes out immediately without
                    // waiting for an answer.
                    isRecvAck = true;
                    UpdateTimeOutMs = 0;
                    FileInputStream inputStream = new FileInputStream(filePath);
                    byte[] buf = new byte[4096];
                    int Count = 0;
                    long sentLen = 0;
                    // 每个包发送后等待设备应答，超时则放弃
                    while (true) {
                        try {
                            // Polls every 2 ms; an interrupt is swallowed and the loop keeps
                            // running.
                            Thread.sleep(2);
                        } catch (Exception e) {
                        }
                        long cur = System.currentTimeMillis();
                        if (isRecvAck) {
                            // The flag is cleared and the timeout window restarted before sending,
                            // so the next packet waits for the next lgUpdateFwCbk.
                            isRecvAck = false;
                            UpdateTimeOutMs = cur;
                            // The last read may return fewer than 4096 bytes; after the last
                            // packet is answered, the read returns -1 and the loop ends, with no
                            // separate completion state beyond progress reaching 1.0.
                            int readCount = inputStream.read(buf);
                            if (readCount < 0) {
                                break;
                            }
                            // Count is pre-incremented, so packet indices run from 1 to PktCount.
                            int ret = UpDataFw(buf, readCount, PktCount, ++Count);
                            Log.d(TAG, String.format(Locale.ENGLISH, "readLen:%-5d  Count:%5d/%-5d  ret:%s",
                                    readCount, Count, PktCount, GetEidInFo(ret)));
                            // A negative native result reports state -1 and stops the upload.
                            if (ret < 0) {
                                mCbk.onUpdateFwCbk(lxPro.this, -1, 0.0f);// 0-1为进度  0和完成
                                break;
                            }
                            sentLen += readCount;
                            // Progress is the share of bytes sent: for 10000 bytes the reports are
                            // 0.4096, 0.8192 and then 1.0, and fileSize cannot be 0 here because
                            // an empty file ends at the first read.
                            mCbk.onUpdateFwCbk(lxPro.this, 0, 1.0f * sentLen / fileSize);// 0-1为进度  0和完成

                        } else if (cur - UpdateTimeOutMs > mTimeOutMs) {
                            mCbk.onUpdateFwCbk(lxPro.this, -2, 0.0f);// 0-1为进度  0和完成
                            break;
                        }
                    }
                    inputStream.close();
                    Log.i(TAG, "升级结束: " + (System.currentTimeMillis() - start_time) + "ms   " + filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "升级失败(估计文件名错误): " + filePath);
                    mCbk.onUpdateFwCbk(lxPro.this, -3, 0.0f);// 0-1为进度  0和完成
                }
            }
        }).start();
        return 0;
    }

    /**
     * Receiver for firmware update events; each UpdateFw call replaces it with that call's cbk.
     */
    public UpdateFwCbk mUpdateFwCbk = null;
    /**
     * Written by lgUpdateFwCbk and polled by the upload thread; volatile makes each write visible
     * to the polling loop.
     */
    private volatile boolean isRecvAck = true;
    /**
     * Time of the last packet send, read and written only on the upload thread to measure the
     * answer timeout.
     */
    private long UpdateTimeOutMs = 0;

    /**
     * Holds this object only weakly, so queued messages do not keep it alive; once it has been
     * collected, handleMessage drops the remaining messages.
     */
    private static class MyHandler extends Handler {
        private static final String BundleBufKey = "lxBuf[]";
        /**
         * Message codes 10 to 17, each matched in handleMessage to one Callback method.
         */
        private static final int elgCntState = 10;//连接状态回调
        private static final int elgStream = 11;
        private static final int elgCfg = 12;//设置或获取参数
        private static final int elgDevInFo = 13;
        private static final int elgFileList = 14;//SD卡文件列表
        private static final int elgDlState = 15;//SD卡下载操作状态发生改变回调

        private static final int elgHwInFo = 16;
        private static final int elgSrlData = 17;

        private WeakReference<lxPro> mPro = null;

        private MyHandler(lxPro pro) {
            mPro = new WeakReference<lxPro>(pro);
        }

        /**
         * Every caller here passes null for bytes, so each event payload travels in obj and its
         * integers in arg1 and arg2.
         */
        public void lxSendMessage(int what, int arg1, int arg2, Object obj, byte[] bytes) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            if (bytes != null && bytes.length > 0) {
                Bundle data = new Bundle();
                data.putByteArray(BundleBufKey, bytes);
                msg.setData(data);
            }
            msg.setData(new Bundle());
            // Queues the message for the handler's Looper thread, so the Callback runs there
            // rather than on the thread that reported the event.
            this.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Events arriving after this object has been collected are ignored.
            lxPro pro = mPro.get();
            if (pro == null) {
                return;
            }
            if (msg != null) {
                Bundle data = msg.getData();
                byte[] buf = null;
                if (data != null) {
                    buf = data.getByteArray(BundleBufKey);
                }

                // obj is cast according to what, so each code must be posted with the matching
                // payload type or the cast throws; codes not listed here are ignored.
                switch (msg.what) {
                    case elgCntState://连接状态回调
                        if (pro.Interface != null) {
                            pro.Interface.onCntStateCbk(pro, msg.arg1);
                        }
                        break;
                    case elgStream://视频流回调
                        if (pro.Interface != null) {
                            pro.Interface.onStreamCbk(pro, (lgFrameInFo) msg.obj);
                        }
                        break;
                    case elgCfg://设置或获取参数
                        if (pro.Interface != null) {
                            pro.Interface.onCfgCbk(pro, msg.arg1, (String) msg.obj);
                        }
                        break;

                    case elgDevInFo:
                        if (pro.Interface != null) {
                            pro.Interface.onDevInFoCbk(pro, (lgDevInFo) msg.obj);
                        }
                        break;
                    case elgFileList:
                        if (pro.Interface != null) {
                            pro.Interface.onFileListCbk(pro, msg.arg1, msg.arg2, (lgFileItem[]) msg.obj);
                        }
                        break;
                    case elgDlState:
                        if (pro.Interface != null) {
                            pro.Interface.onDlStateCbk(pro, msg.arg1, (lgDlState) msg.obj);
                        }
                        break;
                    case elgHwInFo:
                        if (pro.Interface != null) {
                            pro.Interface.onHwInFoCbk(pro, (lgHwInFo) msg.obj);
                        }
                        break;
                    case elgSrlData:
                        if (pro.Interface != null) {
                            pro.Interface.onSrlDataCbk(pro, (byte[]) msg.obj);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Every method of this interface is called from MyHandler.handleMessage on the Looper thread
     * that created this object.
     */
    public interface Callback {
        void onCntStateCbk(lxPro pro, int State);   //连接状态回调

        void onStreamCbk(lxPro pro, lgFrameInFo frameInFo);     //视频流回调

        void onCfgCbk(lxPro pro, int iKId, String jsonStr);//设置或获取参数

        void onDevInFoCbk(lxPro pro, lgDevInFo InFo);//设备状态信息发生改变回调

        //SD卡文件列表
        void onFileListCbk(lxPro pro, int error, int pktType, lgFileItem[] fileList);

        void onDlStateCbk(lxPro pro, int error, lgDlState dlState);//SD卡下载操作状态发生改变回调

        void onHwInFoCbk(lxPro pro, lgHwInFo InFo);

        void onSrlDataCbk(lxPro pro, byte[] Data);
    }

    /**
     * State values are 0 with progress from 0 to 1, or -1, -2 or -3 from the upload thread, plus
     * whatever Eid values lgUpdateFwCbk passes on unchanged.
     */
    public interface UpdateFwCbk {
        void onUpdateFwCbk(lxPro pro, int state, float progress);// 0-1为进度  0和完成
    }

    //--------------------------------------------------回调-----------------------------------------
    private void lgCntStateCbk(int State) {
        // Only changes are posted: reports of 2, 2 and then 3 produce two messages, for 2 and for
        // 3.
        if (mState != State) {
            mState = State;
            Log.w(TAG, "连接状态回调 State: " + State);
            mHandler.lxSendMessage(MyHandler.elgCntState, State, 0, null, null);
        }
    }

    private void lgStreamCbk(lgFrameInFo frameInFo) {
        // Assigned before the null check, so a null frame clears the latest frame even though
        // nothing is posted.
        curFrameInFo = frameInFo;
        if (frameInFo == null) {
            return;
        }
        // The frame object itself is handed to the handler thread.
        mHandler.lxSendMessage(MyHandler.elgStream, 0, 0, frameInFo, null);
    }

    private void lgCfgCbk(int iKId, String jsonStr) {
        Log.i(TAG, String.format(Locale.ENGLISH, "lgCfgCbk: Kid:0x%08x jSon:%s", iKId, jsonStr == null ? "null" : jsonStr));

        if (jsonStr == null) {
            return;
        }
        // Id 0 additionally logs any serial port values it finds; for every id the raw JSON is
        // still posted afterwards, even when parsing fails.
        if (iKId == 0) {
            //配置
            try {
                JSONObject json = new JSONObject(jsonStr);
                // getInt throws if a value is not numeric, and the catch then skips the remaining
                // keys without stopping the post below.
                if (json.has(lgSerialPort.keyBaudrate())) {
                    Log.w(TAG, lgSerialPort.keyBaudrate() + ":" + json.getInt(lgSerialPort.keyBaudrate()));
                }
                if (json.has(lgSerialPort.keyDataBit())) {
                    Log.w(TAG, lgSerialPort.keyDataBit() + ":" + json.getInt(lgSerialPort.keyDataBit()));
                }
                if (json.has(lgSerialPort.keyStop())) {
                    Log.w(TAG, lgSerialPort.keyStop() + ":" + json.getInt(lgSerialPort.keyStop()));
                }
                if (json.has(lgSerialPort.keyParity())) {
                    Log.w(TAG, lgSerialPort.keyParity() + ":" + json.getInt(lgSerialPort.keyParity()));
                }
            } catch (JSONException o) {
                o.printStackTrace();
            }
        }
        mHandler.lxSendMessage(MyHandler.elgCfg, iKId, 0, jsonStr, null);
    }

    private void lgDevInFoCbk(lgDevInFo InFo) {
        if (InFo == null) {
            return;
        }
        mHandler.lxSendMessage(MyHandler.elgDevInFo, 0, 0, InFo, null);
    }

    private void lgFileListCbk(int State, int PkgType, lgFileItem[] FileList) {
        Log.w(TAG, String.format(Locale.ENGLISH, "lgFileListCbk: State:0x%x  Pkgt:%d  FileList:%d", State, PkgType, FileList == null ? 0 : FileList.length));

        // A null list posts nothing, while an empty array is still posted; null entries inside the
        // list are logged as "NULL".
        if (FileList == null) {
            return;
        }
        for (lgFileItem item : FileList) {
            Log.i(TAG, "lgDevInFoCbk:" + (item == null ? "NULL" : item.toString()));
        }
        mHandler.lxSendMessage(MyHandler.elgFileList, State, PkgType, FileList, null);
    }

    private void lgDlStateCbk(int State, lgDlState dlState) {
        // State 0 prints as "0" and any other value as eight hex digits, so 255 prints as
        // "0x000000ff".
        String msg = (State == 0) ? "0" : String.format(Locale.ENGLISH, "0x%08x", State);
        long cur = System.currentTimeMillis();
        // lastDlStateMs holds the previous download callback's time, so dt is the gap between
        // callbacks. The first one shows 0.
        if (lastDlStateMs == 0) {
            lastDlStateMs = cur;
        }
        Log.i(TAG, String.format(Locale.ENGLISH, "lgDlStateCbk: State:%s  %s   dt:%d", msg, dlState == null ? "null" : dlState.toString(), (cur - lastDlStateMs)));
        lastDlStateMs = cur;
        // Posted even when dlState is null, unlike device info, so onDlStateCbk must accept a null
        // state.
        mHandler.lxSendMessage(MyHandler.elgDlState, State, 0, dlState, null);
    }

    private void lgHwInFoCbk(String InFo) {
    }

    private void lgSrlDataCbk(byte[] Data) {
        if (Data == null) {
            return;
        }
        // Data is posted before the hex dump is built; the same array object goes to the handler
        // thread.
        mHandler.lxSendMessage(MyHandler.elgSrlData, 0, 0, Data, null);
        String temp = "";
        for (int i = 0; i < Data.length; i++) {
            // Masking with 0xff keeps negative bytes to two digits: (byte) -85 prints as "ab", not
            // "ffffffab", so {0x01, 0xAB} logs as "01 ab ".
            temp += String.format(Locale.ENGLISH, "%02x ", Data[i] & 0xff);
        }
        Log.d(TAG, String.format(Locale.ENGLISH,
                "lgSrlDataCbk: [%d] %s", Data.length, temp));
    }

    /**
     * The device's answer to a firmware packet: it lets UpdateFw's thread send the next one. Eid is
     * passed to the callback as its state unchanged, alongside the states the upload thread
     * reports.
     */
    private void lgUpdateFwCbk(int Eid, float progress) {
        Log.i(TAG, "lgUpdateFwCbk: " + GetEidInFo(Eid) + " percen:" + progress);
        // The flag is set before the callback runs, so the upload thread can send the next packet
        // even while the callback is still working.
        isRecvAck = true;
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        UpdateFwCbk cbk = mUpdateFwCbk;
        if (cbk != null) {
            cbk.onUpdateFwCbk(this, Eid, progress);
        }
    }

    /**
     * Plain holder for hardware capabilities; its toString is used for logging.
     */
    public static class lgHwInFo {
        public int PtlVer;//通讯协议版本
        public boolean bSdCar;
        public boolean bMirror;
        public boolean bMIC;
        public boolean bSPK;
        public boolean bGyro;
        public boolean bFollow;
        public boolean bEye;
        /**
         * Always returns false, whatever the other fields hold.
         */
        public boolean bSupWiFiCfig() {
            return false;
        }
        public int FmtVer;//当前格式版本
        public int DefRltIdx;//分辨率列表中默认分辨率序号
        public int[] RltList;
        public int ChipType;

        /**
         * Splits key on the regex sp and expects exactly two integers: "1280x720" with "x" gives
         * Point(1280, 720), while "1280", "ax720" or an empty key give null, because parse errors
         * are swallowed.
         */
        private Point getXY(String key, String sp) {
            if (key != null && !TextUtils.isEmpty(key)) {
                String[] strP = key.split(sp);
                if (strP.length != 2) {
                    return null;
                }
                try {
                    int x = Integer.parseInt(strP[0]);
                    int y = Integer.parseInt(strP[1]);
                    return new Point(x, y);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            if (RltList != null) {
                for (int t : RltList) {
                    // Each entry packs width into its low 16 bits and height into its high 16
                    // bits: 0x02D00500 prints as "1280x720 ".
                    sb.append((t & 0xffff) + "x" + ((t >> 16) & 0xffff) + " ");
                }
            }
            // The number in parentheses after DefRltInx is the length of RltList, printed as 0
            // when the list is null.
            return String.format(Locale.ENGLISH, "lgHwInFo: PtlVer:0x%x bSdCar:%d bMirror:%d bMIC:%d bSPK:%d " +
                            "bGyro:%d bFollow:%d bEye:%d ChipType:%d FmtVer:%d DefRltInx:%d(%d) RltList:%s",
                    this.PtlVer, bSdCar ? 1 : 0, bMirror ? 1 : 0, bMIC ? 1 : 0, bSPK ? 1 : 0, bGyro ? 1 : 0, bFollow ? 1 : 0,
                    bEye ? 1 : 0, ChipType, FmtVer, DefRltIdx, RltList == null ? 0 : RltList.length, sb);
        }
    }

    /**
     * Plain holder for device status as delivered to onDevInFoCbk.
     */
    public static class lgDevInFo {
        public long SdCap;
        public long SdUse;
        public int RecSubTms;
        public int WiFiLevel;
        public boolean IsOnline;
        public boolean IsFull;
        public boolean IsCover;

        public boolean DevCtrlSt;
        public boolean AppCtrlSt;

        @Override
        public String toString() {
            // SD capacity and usage print as one "(cap/use)" pair, and the booleans print as 1 or
            // 0.
            return String.format(Locale.ENGLISH,
                    "logDevInFo: SdCap:(%d/%d)  RecSubTms:%d  IsOnline:%d IsFull:%d IsCover:%d DevCtrlSt:%d AppCtrlSt:%d WiFiLevel:%d",
                    SdCap, SdUse,
                    RecSubTms, IsOnline ? 1 : 0, IsFull ? 1 : 0, IsCover ? 1 : 0,
                    DevCtrlSt ? 1 : 0, AppCtrlSt ? 1 : 0, WiFiLevel);
        }
    }

    /**
     * Plain holder for one entry of an SD card file list.
     */
    public static class lgFileItem {
        public String Name;
        public int FType;//视频 图片 文件
        public long Size;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "lgFileItem: FType:%-2d  Size:%-5d Name:%s", FType, Size, Name);
        }
    }

    /**
     * Plain holder for download progress; Receive counts bytes received out of Size.
     */
    public static class lgDlState {
        public String Name;
        public int FType;//视频 图片 文件
        public long Receive;
        public long Size;
        public int PkgType;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "文件:%-15s 大小:%8d/%-8d  FileType:%d  PkgType:%d",
                    Name, Receive, Size, FType, PkgType);
        }
    }

    /**
     * Plain holder for one stream frame as delivered to onStreamCbk and kept in curFrameInFo.
     */
    public static class lgFrameInFo {
        public int UserId;
        public int W;
        public int H;
        public int FrameType;
        public int StType;
        public byte[] FrameBuf;
        public long DisplayMs;
        public int FrameNum;
        public int FrameRate;
        public int RecTimes;
        public long Pts;

        @Override
        public String toString() {
            // A null FrameBuf prints a length of 0 instead of throwing.
            return String.format(Locale.ENGLISH, "lxFrameInFo: %dx%d  %d  %d  %d  %d",
                    W, H, StType, FrameType, (FrameBuf == null ? 0 : FrameBuf.length), Pts);
        }
    }
}
