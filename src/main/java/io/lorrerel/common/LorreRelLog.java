/*
 * Thin static wrappers over android.util.Log that put every SDK line under one fixed tag, so a
 * logcat filter on that tag shows only SDK output.
 */
package io.lorrerel.common;

import android.util.Log;

/**
 * The SDK's log lines, all under the tag "LorreRel".
 */
public class LorreRelLog {
    /**
     * Shared by all six methods; changing it moves all SDK output to a new tag.
     */
    private static final String TAG = "LorreRel";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
