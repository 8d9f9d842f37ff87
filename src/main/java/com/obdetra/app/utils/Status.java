package com.obdetra.app.utils;

/**
 * The states of a payment transaction.
 */
public enum Status {
    /**
     * Sent as toString() text, so renaming a constant changes the value the server sees.
     */
    INITIATED, COMPLETED, FAILED
}
