package com.sonyericsson.extras.liveware.extension.calendar;

import android.provider.BaseColumns;

/**
 * Interface showing what columns the android calendar has implemented.
 */
public interface ColumnsCalendars extends BaseColumns {

    /**
     * Column name for a calendar's display name, used together with BaseColumns._ID.
     */
    public static final String DISPLAY_NAME = "displayName";

}
