package com.sonyericsson.extras.liveware.extension.calendar;

/**
 * Exception used by {@link EventStreamAdapter} to indicate that a failure of
 * some sort has occurred.
 */
public class EventStreamException extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message.
     *
     * @param message
     *            The message.
     */
    public EventStreamException(String message) {
        // Holds only a message. Callers log the underlying exception separately before throwing.
        super(message);
    }
}
