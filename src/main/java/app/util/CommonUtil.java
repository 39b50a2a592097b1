/*
 * Static Android helpers kept in one abstract holder: text measurement, status bar height, time
 * formatting, Wi-Fi name lookup, opening this app's settings page, toasts, byte dumps for logs,
 * and building view backgrounds, text colors and layout params in code. Most methods stand alone.
 * The shared state is the static toast, which showToast replaces and cancelToast clears, and
 * lastTimeMillis, which dumpBytes uses to report the time between its calls. Many view helpers
 * return silently on a null view or context instead of throwing.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 一些常用函数
 */
public abstract class CommonUtil {

    /**
     * Measures the whole current text as one line with the view's own paint, in px, ignoring
     * wrapping and padding; a null view gives 0.
     */
    public static float getTextWidth(TextView textView) {
        if (textView == null) {
            return 0;
        }

        return textView.getPaint().measureText(
                textView.getText().toString());
    }

    /**
     * Gives the width needed to show source with one line per paragraph, so the result is the
     * width of its widest paragraph.
     */
    public static float getDesiredWidth(CharSequence source, TextPaint paint) {

        return Layout.getDesiredWidth(source, paint);
    }


    /**
     * 仅获取statusbar高度 , 单位 px
     */
    public static float getStatusBarHeightPx(Context context) {

        // Tries three sources in order, each used only when the previous one gave zero or less:
        // the framework dimen resource, the same dimen read by reflection, then a 20dp estimate.
        float sbHeight = getStatusBarHeightFromResources(context);
        if (sbHeight <= 0) {
            sbHeight = getStatusBarHeightFromInternal(context);
        }
        if (sbHeight <= 0) {
            sbHeight = getDefaultStatusBarHeight(context);
        }
        return sbHeight;
    }

    /**
     * Get status bar height from android resources
     */
    public static int getStatusBarHeightFromResources(Context context) {
        // getIdentifier returns 0 when no such resource exists, and this method passes that on as
        // 0 so the caller falls through.
        int statusHeightID = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (statusHeightID > 0) {
            return context.getResources().getDimensionPixelSize(statusHeightID);
        }
        return 0;
    }

    /**
     * Get status bar height from android Internal
     */
    public static int getStatusBarHeightFromInternal(Context context) {
        int statusHeight = 0;
        try {
            // Any failure here, such as a missing class or field or denied access, is caught and
            // leaves statusHeight at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int statusBarHeightID = Integer.parseInt(field.get(o).toString());
            statusHeight = context.getResources().getDimensionPixelSize(
                    statusBarHeightID);
        } catch (Exception e) {
        }
        return statusHeight;
    }

    /**
     * Get default status bar height
     */
    public static float getDefaultStatusBarHeight(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: density 2.625 gives 20 × 2.625 = 52.5, rounded up to 53 px.
        return (float) Math.ceil(20.f * density);
    }

    private static SimpleDateFormat timeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * 格式化时间
     */
    public static String formatTime(String format, long timeInMs) {
        final Date date = new Date(timeInMs);
        String s = null;
        try {
            // A null or empty format falls back to this pattern, e.g. 0 ms in a UTC time zone
            // formats as "1970-01-01 00:00:00"; other zones shift the result.
            if (TextUtils.isEmpty(format))
                format = "yyyy-MM-dd HH:mm:ss";
            // A new formatter is built on each call, so calls share no formatter state. An invalid
            // pattern makes this constructor throw, which the catch logs, and the method returns
            // null.
            SimpleDateFormat timeFormat = new SimpleDateFormat(format,
                    Locale.ENGLISH);
            s = timeFormat.format(date);
        } catch (Exception e) {
            Log.e("lgUtil", "TimeLong2Str: 转换失败,可能'format'参数(" + format
                    + ")不对! 正确格式如:yyyy-MM-dd HH:mm:ss");
        }

        return s;
    }

