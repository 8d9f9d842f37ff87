package com.sinch.android.rtc.calling;

import android.os.SystemClock;

import com.sinch.android.rtc.SinchError;

/**
 * Stand-in (see com.sinch.android.rtc.Sinch): a call's times in epoch milliseconds, 0 until they
 * happen, and how it ended.
 */
public class CallDetails {
    private final long startedTime = System.currentTimeMillis();
    private final long startedAt = SystemClock.elapsedRealtime();
    long establishedTime;
    long endedTime;
    CallEndCause endCause;
    SinchError error;

    /**
     * Wall-clock time moved on by the monotonic clock, which times the call as the phone does.
     */
    long now() {
        return startedTime + SystemClock.elapsedRealtime() - startedAt;
    }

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
