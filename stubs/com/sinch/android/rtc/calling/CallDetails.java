package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchError;

/**
 * Stand-in (see com.sinch.android.rtc.Sinch): a call's times in epoch milliseconds, 0 until they
 * happen, and how it ended.
 */
public class CallDetails {
    private final long startedTime = System.currentTimeMillis();
    long establishedTime;
    long endedTime;
    CallEndCause endCause;
    SinchError error;

    public long getStartedTime() {
        return startedTime;
    }

    public long getEstablishedTime() {
        return establishedTime;
    }

    public long getEndedTime() {
        return endedTime;
    }

    /**
     * Whole seconds talked, from answer to end.
     */
    public int getDuration() {
        return establishedTime == 0 || endedTime == 0 ? 0 : (int) ((endedTime - establishedTime) / 1000);
    }

    public CallEndCause getEndCause() {
        return endCause;
    }

    public SinchError getError() {
        return error;
    }
}
