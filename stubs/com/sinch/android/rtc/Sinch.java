package com.sinch.android.rtc;

/**
 * Stand-in for the Sinch RTC SDK, which is not served here: an in-process switchboard that
 * connects calls between the clients started in this process.
 */
public class Sinch {
    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
