/*
 * Stand-in for the host's extension library: the image of a widget on the accessory.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.sonyericsson.extras.liveware.extension.util.Dbg;

import java.io.IOException;
import java.io.InputStream;

/**
 * A widget-sized image with an icon at the top left and a text below it.
 */
public class SmartWatchWidgetImage {

    /** Side of the icon in pixels. */
    protected static final int ICON_SIZE = 30;

    protected final Context mContext;

    protected final int mWidth;

    protected final int mHeight;

    /** Paint for the texts, white on the black widget. */
    protected final TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    private String mText = null;

    private Bitmap mIcon = null;

    public SmartWatchWidgetImage(Context context) {
        mContext = context;
        mWidth = NotificationWidgetExtension.getSupportedWidgetWidth(context);
        mHeight = NotificationWidgetExtension.getSupportedWidgetHeight(context);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14);
    }

    public void setText(String text) {
        mText = text;
    }

    public void setIconByResourceId(int resourceId) {
        mIcon = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
    }

    public void setIconByUri(String uri) {
        if (uri == null) {
            return;
        }
        InputStream stream = null;
        try {
            stream = mContext.getContentResolver().openInputStream(Uri.parse(uri));
            mIcon = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Dbg.w("Failed to load icon " + uri, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * @return The drawn widget image.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Draws the image: the icon at the top left and the text, wrapped, below
     * it.
     *
     * @param canvas The canvas of the widget image.
     */
    protected void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (mIcon != null) {
            canvas.drawBitmap(mIcon, null, new Rect(0, 0, ICON_SIZE, ICON_SIZE), null);
        }
        if (mText != null) {
            canvas.save();
            canvas.translate(0, ICON_SIZE + 4);
            new StaticLayout(mText, mTextPaint, mWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0,
                    false).draw(canvas);
            canvas.restore();
        }
    }
}
