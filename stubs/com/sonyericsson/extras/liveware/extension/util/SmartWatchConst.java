/*
 * Stand-in for the host's extension library: constants of the accessory's widget.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.graphics.Rect;

/**
 * Constants of the accessory's widget screen.
 */
public final class SmartWatchConst {

    /** Width of the widget in pixels. */
    public static final int WIDGET_WIDTH = 128;

    /** Height of the widget in pixels. */
    public static final int WIDGET_HEIGHT = 110;

    /** The part of the widget that reacts to touches. */
    public static final Rect ACTIVE_WIDGET_TOUCH_AREA = new Rect(0, 0, WIDGET_WIDTH, WIDGET_HEIGHT);

    private SmartWatchConst() {
    }
}
