/*
 * Reads, writes and removes single string entries in a named private preference file. Each call
 * opens the file by name, so a value is read back only with the same file and key it was written
 * under.
 */
package io.lorrerel.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's private shared preferences, by file name and key.
 */
public class LorreRelSharedPref {

    public static String get(Context context, String file, String key, String def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void set(Context context, String file, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply() writes to disk asynchronously, so set returns before the value is stored, though
        // a get in the same process sees it at once.
        editor.apply();
    }

    public static void remove(Context context, String file, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }
}
