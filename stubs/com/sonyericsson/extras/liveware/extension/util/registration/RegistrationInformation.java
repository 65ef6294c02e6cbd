/*
 * Stand-in for the host's extension library: what an extension registers with the host.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

/**
 * The extension's registration with the host application: its configuration,
 * its sources and the API versions it needs.
 */
public abstract class RegistrationInformation {

    /** The extension does not use the API. */
    public static final int API_NOT_REQUIRED = 0;

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    /**
     * @return True if the extension can show a widget of this size.
     */
    public abstract boolean isWidgetSizeSupported(int width, int height);

    /**
     * @return The extension's row in the host's extension table.
     */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /**
     * @return The extension's rows in the host's source table.
     */
    public abstract ContentValues[] getSourceRegistrationConfigurations();
}
