package com.sinch.android.rtc;

/**
 * Stand-in (see Sinch): why a call failed.
 */
public class SinchError {
    private final int code;
    private final String message;

    public SinchError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
