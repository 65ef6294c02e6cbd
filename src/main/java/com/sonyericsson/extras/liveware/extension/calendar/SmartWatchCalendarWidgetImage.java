/*
 * Draws a calendar event onto the base widget image after the superclass has drawn its part. The
 * day of the month sits right of the icon, a non-zero count is right-aligned at the top, and three
 * text lines share the space below the icon. All positions are pixels from the top left and use
 * the inherited mWidth, mHeight and ICON_SIZE.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.extension.util.widget.SmartWatchWidgetImage;

/**
 * The widget image of a calendar event: the source icon with the day of the
 * month and the unread count beside it, then the event name, its time and
 * its location.
 */
public class SmartWatchCalendarWidgetImage extends SmartWatchWidgetImage {

    /** Left margin of the texts. */
    private static final int MARGIN = 4;

    /** The event to show. */
    private final CalendarWidgetEvent mEvent;

    /**
     * Create SmartWatchCalendarWidgetImage.
     *
     * @param context The context.
     * @param event The event to show.
     */
    public SmartWatchCalendarWidgetImage(Context context, CalendarWidgetEvent event) {
        super(context);
        mEvent = event;
    }

    @Override
    protected void draw(Canvas canvas) {
        super.draw(canvas);

        // Copies the shared paint, so resizing the copy for the day leaves mTextPaint unchanged
        // for the later lines.
        TextPaint dayPaint = new TextPaint(mTextPaint);
        dayPaint.setTextSize(ICON_SIZE - MARGIN);
        drawLine(canvas, mEvent.getDayOfMonth(), ICON_SIZE + MARGIN, ICON_SIZE - MARGIN, dayPaint);

        if (mEvent.getCount() > 0) {
            TextPaint countPaint = new TextPaint(mTextPaint);
            countPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(Integer.toString(mEvent.getCount()), mWidth - MARGIN,
                    ICON_SIZE - MARGIN, countPaint);
        }

        // The height below the icon is split into three equal rows, with each baseline MARGIN
        // above its row's bottom. For example, a height of 176 and an icon of 36 give rows of 46
        // and baselines at 78, 124 and 172. The last line uses mHeight, so any rounding remainder
        // goes to it.
        int lineHeight = (mHeight - ICON_SIZE) / 3;
        drawLine(canvas, mEvent.getName(), MARGIN, ICON_SIZE + lineHeight - MARGIN, mTextPaint);
        drawLine(canvas, mEvent.getTitle(), MARGIN, ICON_SIZE + 2 * lineHeight - MARGIN,
                mTextPaint);
        drawLine(canvas, mEvent.getLocation(), MARGIN, mHeight - MARGIN, mTextPaint);
    }

    /**
     * Draw a text on one line, shortened to fit the widget.
     */
    private void drawLine(Canvas canvas, String text, int x, int y, TextPaint paint) {
        if (!TextUtils.isEmpty(text)) {
            // The width available runs from x to MARGIN before the right edge. Text starting at
            // x=4 on a 128-pixel widget gets 120 pixels before it is ellipsized. Null or empty
            // text draws nothing.
            canvas.drawText(TextUtils.ellipsize(text, paint, mWidth - x - MARGIN,
                    TextUtils.TruncateAt.END).toString(), x, y, paint);
        }
    }
}
