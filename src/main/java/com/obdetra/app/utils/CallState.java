package com.obdetra.app.utils;

/**
 * The states of a call record on the server.
 */
public enum CallState {
    /**
     * Sent as toString() text, so renaming a constant changes the value the server sees.
     */
    INITIALIZED, CANCELLED, COMPLETED
}
