package com.sinch.android.rtc.calling;

/**
 * Stand-in (see com.sinch.android.rtc.Sinch): hears calls that ring on a started client.
 */
public interface CallClientListener {
    void onIncomingCall(CallClient callClient, Call call);
}