    /**
     * Returns null for a null context. First reads the active network's extra info, then falls
     * back to the SSID from WifiManager, stripping all double quotes either way, e.g. "\"Office\""
     * becomes Office.
     */
    public static String getWifiName(Context mContext) {
        if (mContext == null) {
            return null;
        }
        String wifiName = null;

        ConnectivityManager connManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            try {
                NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
                if (activeNetInfo != null) {
                    // Only a Wi-Fi active network is read here; on mobile data wifiName stays null
                    // and the WifiManager path below runs.
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        String name = activeNetInfo.getExtraInfo();
                        if (name != null) {
                            name = name.replaceAll("\"", "");
                        }
                        wifiName = name;
                        Log.i("lgUtil", "getWiFiName(0): " + wifiName);
                    }
                }
            } catch (Exception e) {

            }
        }
        // Also reached when the first path threw or the extra info was null.
        if (wifiName == null) {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String name = null;
            WifiInfo info = wifiManager.getConnectionInfo();
            String ssid=info.getSSID();
            if (ssid != null) {
                name = ssid.replaceAll("\"", "");
            }
            wifiName = name;
            Log.i("lgUtil", "getWiFiName(1): " + wifiName + "  ssid:"+ssid);
        }

        Log.i("lgUtil", "getWiFiName(2): "+wifiName);
        return wifiName;
    }

    /**
     * 打开本应用的系统设置详情页
     */
    public static void openAppSettings(Activity activity) {
        String SCHEME = "package";
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory("android.intent.category.DEFAULT");
        // Example: package com.example.app gives the data "package:com.example.app", which the
        // details-settings action uses to pick the app.
        intent.setData(Uri.parse(SCHEME + ":" + activity.getPackageName()));
        // Keeps the settings screen out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    public static boolean isMainThread() {
        // myLooper is null on a thread that has no looper, so such a thread reports false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Holds the last toast from showToast, so a new message or cancelToast can cancel it before it
     * times out.
     */
    private static Toast toast = null;

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
            Log.i("lgUtil", "lgExitApp3: cancel");
        }
    }

    /**
     * Time of the previous dumpBytes call that had data, shared by every caller; 0 until the first
     * such call.
     */
    private static long lastTimeMillis = 0;
    /**
     * Returns "" and logs nothing when bs is null or lenbs ≤ 0. Example: a 300-byte array with
     * lenbs 500 clamps lenbs to 300, shows 100 values after "[100/300] HEX->{ ", then notes 200
     * more bytes.
     */
    public static String dumpBytes(String tag, boolean isHex, byte[] bs, int lenbs) {
        String msg = "";
        if (bs != null && lenbs > 0) {
            lenbs = Math.min(bs.length, lenbs);
            final int max = 100;
            final int count = Math.min(max, lenbs);
            msg = "["+count +"/" +bs.length  +"] "+(isHex?"HEX":"DEC")+"->{ ";
            for (int i=0; i<count;i++) {
                // For %x a negative byte prints as its unsigned value, so -1 shows as ff; %-3d
                // prints it signed and left-aligned.
                if (isHex)
                    msg += String.format(Locale.ENGLISH, "%02x ", bs[i]);
                else
                    msg += String.format(Locale.ENGLISH, "%-3d ", bs[i]);
            }

            if (count < lenbs) {
                msg += " ...(还有"+(lenbs-count) +"个字节没显示) ";
            }
            msg += "}";
            final long cur = System.currentTimeMillis();
            // The first call therefore appends 0 as its elapsed time.
            if (0 == lastTimeMillis)
                lastTimeMillis = cur;
            msg += (cur - lastTimeMillis);
            lastTimeMillis = cur;
            // The message is logged only when tag is non-null, but it is returned either way.
            if (null != tag)
                Log.i("lgShowByteArray", tag+" "+msg);
        }
        return msg;
    }

    public static void showToast(Context context, String msg) {
        if (context == null)
            return;
        if (msg == null || msg.equals(""))
            return;
        // Cancelling the previous toast first means rapid calls show only the latest message
        // instead of queueing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Corner radius and strokeWidth are in px.
     */
    public static void setViewBackground(int fillColor, int strokeWidth, int strokeColor, float radius, View v) {
        if (v == null)
            return;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        v.setBackground(gradientDrawable);
    }

    public static void setTextColorState(Context context, TextView tv, int color, int pressColor) {
        if (context == null || tv == null)
            return;
        // Each color pairs with the state set at the same index. ColorStateList takes the first
        // set that matches, so pressed+enabled must come before enabled, and the empty set last
        // catches the rest, e.g. a disabled view shows color.
        int colors[] = new int[]{pressColor, color, color};
        int states[][] = new int[][]{{android.R.attr.state_pressed, android.R.attr.state_enabled}, {android.R.attr.state_enabled}, {}};
        ColorStateList colorList = new ColorStateList(states, colors);
        tv.setTextColor(colorList);
    }

    public static void setViewSize(float x, float y, float w, float h, View v) {
        if (v == null)
            return;
        // Floats are truncated, e.g. 120.9 becomes 120; -1 becomes MATCH_PARENT.
        android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int) w, (int) h);
        v.setLayoutParams(lp);
    }

    public static void setStateBackground(Context context, View v, int normalId, int pressedId) {
        // A zero ID skips the whole call; a negative ID leaves that state's drawable null.
        if (context == null || v == null || normalId == 0 || pressedId == 0)
            return;
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable normal = null;
        Drawable pressed = null;
        if (normalId >= 0)
            normal = context.getResources().getDrawable(normalId);
        if (pressedId >= 0)
            pressed = context.getResources().getDrawable(pressedId);
        // The same first-match order as in setTextColorState: pressed before enabled, and the
        // empty set last as the fallback.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        stateListDrawable.addState(new int[]{}, normal);
        v.setBackground(stateListDrawable);
    }

    public static void setViewFrame(float x, float y, float w, float h, View v) {
        if (v == null)
            return;
        // Position is given as left and top margins inside a FrameLayout, e.g. (10.5, 20, 100, 50)
        // gives margins 10 and 20 and a 100×50 size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
        lp.setMargins((int) x, (int) y, 0, 0);
        v.setLayoutParams(lp);
    }
}
