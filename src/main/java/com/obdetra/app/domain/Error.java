package com.obdetra.app.domain;

/**
 * The body of a failed server reply.
 */
public class Error {
    /**
     * Null when the body has no message field; errorMessage then falls back.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
