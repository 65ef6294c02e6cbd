/*
 * Saves the application context in a static field when the process creates the application, so
 * code without a context of its own can reach one. getAppContext returns null until onCreate has
 * run.
 */
package com.sonyericsson.extras.liveware.extension.calendar.application;

import android.app.Application;
import android.content.Context;

/**
 * The application, which gives the parts of the extension that have no
 * context of their own the application context.
 */
public class ApplicationData extends Application {

    /** The application context, set on creation. */
    private static Context sAppContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /**
     * @return The application context.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
