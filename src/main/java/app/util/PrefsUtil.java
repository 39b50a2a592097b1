/*
 * Reads and writes single values in one private preferences file, "share_data". The typed getter
 * or putter is chosen from the runtime type of the value passed in. Writes go through
 * EditorCommitter, which prefers the asynchronous apply and falls back to the synchronous commit.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Util for sp files
 */
public abstract class PrefsUtil {

    public static Object getPref(Context context, String key,
                                 Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(
                "share_data", Context.MODE_PRIVATE);
        // A stored value of another type makes the typed getter throw ClassCastException. A null
        // or unsupported default, e.g. a Double, returns null without reading.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    public static void setPref(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences(
                "share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Any other type is saved as its toString text, e.g. Double 1.5 becomes "1.5", and can
            // be read back only with a String default; a null object throws NullPointerException
            // here.
            editor.putString(key, object.toString());
        }

        EditorCommitter.applyOrCommit(editor);
    }

    private static abstract class EditorCommitter {

        /**
         * Looked up once, when the class is first initialized, and reused for every write.
         */
        private static final Method applyMethod = lookupApplyMethod();

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
                // Swallow exceptions and fall through to #commit.
            }
            // commit writes synchronously. It is reached when apply was not found or invoking it
            // threw.
            editor.commit();
        }

        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // apply is not available, #commit is used instead.
                return null;
            }
        }
    }
}
