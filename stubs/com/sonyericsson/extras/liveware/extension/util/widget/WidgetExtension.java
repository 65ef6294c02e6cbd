/*
 * Stand-in for the host's extension library: a widget that the extension draws for the host.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

/**
 * A widget shown by one host application.
 */
public abstract class WidgetExtension {

    /** Broadcast to the host application with a new widget image. */
    public static final String ACTION_WIDGET_IMAGE =
            "com.sonyericsson.extras.liveware.extension.util.WIDGET_IMAGE";

    /** The widget image as PNG bytes. */
    public static final String EXTRA_DATA = "data";

    protected final Context mContext;

    protected final Handler mHandler;

    protected final String mHostAppPackageName;

    public WidgetExtension(Context context, Handler handler, String hostAppPackageName) {
        mContext = context;
        mHandler = handler;
        mHostAppPackageName = hostAppPackageName;
    }

    /**
     * The host started showing the widget.
     */
    public void onStartRefresh() {
    }

    /**
     * The host stopped showing the widget.
     */
    public void onStopRefresh() {
    }

    /**
     * The user touched the widget.
     */
    public void onTouch(int type, int x, int y) {
    }

    /**
     * Sends the image to the host application.
     *
     * @param bitmap The widget image.
     */
    protected void showBitmap(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(ACTION_WIDGET_IMAGE);
        intent.setPackage(mHostAppPackageName);
        intent.putExtra(EXTRA_DATA, png.toByteArray());
        mContext.sendBroadcast(intent);
    }
}
