package com.sinch.android.rtc.calling;

import android.os.Handler;

import com.sinch.android.rtc.SinchError;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see com.sinch.android.rtc.Sinch): one side of a call. Both sides share the call id and
 * its details, and each tells its own listeners.
 */
public class Call {
    private final String callId;
    private final String remoteUserId;
    private final CallDetails details;
    private final Handler main;
    private final List<CallListener> listeners = new ArrayList<>();
    Call other;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            end(CallEndCause.TIMEOUT, null);
        }
    };

    Call(String callId, String remoteUserId, CallDetails details, Handler main) {
        this.callId = callId;
        this.remoteUserId = remoteUserId;
        this.details = details;
        this.main = main;
    }

    /**
     * Links the callee's side and starts ringing; false if the call ended before it got through.
     */
    boolean ring(String fromUserId) {
        if (details.endedTime != 0) {
            return false;
        }
        other = new Call(callId, fromUserId, details, main);
        other.other = this;
        for (CallListener listener : new ArrayList<>(listeners)) {
            listener.onCallProgressing(this);
        }
        main.postDelayed(timeout, CallClient.RING_TIMEOUT_MILLIS);
        return true;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public CallDetails getDetails() {
        return details;
    }

    public void answer() {
        if (details.endedTime == 0 && details.establishedTime == 0) {
            details.establishedTime = details.now();
            for (Call side : sides()) {
                main.removeCallbacks(side.timeout);
                for (CallListener listener : new ArrayList<>(side.listeners)) {
                    listener.onCallEstablished(side);
                }
            }
        }
    }

    public void hangup() {
        end(details.establishedTime == 0 ? CallEndCause.CANCELED : CallEndCause.HUNG_UP, null);
    }

    void end(CallEndCause cause, SinchError error) {
        if (details.endedTime != 0) {
            return;
        }
        details.endedTime = details.now();
        details.endCause = cause;
        details.error = error;
        for (Call side : sides()) {
            main.removeCallbacks(side.timeout);
            for (CallListener listener : new ArrayList<>(side.listeners)) {
                listener.onCallEnded(side);
            }
        }
    }

    private List<Call> sides() {
        List<Call> sides = new ArrayList<>();
        sides.add(this);
        if (other != null) {
            sides.add(other);
        }
        return sides;
    }
}
