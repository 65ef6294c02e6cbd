/*
 * Stand-in for the host's extension library: the event that a notification widget shows.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.text.TextUtils;

/**
 * The event that a notification widget shows.
 */
public class NotificationWidgetEvent {

    protected final Context mContext;

    protected String mName = null;

    protected String mTitle = null;

    protected long mTime = 0;

    protected int mCount = 0;

    protected long mSourceId = 0;

    public NotificationWidgetEvent(Context context) {
        mContext = context;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getSourceId() {
        return mSourceId;
    }

    public void setSourceId(long sourceId) {
        mSourceId = sourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationWidgetEvent)) {
            return false;
        }
        NotificationWidgetEvent event = (NotificationWidgetEvent) o;
        return TextUtils.equals(mName, event.mName) && TextUtils.equals(mTitle, event.mTitle)
                && mTime == event.mTime && mCount == event.mCount
                && mSourceId == event.mSourceId;
    }
}
