package com.sinch.android.rtc.video;

/**
 * Stand-in for the Sinch SDK's callback (not served) that says a frame is done and may be sent.
 */
public interface ProcessedVideoFrameListener {
    void onFrameProcessed();
}
