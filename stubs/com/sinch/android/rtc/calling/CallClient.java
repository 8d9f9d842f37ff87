package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.SinchError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (see com.sinch.android.rtc.Sinch): places calls through the switchboard, the call
 * clients of the started SinchClients by user id. Events reach listeners on the main thread.
 */
public class CallClient {
    // An unanswered call ends with TIMEOUT after this long
    static final long RING_TIMEOUT_MILLIS = 45000;
    private static final Map<String, CallClient> switchboard = new HashMap<>();

    private final String userId;
    private final List<CallClientListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public CallClient(String userId) {
        this.userId = userId;
    }

    /**
     * Called when the SinchClient starts.
     */
    public void connect() {
        synchronized (switchboard) {
            switchboard.put(userId, this);
        }
    }

    /**
     * Called when the SinchClient terminates; a newer client under the same id stays connected.
     */
    public void disconnect() {
        synchronized (switchboard) {
            switchboard.remove(userId, this);
        }
    }

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    public Call callUser(final String toUserId) {
        final Call outgoing = new Call(UUID.randomUUID().toString(), toUserId, new CallDetails(), main);
        main.post(new Runnable() {
            @Override
            public void run() {
                CallClient callee;
                synchronized (switchboard) {
                    callee = switchboard.get(toUserId);
                }
                if (callee == null) {
                    outgoing.end(CallEndCause.FAILURE, new SinchError(4000, "UserNotFound: no client started for " + toUserId));
                } else if (outgoing.ring(userId)) {
                    for (CallClientListener listener : callee.listeners) {
                        listener.onIncomingCall(callee, outgoing.other);
                    }
                }
            }
        });
        return outgoing;
    }
}
