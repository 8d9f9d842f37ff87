package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

/**
 * Stand-in (see Sinch): once started, calls to its user id ring on its call client.
 */
public class SinchClient {
    private final CallClient callClient;

    SinchClient(String userId) {
        callClient = new CallClient(userId);
    }

    public void setSupportCalling(boolean supportCalling) {
    }

    public void startListeningOnActiveConnection() {
    }

    public void start() {
        callClient.connect();
    }

    /**
     * Stops the client: calls to its user id no longer ring here.
     */
    public void terminate() {
        callClient.disconnect();
    }

    public CallClient getCallClient() {
        return callClient;
    }
}
