/*
 * Each method formats msg with String.format under Locale.ENGLISH, so numbers print in ASCII
 * digits whatever the device locale, then logs at its level. A literal % must be written %%, and a
 * bad pattern throws.
 */
package app.util;

import android.util.Log;

import java.util.Locale;

/**
 * 格式化后输出Log
 */
public abstract class LogUtil {

    public static void logError(String tag, String msg, Object... objects) {
        Log.e(tag, String.format(Locale.ENGLISH, msg, objects));
    }

    public static void logDebug(String tag, String msg, Object... objects) {
        Log.d(tag, String.format(Locale.ENGLISH, msg, objects));
    }

    public static void logInfo(String tag, String msg, Object... objects) {
        Log.i(tag, String.format(Locale.ENGLISH, msg, objects));
    }

    public static void logWarn(String tag, String msg, Object... objects) {
        Log.w(tag, String.format(Locale.ENGLISH, msg, objects));
    }
}
