/*
 * Stand-in for the host's extension library: the host application's
 * notification provider contract, with the members the extension uses.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

/**
 * The host application's provider of registered extensions, their sources
 * and the event stream.
 */
public final class Notification {

    /** Authority of the host application's provider. */
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    /** Base URI of the host application's provider. */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private Notification() {
    }

    /**
     * The registered extensions.
     */
    public interface Extension {
        /** The extension table. */
        Uri URI = Uri.withAppendedPath(BASE_URI, "extension");
    }

    /**
     * The sources of the registered extensions.
     */
    public interface Source {
        /** The source table. */
        Uri URI = Uri.withAppendedPath(BASE_URI, "source");

        /** The source key that the extension gave the source. */
        String EXTENSION_SPECIFIC_ID = "extension_specific_id";

        /** The package of the extension that owns the source. */
        String PACKAGE_NAME = "packageName";

        /** The icon of the source's events. */
        String ICON_URI_1 = "iconUri1";
    }

    /**
     * The event stream.
     */
    public interface Event {
        /** The event table. */
        Uri URI = Uri.withAppendedPath(BASE_URI, "event");

        /**
         * Notified, with the source id appended, when the read status of a
         * source's events changes.
         */
        Uri READ_STATUS_URI = Uri.withAppendedPath(BASE_URI, "read_status");

        /** The extension's own key of the event. */
        String FRIEND_KEY = "friend_key";

        /** The _id of the event's source. */
        String SOURCE_ID = "sourceId";

        /** True when the event has been read on the accessory. */
        String READ_STATUS = "readStatus";

        /** The time the event is about. */
        String PUBLISHED_TIME = "publishedTime";
    }
}
