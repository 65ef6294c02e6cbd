/*
 * Stand-in for the host's extension library: debug logging over android.util.Log.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.util.Log;

/**
 * Logs under one tag for the whole extension.
 */
public final class Dbg {

    private static String sLogTag = "ExtensionUtils";

    private Dbg() {
    }

    /**
     * Sets the tag of the log lines that follow.
     *
     * @param tag The log tag.
     */
    public static void setLogTag(String tag) {
        sLogTag = tag;
    }

    public static void d(String message) {
        Log.d(sLogTag, message);
    }

    public static void v(String message) {
        Log.v(sLogTag, message);
    }

    public static void w(String message) {
        Log.w(sLogTag, message);
    }

    public static void w(String message, Throwable t) {
        Log.w(sLogTag, message, t);
    }

    public static void e(String message) {
        Log.e(sLogTag, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(sLogTag, message, t);
    }
}
