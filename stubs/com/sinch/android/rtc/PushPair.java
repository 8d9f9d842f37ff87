package com.sinch.android.rtc;

/**
 * Stand-in (see Sinch): push data for an offline callee; the switchboard sends no push.
 */
public interface PushPair {
}
